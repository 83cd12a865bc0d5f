package com.lornelix.commons.util;

/**
 * TPDU工具
 */
public final class TpduUtil
{
	/** TPDU长度 */
	public static final int TPDU_LEN = 5;
	
	
	/**
	 * 交换TPDU
	 * @param tpdu 5字节
	 * @return 新TPDU
	   * @throws IllegalArgumentException
	 */
	public static final byte[] exchange(final byte[] tpdu)
	{
		// Longer arrays are accepted; only the first five bytes are used.
		if (tpdu == null || tpdu.length < TPDU_LEN)
		{
			throw new IllegalArgumentException("tpdu must be 5 bytes");
		}
		// Byte 0 stays and bytes 1-2 trade places with 3-4, e.g. 60 00 01 00 02 becomes 60 00 02
		// 00 01.
		return new byte[] { tpdu[0], tpdu[3], tpdu[4], tpdu[1], tpdu[2] };
	}
	
	
	/**
	 * 交换TPDU HEX
	 * @param tpduHex 10字符HEX
	 * @return 新TPDU
	 * @throws IllegalArgumentException
	 */
	public static final String exchange(final String tpduHex)
	{
		// Counts characters, not bytes. The decoded array is checked again by exchange(byte[]).
		if (tpduHex == null || tpduHex.length() < TPDU_LEN * 2)
		{
			throw new IllegalArgumentException("tpdu must be 5 bytes or " + (TPDU_LEN * 2) + " hex");
		}
		final byte[] tpdu = HexDump.toByteArray(tpduHex);
		final byte[] newTpdu = exchange(tpdu);
		return HexDump.toHexString(newTpdu);
	}
}
