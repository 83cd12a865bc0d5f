/*
 * Adds start and stop to the init and destroy lifecycle.
 */
package com.lornelix.commons.nsf;

public interface Server extends Lifecycle {
	void start() throws Exception;
	void stop() throws Exception;
}
