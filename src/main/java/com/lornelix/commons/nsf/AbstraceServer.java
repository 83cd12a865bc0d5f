/*
 * Base for Server implementations, giving each a commons-logging Log and a settable name that
 * defaults to the runtime subclass's simple name.
 */
package com.lornelix.commons.nsf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 服务器基类：名称与日志
 */
public abstract class AbstraceServer implements Server {

	protected Log logger = LogFactory.getLog(getClass());

	protected String name = getClass().getSimpleName();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
