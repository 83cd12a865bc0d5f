/*
 * Runs a list of Handlers one after another against the same ServiceContext and returns a list of
 * their results in run order. The list can be replaced, extended or read directly, and handle
 * iterates whatever it holds at that moment.
 */
package com.lornelix.commons.ssf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandlerChain implements Handler {

	private Log logger = LogFactory.getLog(this.getClass());

	private List handlerList = new LinkedList();

	public HandlerChain() {
	}

	public HandlerChain(List handlerList) {
		this.setHandlerList(handlerList);
	}

	public List getHandlerList() {
		return handlerList;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list change the chain; null gives
	 * an empty list.
	 */
	public void setHandlerList(List handlerList) {
		if (handlerList == null) {
			this.handlerList = new ArrayList();
		} else {
			this.handlerList = handlerList;
		}
	}

	public void addHandler(Handler handler) {
		if (handler != null) {
			handlerList.add(handler);
		}
	}

	/**
	 * Elements are not checked, so a null or a non-Handler entry fails only when handle reaches
	 * it.
	 */
	public void addHandler(List handlers) {
		if (handlers != null && !handlers.isEmpty()) {
			handlerList.addAll(handlers);
		}
	}

	/**
	 * An exception from any handler propagates at once and the remaining handlers do not run; an
	 * empty chain yields an empty list.
	 */
	public Object handle(ServiceContext context) throws Exception {
		List returnCodes = new ArrayList();

		for (Iterator iter = handlerList.iterator(); iter.hasNext();) {
			Handler handler = (Handler) iter.next();
			logger.debug("Execute handler: " + handler);
			Object obj = handler.handle(context);
			returnCodes.add(obj);
		}

		return returnCodes;
	}

}
