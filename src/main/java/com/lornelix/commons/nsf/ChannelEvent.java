/*
 * An event whose source is a channel, tagged with one of the three type strings or null, plus an
 * optional message. The inbound handler sets the message only for read events.
 */
package com.lornelix.commons.nsf;

import java.util.EventObject;

public class ChannelEvent extends EventObject {

	public static final String CHANNEL_ACTIVE = "channelActive";
	public static final String CHANNEL_READ = "channelRead";
	public static final String CHANNEL_INACTIVE = "channelInactive";
	
	private final String eventType;
	
	private Object message;
	
	public ChannelEvent(Object source) {
		this(source, null);
	}
	
	public ChannelEvent(Object source, String eventType) {
		super(source);
		this.eventType = eventType;
	}

	public String getEventType() {
		return eventType;
	}
	
	public Object getMessage() {
		return message;
	}

	public void setMessage(Object message) {
		this.message = message;
	}
	
}
