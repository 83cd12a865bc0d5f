package com.lornelix.commons.server;

/**
 * 服务管理事件监听
 */
public interface AdminEventListener {

	/** 启动服务 */
	void onStart();

	/** 停止服务 */
	void onStop();

	/** 退出 */
	void onExit();
}
