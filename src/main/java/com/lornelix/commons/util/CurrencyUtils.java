package com.lornelix.commons.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 货币,金额格式化等工具函数
 * 
 */
public final class CurrencyUtils {

	/**
	 * 默认格式
	 */
	private static final String DEFAULT_FORMAT_PATTERN = "0.00";

	/**
	 * 舍入模式 缺省为四舍五入
	 */
	private static final int MY_ROUND_MODE = BigDecimal.ROUND_HALF_UP;

	private CurrencyUtils(){
		
	}
	/**
	 * 获取默认格式的DecimalFormat
	 * 
	 * @return DecimalFormat
	 */
	private static DecimalFormat getDefaultFormatter() {
		return new DecimalFormat(DEFAULT_FORMAT_PATTERN);
	}

	/**
	 * 获取12位零格式的DecimalFormat
	 * 
	 * @return DecimalFormat
	 */
	private static DecimalFormat getTwelveZeroFormatter() {
		return new DecimalFormat("000000000000");
	}

	/**
	 * 将bd转换为货币格式: 2 位小数,四舍五入
	 * 
	 * @param bd
	 *            BigDecimal
	 * @return double
	 */
	public static double round(BigDecimal bd) {
		return bd.setScale(2, MY_ROUND_MODE).doubleValue();
	}

	/**
	 * 将d转换为货币格式double
	 * 
	 * @param d
	 *            double
	 * @return double
	 */
	public static double round(double d) {
		// 此处不能用new BigDecimal(d),否则会出现乱码，将double型转String，再转化为BigDecimal
		return round(new BigDecimal(Double.toString(d)));
	}

	/**
	 * 加法,结果四舍五入为两位小数
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return double
	 */
	public static double add(double d1, double d2) {
		// 此处不能用new BigDecimal(d),否则会出现乱码，将double型转String，再转化为BigDecimal
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return round(b1.add(b2));
	}

	/**
	 * 减法,结果四舍五入为两位小数
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return double
	 */
	public static double sub(double d1, double d2) {
		// 此处不能用new BigDecimal(d),否则会出现乱码，将double型转String，再转化为BigDecimal
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return round(b1.subtract(b2));
	}

	/**
	 * 乘法,结果四舍五入为两位小数
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return double
	 */
	public static double multiply(double d1, double d2) {
		// 此处不能用new BigDecimal(d),否则会出现乱码，将double型转String，再转化为BigDecimal
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return round(b1.multiply(b2));
	}

	/**
	 * 除法,结果四舍五入为两位小数
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return double
	 */
	public static double divide(double d1, double d2) {
		// 此处不能用new BigDecimal(d),否则会出现乱码，将double型转String，再转化为BigDecimal
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return b1.divide(b2, 2, MY_ROUND_MODE).doubleValue();
	}

	/**
	 * 格式化d,自动四舍五入为两位小数
	 * 
	 * @param d
	 *            double
	 * @return String
	 */
	public static String format(double d) {
		return getDefaultFormatter().format(round(d));
	}

	/**
	 * 格式化x,自动转换单位为元
	 * 
	 * @param x
	 *            long 金額以分為單位
	 * @return String
	 */
	public static String format(long x) {
		return getDefaultFormatter().format(longToDouble(x));
	}

	/**
	 * 格式化x,自动转换单位为元
	 * 
	 * @param x
	 *            String 金額以分為單位
	 * @return String
	 */
	public static String format(String x) {
		return getDefaultFormatter().format(ascToDouble(x));
	}

	/**
	 * 格式化d,自动四舍五入为两位小数
	 * 
	 * @param d
	 *            double
	 * @param pattern
	 *            String
	 * @return String
	 */
	public static String format(double d, String pattern) {
		// 先做舍入处理
		d = round(d);
		return new DecimalFormat(pattern).format(d);
	}

	/**
	 * 将String类型的金额格式转换为double类型金额
	 * 
	 * @param m
	 *            String
	 * @return double
	 */
	public static double toDouble(String m) {
		return round(new BigDecimal(m));
	}

	/**
	 * 字符串转化为long型，专用于货币金额的转换
	 * 
	 * @param m
	 *            String
	 * @return long
	 */
	public static long toLong(String m) {
		return Long.parseLong(m);
	}

	/**
	 * 字符串转化为int型，专用于货币金额的转换
	 * 
	 * @param m
	 *            String
	 * @return long
	 */
	public static long toInt(String m) {
		return Integer.parseInt(m);
	}

	/**
	 * double型金额转化为12位数的String类型,与ascToDouble功能互逆.
	 * 
	 * @param d
	 *            double
	 * @return String
	 */
	public static String doubleToAsc(double d) {
		return longToAsc(doubleToLong(d));
	}

	/**
	 * 金额字符串转换为long型
	 * 
	 * @param m
	 *            String
	 * @return long
	 */
	public static long ascToLong(String m) {
		return Long.parseLong(m);
	}

	/**
	 * 金额(分)转换为元
	 * 
	 * @param m
	 *            String
	 * @return double
	 */
	public static double ascToDouble(String m) {
		return round(new BigDecimal(m).movePointLeft(2));
	}

	/**
	 * 金额(元)转换为分,小数点后截断
	 * 
	 * @param d
	 *            double
	 * @return long
	 */
	public static long doubleToLong(double d) {
		String dStr = Double.toString(round(d));
		BigDecimal bd = new BigDecimal(dStr);
		return bd.movePointRight(2).longValue();
	}

	/**
	 * 金额（分）转double类型的金额
	 * 
	 * @param m
	 *            金额（分）
	 * @return double
	 */
	public static double longToDouble(long m) {
		return round(new BigDecimal(Long.toString(m)).movePointLeft(2));
	}

	/**
	 * 分钱转换为元
	 * 
	 * @param lgfen
	 *            long
	 * @return double
	 */
	public static double fenToYuan(long lgfen) {
		return longToDouble(lgfen);
	}

	/**
	 * 分钱转换为元
	 * 
	 * @param strFen
	 *            String
	 * @return double
	 */
	public static double fenToYuan(String strFen) {
		return longToDouble(Long.parseLong(strFen));
	}

	/**
	 * 元转换为分
	 * 
	 * @param d
	 *            double
	 * @return long
	 */
	public static long yuanToFen(double d) {
		return doubleToLong(d);
	}

	/**
	 * 元转换为分
	 * 
	 * @param d
	 *            double
	 * @return int
	 */
	public static int yuanToFenInt(double d) {
		return Long.valueOf(doubleToLong(d)).intValue();
	}

	/**
	 * 元转换为分
	 * 
	 * @param d
	 *            double
	 * @return String
	 */
	public static String yuanToFenStr(double d) {
		return String.valueOf(doubleToLong(d));
	}

	/**
	 * 元转换为分,返回12位金额值
	 * 
	 * @param d
	 *            double
	 * @return String
	 */
	public static String yuanToFenStr12(double d) {
		return doubleToAsc(d);
	}

	/**
	 * 金额以分为单位的长整型格式化为12位按分为单位的字符型.
	 * 
	 * @param lgfen
	 *            long
	 * @return String
	 */
	public static String longToAsc(long lgfen) {
		return getTwelveZeroFormatter().format(lgfen);
	}

	/**
	 * Float或Double类型比较大小是否相等，保留2位小数 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return boolean
	 */
	public static boolean isEquals(double d1, double d2) {
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return b1.setScale(2, MY_ROUND_MODE).compareTo(b2.setScale(2, MY_ROUND_MODE)) == 0;
	}

	/**
	 * Float或Double类型比较大小是否相等 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return boolean
	 */
	public static boolean equals(double d1, double d2) {
		return isEquals(d1, d2);
	}

	/**
	 * Float或Double类型比较大小是否不等，保留2位小数 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return boolean
	 */
	public static boolean isNotEquals(double d1, double d2) {
		return !isEquals(d1, d2);
	}

	/**
	 * Float或Double类型比较大小是否不等 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return boolean
	 */
	public static boolean notEquals(double d1, double d2) {
		return !isEquals(d1, d2);
	}

	/**
	 * 判断参数1是否大于参数2 Float或Double类型比较大小是否不等 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return boolean
	 */
	public static boolean isArg1GreaterThanArg2(double d1, double d2) {
		return compare(d1, d2) > 0;
	}

	/**
	 * Float或Double类型比较大小是否不等 逻辑意义是成立的 但由于浮点数在存储时采用的是近似的方式
	 * 所以有可能不相等依然为true.注意此处使用的是new
	 * BigDecimal(Double.toString(double))的转换方式,不丢失精度 所以提出此方法 主要针对Float或Double类型
	 * 
	 * @param d1
	 *            double
	 * @param d2
	 *            double
	 * @return int -1 -&gt; d1&lt;d2; 0 -&gt; d1=d2; 1 -&gt; d1&gt;d2
	 */
	public static int compare(double d1, double d2) {
		BigDecimal b1 = new BigDecimal(Double.toString(d1));
		BigDecimal b2 = new BigDecimal(Double.toString(d2));
		return b1.setScale(2, MY_ROUND_MODE).compareTo(b2.setScale(2, MY_ROUND_MODE));
	}
}
