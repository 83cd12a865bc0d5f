/*
 * Finds the folder or jar file a class was loaded from by asking its class loader for the class's
 * own .class resource and cutting the package path off the resulting URL path. It also lists a
 * jar's main manifest attributes as text.
 */
package com.lornelix.commons.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtil {
	public static String getClassRootPath(Class clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("参数不能为空!");
		}

		ClassLoader loader = clazz.getClassLoader();

		String root = null;

		String classFileName = clazz.getName() + ".class";
		Package packag = clazz.getPackage();
		String packagePath = "";
		if (null != packag) {
			String packageName = packag.getName();
			if (packageName.startsWith("java.")
					|| packageName.startsWith("javax.")) {
				throw new IllegalArgumentException("不要传送系统类!");
			}
			// Leaves the simple class name, so "com.a.B" becomes "B.class"; in the default package
			// the full name stays and packagePath is empty.
			classFileName = classFileName.substring(packageName.length() + 1);
			// 文件目录分隔符
			char fileSep = '/';
			// 将包名变成目录形式
			if (packageName.indexOf(".") < 0) {
				packagePath = packageName + fileSep;
			} else {
				int index = packageName.indexOf(".");
				int oldIndex = 0;
				// Turns the dots into '/', so "com.lornelix.commons" becomes "com/lornelix/commons/".
				// Resource names always use '/', whatever the OS.
				while (index != -1) {
					packagePath = packagePath
							+ packageName.substring(oldIndex, index) + fileSep;
					oldIndex = index + 1;
					index = packageName.indexOf(".", oldIndex);
				}
				packagePath = packagePath
						+ packageName.substring(oldIndex, packageName.length())
						+ fileSep;
			}
		}

		URL url = loader.getResource(packagePath + classFileName);
		String filePath = url.getPath();

		int pos = filePath.indexOf("file:");
		if (pos > -1) {
			filePath = filePath.substring(pos + 5);
		}
		// The extra -1 drops the '/' before the package path, so "/opt/x.jar!/com/a/B.class"
		// becomes "/opt/x.jar!" and the '!' is removed next; a folder path such as
		// "/opt/app/classes/com/a/B.class" gives "/opt/app/classes".
		root = filePath.substring(0, filePath.indexOf(packagePath
				+ classFileName) - 1);

		if (root.endsWith("!")) {
			root = root.substring(0, root.length() - 1);
		}

		try {
			// Undoes URL escapes such as %20 for spaces in folder names.
			root = URLDecoder.decode(root, "UTF-8");
		} catch (Exception e) {
		}

		String osName = System.getProperty("os.name");
		if (null != osName
				&& osName.toLowerCase().startsWith("windows")
				&& root.startsWith("/")) {
			// On Windows the path looks like "/C:/app" here, and the leading '/' is dropped.
			root = root.substring(1);
		}

		return root;
	}

	/*
	 * 读取jar包的Manifest文件内容(jar的版本信息也包含在里面)
	 */
	public static String getJarManifestInfo(String jarFileName) {
		// Only the file name extension is checked. The result has one "Key: value" line per main
		// attribute, and a jar without a manifest or an IOException returns null.
		if (jarFileName == null || !jarFileName.toLowerCase().endsWith(".jar")) {
			return null;
		}

		// try-with-resources closes the jar on every return path, with or without a manifest.
		try (JarFile jarFile = new JarFile(jarFileName)) {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			Iterator it = manifest.getMainAttributes().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append((e.getKey() + ": " + e.getValue()));
				// Line ends come from the platform, so they are "\r\n" on Windows and "\n"
				// elsewhere.
				sb.append(System.getProperty("line.separator"));
			}
			return sb.toString();
		} catch (IOException e) {
			return null;
		}
	}
}
