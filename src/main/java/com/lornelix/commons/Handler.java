package com.lornelix.commons;

/**
 * 处理器
 */
public interface Handler {

	/**
	 * 处理
	 * @param context Context
	 * @return 应答, null 表示没有应答
	 */
	Object handle(Context context) throws Exception;
}
