package com.lornelix.commons;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 字符管理
 */
public class StringManager {

	private ResourceBundle bundle;

	private Locale locale;

	private StringManager(String packageName) {
		this(packageName, Locale.getDefault());
	}

	private StringManager(String packageName, Locale locale) {
		String bundleName = packageName + ".LocalStrings";
		this.bundle = ResourceBundle.getBundle(bundleName, locale);
		// Taken from the bundle actually loaded, which can be a fallback differing from the
		// requested locale; MessageFormat formats with this one.
		this.locale = this.bundle.getLocale();
	}

	private StringManager(ResourceBundle bundle) {
		this.bundle = bundle;
		this.locale = this.bundle.getLocale();
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @return String
	 */
	public String getString(String key) {
		String str = key;
		if (str == null) {
			String msg = "key may not have a null value";
			throw new IllegalArgumentException(msg);
		}

		// A key absent from the bundle returns the key itself rather than null.
		try {
			str = this.bundle.getString(key);
		} catch (MissingResourceException ex) {
		}
		return str;
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param args
	 *            Object[]
	 * @return String
	 */
	public String getString(String key, Object[] args) {
		String iString = null;

		String template = getString(key);
		try {
			Object nonNullArgs[] = args;
			// A null array is treated as one null argument, so "{0}" renders as "null".
			if (nonNullArgs == null) {
				args = new Object[1];
				nonNullArgs = args;
			}
			for (int i = 0; i < nonNullArgs.length; i++) {
				if (nonNullArgs[i] == null) {
					// Copy before the first replacement so the caller's array is never modified;
					// later replacements reuse the copy.
					if (nonNullArgs == args) {
						nonNullArgs = args.clone();
					}
					nonNullArgs[i] = "null";
				}
			}
			String iTemplate = template;
			if (template == null) {
				iTemplate = key;
			}
			// Example: template "Loaded {0} of {1}" with args "3", "5" gives "Loaded 3 of 5". A
			// malformed pattern throws IllegalArgumentException, handled below.
			MessageFormat mf = new MessageFormat(iTemplate);
			mf.setLocale(this.locale);
			iString = mf.format(nonNullArgs, new StringBuffer(), null)
					.toString();
		} catch (IllegalArgumentException e) {
			// Fallback keeps the raw template and appends each argument, e.g. "Bad {x arg[0]=a".
			StringBuffer buf = new StringBuffer();
			buf.append(template);
			for (int i = 0; i < args.length; i++) {
				buf.append(" arg[" + i + "]=" + args[i]);
			}
			iString = buf.toString();
		}
		return iString;
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param arg
	 *            Object
	 * @return String
	 */
	public String getString(String key, Object arg) {
		Object[] args = new Object[] { arg };
		return getString(key, args);
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param number
	 *            int
	 * @return String
	 */
	public String getString(String key, int number) {
		// Passing the number as a String keeps MessageFormat from adding locale grouping: 12345
		// stays "12345", not "12,345".
		return getString(key, String.valueOf(number));
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param number
	 *            int
	 * @param number2
	 *            int
	 * @return String
	 */
	public String getString(String key, int number, int number2) {
		return getString(key, String.valueOf(number), String.valueOf(number2));
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param number
	 *            int
	 * @param arg
	 *            Object
	 * @return String
	 */
	public String getString(String key, int number, Object arg) {
		return getString(key, String.valueOf(number), arg);
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param arg
	 *            Object
	 * @param arg2
	 *            Object
	 * @return String
	 */
	public String getString(String key, Object arg, Object arg2) {
		Object[] args = new Object[] { arg, arg2 };
		return getString(key, args);
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param arg
	 *            Object
	 * @param arg2
	 *            Object
	 * @param arg3
	 *            Object
	 * @return String
	 */
	public String getString(String key, Object arg, Object arg2, Object arg3) {
		Object[] args = new Object[] { arg, arg2, arg3 };
		return getString(key, args);
	}

	/**
	 * 
	 * @param key
	 *            String
	 * @param arg
	 *            Object
	 * @param arg2
	 *            Object
	 * @param arg3
	 *            Object
	 * @param arg4
	 *            Object
	 * @return String
	 */
	public String getString(String key, Object arg, Object arg2, Object arg3,
			Object arg4) {
		Object[] args = new Object[] { arg, arg2, arg3, arg4 };
		return getString(key, args);
	}

	private static Hashtable managers = new Hashtable();

	/**
	 * 
	 * @param packageName
	 *            String
	 * @return StringManager
	 */
	public synchronized static StringManager getManager(String packageName) {
		// One manager per package name for the process lifetime, bound to the default locale at
		// first request; later default-locale changes do not affect cached entries.
		StringManager mgr = (StringManager) managers.get(packageName);
		if (mgr == null) {
			mgr = new StringManager(packageName);
			managers.put(packageName, mgr);
		}
		return mgr;
	}

	/**
	 * 
	 * @param cls
	 *            Class
	 * @return StringManager
	 */
	public synchronized static StringManager getManager(Class cls) {
		return getManager(cls.getPackage().getName());
	}

	public synchronized static StringManager getManager(ResourceBundle bundle) {
		// Not cached: every call builds a new manager around the given bundle.
		return new StringManager(bundle);
	}

	/**
	 * 
	 * @param packageName
	 *            String
	 * @param locale
	 *            Locale
	 * @return StringManager
	 */
	public synchronized static StringManager getManager(String packageName,
			Locale locale) {
		// Cache key joins package and locale, e.g. "com.a_zh_CN", kept apart from the entry
		// created without a locale.
		StringManager mgr = (StringManager) managers.get(packageName + "_"
				+ locale.toString());
		if (mgr == null) {
			mgr = new StringManager(packageName, locale);
			managers.put(packageName + "_" + locale.toString(), mgr);
		}
		return mgr;
	}
	
	/**
	 * 
	 * @param cls Class
	 * @return StringManager
	 */
	public static StringManager get(Class cls) {
		return getManager(cls);
	}
}
