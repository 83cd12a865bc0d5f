package com.lornelix.commons.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.CodeSource;

/**
 * Static helpers for locating WEB-INF from a class's code location, joining paths and closing
 * streams while ignoring errors.
 */
public final class IOUtil {

	private IOUtil() {
	}

	public static File getWebInfFile() {
		return getWebInfFile(IOUtil.class);
	}

	public static File getWebInfFile(Class clazz) {
		if (clazz == null) {
			return null;
		}
		CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
		String path = codeSource.getLocation().toString();
		// Markers are tried in order WEB-INF, then "classes", then "bin", and the path is cut just
		// before the first one found; with none, it is cut after the last '/', so a plain jar
		// gives its folder.
		int index = path.indexOf("WEB-INF");
		if (index < 0) {
			index = path.indexOf("classes");
		}
		if (index < 0) {
			index = path.indexOf("bin");
		}
		if (index < 0) {
			index = path.lastIndexOf('/') + 1;
		}
		path = path.substring(0, index);
		// Drops the URL scheme prefix by length: 4 characters for "zip:", 5 for "file:" and 9
		// for "jar:file:", so a Unix path keeps its leading '/'.
		if (path.startsWith("zip")) {
			path = path.substring(4);
		} else if (path.startsWith("file")) {
			path = path.substring(5);
		} else if (path.startsWith("jar")) {
			path = path.substring(9);
		}
		try {
			// Turns escapes such as %20 back into characters so that directories with spaces
			// resolve.
			path = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return new File(path, "WEB-INF");
	}

	public static String getWebInfPath() {
		return getWebInfPath(IOUtil.class);
	}

	public static String getWebInfPath(Class clazz) {
		if (clazz == null) {
			return null;
		}
		return getWebInfFile(clazz).getAbsolutePath();
	}

	public static String mergePath(String path, String name) {
		if (path == null) {
			return name == null ? "" : name;
		}
		if (name == null) {
			return path;
		}
		return new File(path, name).getPath();
	}

	/**
	 * Joins the parts left to right and skips null parts. An empty array gives null, and a null
	 * array gives "".
	 */
	public static String mergePath(String[] paths) {
		if (paths == null) {
			return "";
		}
		String ret = null;
		for (int i = 0; i < paths.length; i++) {
			ret = mergePath(ret, paths[i]);
		}
		return ret;
	}

	/**
	 * A null stream is ignored, and an IOException from close is swallowed.
	 */
	public static void closeQuietly(InputStream input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(Reader input) {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(OutputStream output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeQuietly(Writer output) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
		}
	}
}
