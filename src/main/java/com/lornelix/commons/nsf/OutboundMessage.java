/*
 * Wraps a reply with a flag telling the inbound handler whether to close the channel once the
 * write completes. The flag defaults to true, and for read events it overrides the handler's
 * persistent setting.
 */
package com.lornelix.commons.nsf;

import java.io.Serializable;

public class OutboundMessage<T> implements Serializable {

	private T message;

	private boolean closeChannelAfterWrite = true;
	

	public OutboundMessage(T msg, boolean closeafterwrite) {
		this.message = msg;
		this.closeChannelAfterWrite = closeafterwrite;
	}
	
	public OutboundMessage() {
		this(null, true);
	}

	public OutboundMessage(T msg) {
		this(msg, true);
	}
	
	public T getMessage() {
		return message;
	}

	public void setMessage(T message) {
		this.message = message;
	}


	public boolean isCloseChannelAfterWrite() {
		return closeChannelAfterWrite;
	}


	public void setCloseChannelAfterWrite(boolean closeChannelAfterWrite) {
		this.closeChannelAfterWrite = closeChannelAfterWrite;
	}
}
