/*
 * A Runnable carrying a name and a launch mode for its executor to read.
 */
package com.obtatec.ad.sdkbase.common.schedule;

/**
 * 可由MultipleExecutor执行的任务
 */
public interface BaseTask extends Runnable {
	/**
	 * 任务启动方式：ADD_NEW 新增任务，REPLACE_OLD 替换旧任务
	 */
	enum LaunchMode {
		ADD_NEW, REPLACE_OLD
	}

	String getName();

	LaunchMode getLaunchMode();
}
