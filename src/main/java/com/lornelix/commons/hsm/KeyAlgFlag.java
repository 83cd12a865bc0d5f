/*
 * Three one-letter String constants, one named for each of DESede, SM4 and DES.
 */
package com.lornelix.commons.hsm;

public class KeyAlgFlag {
	public static final String DESede = "X";
	public static final String SM4 = "R";
	public static final String DES = "Z";
}
