/*
 * Mutable, serializable holder for four String forms of a key, with plain getters and setters and
 * no checks.
 */
package com.lornelix.commons.hsm;

import java.io.Serializable;

public class KeyInfo implements Serializable {
	private static final long serialVersionUID = 3605868180070342784L;
	/**
	 * All four fields are protected, so subclasses can set them directly.
	 */
	protected String plain;
	protected String cipher;
	protected String cipherByLMK;
	protected String cipherByZMK;

	public String getPlain() {
		return this.plain;
	}

	public void setPlain(String plain) {
		this.plain = plain;
	}

	public String getCipher() {
		return this.cipher;
	}

	public void setCipher(String cipher) {
		this.cipher = cipher;
	}

	public String getCipherByLMK() {
		return this.cipherByLMK;
	}

	public void setCipherByLMK(String cipherByLMK) {
		this.cipherByLMK = cipherByLMK;
	}

	public String getCipherByZMK() {
		return this.cipherByZMK;
	}

	public void setCipherByZMK(String cipherByZMK) {
		this.cipherByZMK = cipherByZMK;
	}

	/**
	 * Prints only cipherByZMK and cipherByLMK, each on a line that starts with CRLF, so plain and
	 * cipher never appear; a null field prints as "null".
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\r\n").append("cipherByZMK=").append(this.cipherByZMK)
				.append("\r\n").append("cipherByLMK=")
				.append(this.cipherByLMK);

		return buffer.toString();
	}
}
