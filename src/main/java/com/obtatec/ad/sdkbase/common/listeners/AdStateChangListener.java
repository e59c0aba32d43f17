package com.obtatec.ad.sdkbase.common.listeners;

import com.obtatec.ad.sdkbase.common.AbsAd;

import java.util.List;

/**
 * Callbacks for one ad request; both outcome callbacks carry isSyncRequest.
 */
public interface AdStateChangListener {
	/**
	 * 广告获取成功接口
	 * @param ads 数据集合
	 */
	void onAdReach(List<AbsAd.Ad>ads, boolean isSyncRequest);
	
	/**
	 * 获取广告错误接口
	 * @param msg 错误信息
	 */
	void onAdError(String msg, int code, boolean isSyncRequest);
	
	/**
	 * 开始获取广告
	 */
	void onStart();
}
