/*
 * Plain holder pairing an ID and a correlation ID with a ServiceContext and a body object; the
 * setters store values without any checks.
 */
package com.lornelix.commons.ssf;

public class Message {

	private String ID;

	private String correlationID;

	private ServiceContext context;

	private Object body;

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		this.ID = id;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public ServiceContext getContext() {
		return context;
	}

	public void setContext(ServiceContext context) {
		this.context = context;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

}
