/*
 * A two-step contract: init prepares resources, destroy releases them, and either may throw.
 */
package com.lornelix.commons.nsf;

public interface Lifecycle {

	void init() throws Exception;
	
	void destroy() throws Exception;
}
