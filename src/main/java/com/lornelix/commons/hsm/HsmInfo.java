package com.lornelix.commons.hsm;

/**
 * Where a hardware security module listens: address, port, read/connect timeout in ms, and the
 * charset its text commands use ("EBCDIC" selects EBCDIC for the SJJ1316).
 */
public class HsmInfo {

	private String address;
	private int port;
	private int timeout = 5000;
	private String encoding = "GBK";

	public HsmInfo() {
	}

	public HsmInfo(String address, int port, int timeout) {
		this.address = address;
		this.port = port;
		this.timeout = timeout;
	}

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public String getEncoding() { return encoding; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
}
