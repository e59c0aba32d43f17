package com.obtatec.ad.sdkbase.common.listeners;

/**
 * 广告错误回调
 */
public interface AdErrorListener {
	/**
	 * @param msg 错误信息
	 * @param code 错误码
	 */
	void onAdError(String msg, int code);
}
