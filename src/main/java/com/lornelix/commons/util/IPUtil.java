/*
 * Checks and converts dotted IPv4 strings: isValidIP and ipToLong apply the same four-part, 0 to
 * 255 test, longToIp reverses ipToLong, and hexToIp passes an eight-digit hex value through
 * longToIp.
 */
package com.lornelix.commons.util;

public class IPUtil {

	public static boolean isValidIP(String ip) {
		try {
			if (ip == null || ip.length() == 0) {
				return false;
			}

			// split drops trailing empty parts, so "1.2.3." gives three parts and fails the count
			// of four.
			String[] elements = ip.split("\\.");
			if (elements.length != 4) {
				return false;
			}

			long value;
			for (int i = 0; i < elements.length; i++) {
				value = Long.parseLong(elements[i]); // 容易抛出异常
				if (value < 0 || value > 255) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static long ipToLong(String ip) {
		try {
			if (ip == null || ip.length() == 0) {
				throw new IllegalArgumentException("Illegal ip: " + ip);
			}
			long[] elements = new long[4];
			String[] parts = ip.split("\\.");
			if (parts.length != 4) {
				throw new IllegalArgumentException("Illegal ip: " + ip);
			}
			long value;
			for (int i = 0; i < parts.length; i++) {
				value = Long.parseLong(parts[i]); // 容易抛出异常
				if (value < 0 || value > 255) {
					throw new IllegalArgumentException("Illegal ip: " + ip);
				}
				elements[i] = value;
			}
			return (elements[0] << 24) + (elements[1] << 16)
					+ (elements[2] << 8) + elements[3];
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Illegal ip:" + ip);
		}
	}

	public static String longToIp(long ip) {
		return (new StringBuffer()).append((ip >> 24) & 0xff).append(".")
				.append((ip >> 16) & 0xff).append(".").append((ip >> 8) & 0xff)
				.append(".").append(ip & 0xff).toString();
	}

	public static String hexToIp(String hex) {
		return longToIp(IntegerUtil.fromHexString(hex));
	}

}
