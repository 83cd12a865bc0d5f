package com.lornelix.commons;

/**
 * 调度器
 */
public interface Dispatcher {
		
	/**
	 * 分派
	 * @param context Context
	 * @return {@link Handler}
	 */
	public Handler dispatch(Context context);

}
