package com.lornelix.commons.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 
 * 基于Java.util.Date和Java.util.Calendar的日期操作类
 */
public final class DateTimeUtil {
	
	/** 
     * 基本日期类型，年月日中间无分隔符
     */
	public static final String	BASIC_DATE_PATTERN				= "yyyyMMdd";

	/** 
	 * 基本时间类型，时分秒中间无分隔符
	 */
	public static final String	BASIC_TIME_PATTERN				= "HHmmss";

	/** 
     * 扩展日期类型，年月日中间有分隔符
     */
	public static final String	EXTENDED_DATE_PATTERN			= "yyyy-MM-dd";

	/** 
	 * 扩展时间类型，时分秒中间有分隔符
	 */
	public static final String	EXTENDED_TIME_PATTERN			= "HH:mm:ss";

	/**
	 * 基本日期格式
	 */
	private static final String	DATE_FORMAT_PATTERN				= BASIC_DATE_PATTERN;

	/**
	 * 基本时间格式
	 */
	private static final String	TIME_FORMAT_PATTERN				= BASIC_TIME_PATTERN;

	private DateTimeUtil() {
	}

	/**
	 * 通过指定格式,将任意指定格式的日期字符串转换成 Date对象
	 * @param s String 指定日期字符串
	 * @param pattern String 字符串的格式，如"yyyy-MM-dd"
	 * @return Date  Date对象，解析失败返回null
	 */
	public static Date toDateTime(final String s, final String pattern) {
		Date date = null;
		try {
			final SimpleDateFormat sf = new SimpleDateFormat(pattern);
			date = sf.parse(s);
		} catch (final ParseException pe) {
			// ignore Exception
		}
		return date;
	}

	/**
	 * 将yyyyMMdd/yyyy-MM-dd类型的字符串转换成Date
	 * yyyyMMdd之外的类型(如:y-M-d)和yyyy-MM-dd 类型的工作 原理与SimpleDateFormat相同
	 * @param s String
	 * @return Date 返回Date                 
	 */
	public static Date toDate(final String s) {
		Date date = null;
		if (StringUtil.isEmpty(s)) {
			return null;
		}

		if (Pattern.matches("\\d{8}", s)) {
			date = toDateTime(s, DATE_FORMAT_PATTERN);
		} else if (Pattern.matches("\\d{4}-\\d{2}-\\d{2}", s)) {
			date = toDateTime(s, EXTENDED_DATE_PATTERN);
		} else if (Pattern.matches("\\d{2,4}-\\d{1,2}-\\d{1,2}", s)) {
			date = toDateTime(s, "y-M-d");
		} else {
			date = (new SimpleDateFormat()).parse(s, new ParsePosition(0));
		}
		return date;
	}

	/**
	 * 将yyyyMMdd/yyyy-MM-dd类型的字符串转换成yyyyMMdd类型的字符串
	 * @param s String 日期字符串
	 * @return String 返回yyyyMMdd类型的日期字符串
	 */
	public static String toBasicDateFormat(final String s) {
		final Date date = toDate(s);
		return date != null ? format(date, BASIC_DATE_PATTERN) : null;
	}

	/**
	 * 将一个Date类型格式化为yyyyMMdd类型的字符串
	 * @param date
	 *            Date 输入的Date类型
	 * @return String 返回yyyyMMdd类型的日期字符串
	 */
	public static String toBasicDateFormat(final Date date) {
		return format(date, BASIC_DATE_PATTERN);
	}

	/**
	 * 将long型时间格式化为yyyyMMdd类型的字符串
	 * @param d
	 *            long 输入的long型时间
	 * @return String 返回yyyyMMdd类型的日期字符串
	 */
	public static String toBasicDateFormat(final long d) {
		return format(d, BASIC_DATE_PATTERN);
	}

	/**
	 * 将yyyyMMdd/yyyy-MM-dd类型的字符串转换成yyyy-MM-dd类型的字符串
	 * @param s String 日期字符串
	 * @return String 返回yyyy-MM-dd类型的日期字符串
	 */
	public static String toExtendedDateFormat(final String s) {
		final Date date = toDate(s);
		return date != null ? format(date, EXTENDED_DATE_PATTERN) : null;
	}

	/**
	 * 将一个Date类型格式化为yyyy-MM-dd类型的字符串
	 * @param date
	 *            Date 输入的Date类型
	 * @return String 返回yyyy-MM-dd类型的日期字符串
	 */
	public static String toExtendedDateFormat(final Date date) {
		return format(date, EXTENDED_DATE_PATTERN);
	}

	/**
	 * 将long型时间格式化为yyyy-MM-dd类型的字符串
	 * @param d
	 *            long 输入的long型时间
	 * @return String 返回yyyy-MM-dd类型的日期字符串
	 */
	public static String toExtendedDateFormat(final long d) {
		return format(d, EXTENDED_DATE_PATTERN);
	}

	/**
	 * 将HHmmss/HH:mm:ss/H:m:s类型的时间字符串转换成 Date类型的时间
	 * 其他类型按SimpleDateFormat的默认格式解析
	 * @param s String
	 * @return Date 返回Date          
	 */
	public static Date toTime(final String s) {
		Date date = null;
		if (StringUtil.isEmpty(s)) {
			return null;
		}
		if (Pattern.matches("\\d{6}", s)) {
			date = toDateTime(s, TIME_FORMAT_PATTERN);
		} else if (Pattern.matches("\\d{2}:\\d{2}:\\d{2}", s)) {
			date = toDateTime(s, EXTENDED_TIME_PATTERN);
		} else if (Pattern.matches("\\d{1,2}:\\d{1,2}:\\d{1,2}", s)) {
			date = toDateTime(s, "H:m:s");
		} else {
			date = (new SimpleDateFormat()).parse(s, new ParsePosition(0));
		}
		return date;
	}

	/**
	 * 将时间字符串格式化为HHmmss类型的基本时间字符串
	 * @param s String 时间字符串
	 * @return String 返回HHmmss类型的基本时间字符串
	 * @see #BASIC_TIME_PATTERN
	 */
	public static String toBasicTimeFormat(final String s) {
		final Date date = toTime(s);
		return date != null ? format(date, BASIC_TIME_PATTERN) : null;
	}

	/**
	 * 将一个Date格式化为HHmmss类型的基本时间字符串
	 * @param date
	 *            Date 输入的Date类型
	 * @return String 返回HHmmss类型的基本时间字符串
	 * @see #BASIC_TIME_PATTERN
	 */
	public static String toBasicTimeFormat(final Date date) {
		return date != null ? format(date, BASIC_TIME_PATTERN) : null;
	}

	/**
	 * 将long格式的时间格式化为HHmmss类型的基本时间字符串
	 * @param d
	 *            long类型的时间
	 * @return String 返回HHmmss类型的基本时间字符串
	 * @see #BASIC_TIME_PATTERN
	 */
	public static String toBasicTimeFormat(final long d) {
		return format(d, BASIC_TIME_PATTERN);
	}

	/**
	 * 将时间字符串转换成HH:mm:ss类型的字符串
	 * @param s String 时间字符串
	 * @return String 返回HH:mm:ss类型的扩展时间字符串
	 * @see #EXTENDED_TIME_PATTERN
	 */
	public static String toExtendedTimeFormat(final String s) {
		final Date date = toTime(s);
		return date != null ? format(date, EXTENDED_TIME_PATTERN) : null;
	}

	/**
	 * 将一个Date格式化为HH:mm:ss类型的扩展时间字符串
	 * @param date
	 *            Date 输入的Date类型
	 * @return String 返回HH:mm:ss类型的扩展时间字符串
	 * @see #EXTENDED_TIME_PATTERN
	 */
	public static String toExtendedTimeFormat(final Date date) {
		return date != null ? format(date, EXTENDED_TIME_PATTERN) : null;
	}

	/**
	 * 将long格式的时间格式化为HH:mm:ss类型的扩展时间字符串
	 * @param d
	 *            long 输入的long型时间
	 * @return String 返回HH:mm:ss类型的扩展时间字符串
	 * @see #EXTENDED_TIME_PATTERN
	 */
	public static String toExtendedTimeFormat(final long d) {
		return format(d, EXTENDED_TIME_PATTERN);
	}

	/**
	 * 将任意格式的时间字符串转换成指定的格式
	 * @param s String 输入的字符串
	 * @param fromPattern String 输入字符串的格式
	 * @param toPattern String 转换的目的的格式
	 * @return String 返回转换后的字符串，解析失败返回null
	 */
	public static String convert(final String s, final String fromPattern, final String toPattern) {
		final Date date = toDateTime(s, fromPattern);
		return date == null ? null : (new SimpleDateFormat(toPattern)).format(date);
	}

	/**
	 * 在指定的日期基础上加day天,返回一个指定格式的字符串
	 * @param s String 输入的字符串
	 * @param day int 增加的天数 
	 * @return String 返回结果字符串
	 */
	public static String addDays(final String s, final int day) {
		final Date date = toDate(s);
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, day);
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
		return sdf.format(c.getTime());
	}

	/**
	 * 在指定的日期基础上加month月,返回一个指定格式的字符串
	 * @param s String 输入的字符串
	 * @param month int 增加的月数 
	 * @return String 返回结果字符串
	 */
	public static String addMonth(final String s, final int month) {
		final Date date = toDate(s);
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, month);
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
		return sdf.format(c.getTime());
	}

	/**
	 * 在指定的日期基础上加year年,返回一个指定格式的字符串
	 * @param s String 输入的字符串
	 * @param year int 增加的年数 
	 * @return String 返回结果字符串
	 */
	public static String addYears(final String s, final int year) {
		final Date date = toDate(s);
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.YEAR, year);
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);
		return sdf.format(c.getTime());
	}

	/**
	 * 在指定的日期基础上加hour小时,返回新的Date
	 * @param date Date
	 * @param hour int
	 * @return Date
	 */
	public static Date addHours(final Date date, final int hour) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.HOUR, hour);
		return c.getTime();
	}

	/**
	 * 在指定的日期基础上加min分钟,返回新的Date
	 * @param date Date
	 * @param min int
	 * @return Date
	 */
	public static Date addMinutes(final Date date, final int min) {
		final Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MINUTE, min);
		return c.getTime();
	}

	/**
	 * 获取系统当前时间,返回一个指定格式的日期字符串
	 * @param format String 时间格式,如：yyyy-MM-dd HH:mm:ss、yyyy年MM月dd日 HH时mm分ss秒
	 * @return String
	 */
	public static String now(final String format) {
		return getSystemDateTime(format);
	}

	/**
	 * 获取系统当前时间
	 * @param format String 时间格式,如：yyyy-MM-dd HH:mm:ss、yyyy年MM月dd日 HH时mm分ss秒
	 * @return String 返回系统当前时间
	 */
	public static String getSystemDateTime(final String format) {
		final java.util.Date now = new java.util.Date();
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(now);
	}

	public static String getSystemDate() {
		return getSystemDateTime(DateTimeUtil.BASIC_DATE_PATTERN);
	}

	public static String getSystemDateMMdd() {
		return getSystemDateTime("MMdd");
	}

	/**
	 * 获取系统时间
	 * @return String
	 */
	public static String getSystemTime() {
		return getSystemDateTime("HHmmss");
	}

	/**
	 * 获取系统年份
	 * @return String
	 */
	public static String getSystemYear() {
		return getSystemDateTime("yyyy");
	}

	/**
	 * 获取昨天的日期,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getYesterday() {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的前一天的日期,以yyyyMMdd类型返回
	 * @param date String 指定的日期
	 * @return String
	 */
	public static String getYesterday(final String date) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, -1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取明天的日期,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getTomorrow() {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的后一天的日期,以yyyyMMdd类型返回
	 * @param date String 指定的日期
	 * @return String
	 */
	public static String getTomorrow(final String date) {
		final Date d = DateTimeUtil.toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定多少天前的日期,以yyyyMMdd类型返回
	 * @param days int 多少天前
	 * @return String
	 */
	public static String getDaysBeforeDate(final int days) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 0 - days);
		return formatDate(cal.getTime());
	}

	/**
	 * 获取指定多少天前的日期,以yyyyMMdd类型返回
	 * @param date : 指定的日期
	 * @param days : 多少天前
	 * @return String
	 */
	public static String getDaysBeforeDate(final String date, final int days) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, 0 - days);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定多少天后的日期,以yyyyMMdd类型返回
	 * @param days : 多少天后
	 * @return String
	 */
	public static String getDaysAfterDate(final int days) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		return formatDate(cal.getTime());
	}

	/**
	 * 获取指定往后某天后的日期,以yyyyMMdd类型返回
	 * @param date : 指定的日期
	 * @param days : 多少天后
	 * @return String
	 */
	public static String getDaysAfterDate(final String date, final int days) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, days);
		return formatDate(c.getTime());
	}

	/**
	 * 获取月份的首天,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getMonthFirstDay() {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的月份的首天,以yyyyMMdd类型返回
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getMonthFirstDay(final String date) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取月份的末尾天,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getMonthLastDay() {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DATE, -1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的月份的末尾天,以yyyyMMdd类型返回
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getMonthLastDay(final String date) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DATE, -1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取年份首天,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getYearFirstDay() {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的年份首天,以yyyyMMdd类型返回
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getYearFirstDay(final String date) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.MONTH, 0);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return formatDate(c.getTime());
	}

	/**
	 * 获取年份末尾天,以yyyyMMdd类型返回
	 * @return String
	 */
	public static String getYearLastDay() {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, 11);
		c.set(Calendar.DAY_OF_MONTH, 31);
		return formatDate(c.getTime());
	}

	/**
	 * 获取指定日期的年份末尾天,以yyyyMMdd类型返回
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getYearLastDay(final String date) {
		final Date d = toDate(date);
		final Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.MONTH, 11);
		c.set(Calendar.DAY_OF_MONTH, 31);
		return formatDate(c.getTime());
	}

	/**
	 * 获取当前年份
	 * @return String
	 */
	public static String getYear() {
		return getSystemDateTime("yyyy");
	}

	/**
	 * 获取某个具体日期的年份
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getYear(final String date) {
		final java.util.Date aDate = toDate(date);
		return format(aDate, "yyyy");
	}

	/**
	 * 获取当前年份
	 * @return int
	 */
	public static int getYearInt() {
		return Integer.parseInt(getYear());
	}

	/**
	 * 获取某个具体日期的年份
	 * @param date String 字符串的日期
	 * @return int
	 */
	public static int getYearInt(final String date) {
		return Integer.parseInt(getYear(date));
	}

	/**
	 * 获取当前月
	 * @return String
	 */
	public static String getMonth() {
		return getSystemDateTime("MM");
	}

	/**
	 * 获取某个具体日期的月份
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getMonth(final String date) {
		final java.util.Date aDate = toDate(date);
		return format(aDate, "MM");
	}

	/**
	 * 获取当前月
	 * @return int
	 */
	public static int getMonthInt() {
		return Integer.parseInt(getMonth());
	}

	/**
	 * 获取某个具体日期的月份
	 * @param date String 字符串的日期
	 * @return int
	 */
	public static int getMonthInt(final String date) {
		return Integer.parseInt(getMonth(date));
	}

	/**
	 * 获取当前日
	 * @return String
	 */
	public static String getDay() {
		return getSystemDateTime("dd");
	}

	/**
	 * 获取某个具体日期的dd
	 * @param date String 字符串的日期
	 * @return String
	 */
	public static String getDay(final String date) {
		final java.util.Date aDate = toDate(date);
		return format(aDate, "dd");
	}

	/**
	 * 获取当前日
	 * @return int
	 */
	public static int getDayInt() {
		return Integer.parseInt(getDay());
	}

	/**
	 * 获取某个具体日期的dd
	 * @param date String 字符串的日期
	 * @return int
	 */
	public static int getDayInt(final String date) {
		return Integer.parseInt(getDay(date));
	}

	/**
	 * 格式化日期
	 * @param d Date 日期对象
	 * @return String 返回日期字符串，转换格式"yyyyMMdd" 
	 */
	public static String formatDate(final Date d) {
		return format(d, DATE_FORMAT_PATTERN);
	}

	/**
	 * 格式化日期
	 * @param d long
	 * @return String
	 */
	public static String formatDate(final long d) {
		return format(d, DATE_FORMAT_PATTERN);
	}

	/**
	 * 格式化时间
	 * @param d Date
	 * @return String
	 */
	public static String formatTime(final Date d) {
		return format(d, TIME_FORMAT_PATTERN);
	}

	/**
	 * 格式化时间
	 * @param d long
	 * @return String
	 */
	public static String formatTime(final long d) {
		return format(d, TIME_FORMAT_PATTERN);
	}

	/**
	 * 通过指定的字符串格式，将Date转换成指定格式的字符串，如yyyy-MM-dd等
	 * @param d Date 日期变量
	 * @param pattern String 字符串格式
	 * @return String 返回字符串 
	 */
	public static String format(final Date d, final String pattern) {
		if (d == null || StringUtil.isEmpty(pattern)) {
			return null;
		}
		final SimpleDateFormat sdp = new SimpleDateFormat(pattern);
		return sdp.format(d);
	}

	/**
	 * 通过指定的字符串格式，将long型时间转换成指定格式的字符串，如yyyy-MM-dd等
	 * @param d long 时间
	 * @param pattern String 字符串格式
	 * @return String 返回字符串 
	 */
	public static String format(final long d, final String pattern) {
		final java.util.Date date = new java.util.Date(d);
		return format(date, pattern);
	}

	/**
	 * 验证某个字符串是否在指定的某个格式的日期时间
	 * @param checkStr String
	 * @param pattern String
	 * @return boolean
	 */
	public static boolean isValidDateTimeString(final String checkStr, final String pattern) {
		if (checkStr == null || checkStr.length() == 0) {
			return false;
		}
		try {
			final SimpleDateFormat format = new SimpleDateFormat(pattern);
			final Date date = format.parse(checkStr);
			final String t = format.format(date);
			if (!t.equals(checkStr)) {
				return false;
			}
		} catch (final ParseException e) {
			return false;
		}

		return true;

	}

	/**
	 * 验证某个字符串是否为yyyyMMdd格式的日期
	 * @param checkStr String
	 * @return boolean
	 */
	public static boolean isValidDay(final String checkStr) {
		return isValidDate(checkStr);
	}

	/**
	 * 验证某个字符串是否为yyyyMMdd格式的日期
	 * @param checkStr String
	 * @return boolean
	 */
	public static boolean isValidDate(final String checkStr) {
		return isValidDateTimeString(checkStr, BASIC_DATE_PATTERN);

	}

	/**
	 * 验证某个字符串是否为HHmmss格式的时间
	 * @param checkStr String
	 * @return boolean
	 */
	public static boolean isValidTime(final String checkStr) {
		return isValidDateTimeString(checkStr, BASIC_TIME_PATTERN);
	}
}
