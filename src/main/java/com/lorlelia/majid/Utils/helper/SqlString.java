package com.lorlelia.majid.Utils.helper;

public class SqlString {

	/**
	 * Quotes a value as an SQL string literal, doubling any single quote. null gives NULL.
	 */
	public static String String(String value) {
		if (value == null) return "NULL";
		return "'" + value.replace("'", "''") + "'";
	}
}
