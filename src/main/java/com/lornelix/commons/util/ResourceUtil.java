package com.lornelix.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * 资源文件工具类
 */
public class ResourceUtil {

	private ResourceUtil() {
	
	}

	/**
	 * 返回类加载路径下的资源文件路径<br>
	 * 例如: "cacerts"		返回 "/path/to/project/target/test-classes/cacerts"
	 *      "public.key"	返回 "/path/to/project/target/classes/public.key"
	 * @param res 资源文件
	 * @return 资源文件的路径，找不到则返回null
	 */
	public static String getClasspathFile(String res) {
		// The context class loader is used, so the result depends on which thread calls this.
		URL url = Thread.currentThread().getContextClassLoader().getResource(res);
		if (url == null) {
			return null;
		}
		String filePath = url.getFile();
		try {
			// the path with escapes such as %20 turned back into characters
			filePath = url.toURI().getPath();
		} catch (URISyntaxException e) {
		}
		if (filePath == null || filePath.length() == 0) {
			return null;
		}
		// Only resources stored as plain files resolve; one inside a jar gives a path with no file
		// behind it, so null is returned.
		File file = new File(filePath);
		if (file.exists()) {
			try {
				// If the canonical path cannot be built, the absolute path is returned instead.
				return file.getCanonicalPath();
			} catch (Exception e) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}
	
	/**
	 * 读取记载路径下的资源文件(通过IO流读取),映射为byte[]<br>
	 * @param res 资源文件 如："public.key"
	 * @return 字节数组，读取失败则返回null
	 */
	public static byte[] readClasspathRes(String res) {
		// For a missing resource url is null, so openStream below throws and the catch returns
		// null.
		URL url = Thread.currentThread().getContextClassLoader().getResource(res);
		InputStream in = null;
		try {
			in = url.openStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			IOUtils.copy(in, outStream);
			return outStream.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.closeQuietly(in);
		}
	}
	
}
