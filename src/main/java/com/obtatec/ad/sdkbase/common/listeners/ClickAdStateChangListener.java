/*
 * Single-method callback for the progress of an ad click, passed as int codes grouped by the high
 * nibble: 0x0_ for web page states, 0x1_ for app download states and 0x2_ for option-dialog
 * states.
 */
package com.obtatec.ad.sdkbase.common.listeners;

public interface ClickAdStateChangListener {
	/**
	 * WEB相关 分为：开始加载，加载完成，打开和关闭
	 */
	int STATE_WEB_OPEN = 0x01;
	int STATE_WEB_CLOASE = 0x02;
	int STATE_WEB_START_LOAD = 0x03;
	int STATE_WEB_LOAD_FINISH = 0x04;

	/**
	 * 下载相关 分为：开始下载， 下载完成，下载失败，下载安装，打开下载内容
	 */
	int STATE_APP_DOWNLOAD_START = 0x10;
	int STATE_APP_DOWNLOAD_OK = 0x11;
	int STATE_APP_DOWNLOAD_FIALE = 0x12;
	int STATE_APP_INSTALLD = 0x13;
	int STATE_APP_OPEN = 0x14;

	/**
	 * 选择对话框 分为：打开， 取消，确定
	 */
	int STATE_OPTION_DIALOG_OPEN = 0x20;
	int STATE_OPTION_DIALOG_CANCLE = 0x21;
	int STATE_OPTION_DIALOG_CONFIRM = 0x22;

	/**
	 * 点击状态改变回调接口
	 * 
	 * @param state
	 *            改变后状态
	 */
	void onClickAdStateChang(int state);
}
