/*
 * Rounds doubles to a given scale through BigDecimal.
 */
package com.lornelix.commons.util;

import java.math.BigDecimal;

public class NumberUtil {
	public static double round(double v, int scale, int roundmode) {
		// Double.toString gives the shortest decimal form, so rounding works on the digits as
		// written; for example, roundUp(2.671, 2) gives 2.68.
		BigDecimal b = new BigDecimal(Double.toString(v));
		return b.setScale(scale, roundmode).doubleValue();
	}

	public static double roundUp(double v, int scale) {
		return round(v, scale, BigDecimal.ROUND_UP);
	}
}
