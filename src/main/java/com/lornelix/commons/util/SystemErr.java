package com.lornelix.commons.util;

/**
 * 系统异常输出工具类.
 */
public class SystemErr {
	/**
	 * 构造函数,不能在外部调用.
	 */
	private SystemErr() {
		// NOP
	}

	/**
	 * 输出boolean数据.
	 *
	 * @param b
	 *            输出的数据
	 */
	public static void print(boolean b) {
		// Every method forwards to System.err with the matching overload. The stream is looked up
		// on each call, so a later System.setErr redirects this output too.
		System.err.print(b);
	}

	/**
	 * 输出char数据.
	 *
	 * @param c
	 *            输出的数据
	 */
	public static void print(char c) {
		System.err.print(c);
	}

	/**
	 * 输出int数据.
	 *
	 * @param i
	 *            输出的数据
	 */
	public static void print(int i) {
		System.err.print(i);
	}

	/**
	 * 输出long数据.
	 *
	 * @param l
	 *            输出的数据
	 */
	public static void print(long l) {
		System.err.print(l);
	}

	/**
	 * 输出float数据.
	 *
	 * @param f
	 *            输出的数据
	 */
	public static void print(float f) {
		System.err.print(f);
	}

	/**
	 * 输出double数据.
	 *
	 * @param d
	 *            输出的数据
	 */
	public static void print(double d) {
		System.err.print(d);
	}

	/**
	 * 输出char[]数据.
	 *
	 * @param s
	 *            输出的数据
	 */
	public static void print(char[] s) {
		// PrintStream throws NullPointerException for a null char array.
		System.err.print(s);
	}

	/**
	 * 输出字符串数据.
	 *
	 * @param s
	 *            输出的数据
	 */
	public static void print(String s) {
		System.err.print(s);
	}

	/**
	 * 输出对象数据.
	 *
	 * @param obj
	 *            输出的数据
	 */
	public static void print(Object obj) {
		// A null object prints as "null". Otherwise its toString result is printed.
		System.err.print(obj);
	}

	/**
	 * 输出回车.
	 */
	public static void println() {
		// The line ends with the platform line separator, not always LF.
		System.err.println();
	}

	/**
	 * 输出boolean数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(boolean x) {
		System.err.println(x);
	}

	/**
	 * 输出char数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(char x) {
		System.err.println(x);
	}

	/**
	 * 输出int数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(int x) {
		System.err.println(x);
	}

	/**
	 * 输出long数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(long x) {
		System.err.println(x);
	}

	/**
	 * 输出float数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(float x) {
		System.err.println(x);
	}

	/**
	 * 输出double数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(double x) {
		System.err.println(x);
	}

	/**
	 * 输出char[]数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(char[] x) {
		System.err.println(x);
	}

	/**
	 * 输出字符串数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(String x) {
		System.err.println(x);
	}

	/**
	 * 输出对象数据和回车.
	 *
	 * @param x
	 *            输出的数据
	 */
	public static void println(Object x) {
		System.err.println(x);
	}
}
