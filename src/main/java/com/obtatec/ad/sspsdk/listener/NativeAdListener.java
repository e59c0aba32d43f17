package com.obtatec.ad.sspsdk.listener;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.AdErrorListener;

import java.util.List;

/**
 * 原生广告回调，由接入的应用实现
 */
public interface NativeAdListener extends AdErrorListener {
	/**
	 * 原生广告到达，在UI线程回调
	 * @param ads 广告列表，每条的 mNativ 含标题、副标题和图片地址
	 */
	void onNativeAdReach(List<AbsAd.Ad> ads);
}
