/*
 * Pairs a decoded message with the raw object it was produced from. After processing, the inbound
 * handler releases the reference counts of both.
 */
package com.lornelix.commons.nsf;

import java.io.Serializable;

public class InboundMessage<T> implements Serializable {
	
	private T message;

	private Object rawMessage;
	
	public InboundMessage() {
		
	}

	public InboundMessage(T msg, Object raw) {
		this.message = msg;
		this.rawMessage = raw;
	}

	public T getMessage() {
		return message;
	}

	public void setMessage(T message) {
		this.message = message;
	}

	public Object getRawMessage() {
		return rawMessage;
	}

	public void setRawMessage(Object rawMessage) {
		this.rawMessage = rawMessage;
	}
	
}
