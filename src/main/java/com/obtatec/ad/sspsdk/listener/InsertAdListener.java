package com.obtatec.ad.sspsdk.listener;

/**
 * 插屏广告回调：InsertAd.loadAd() 加载完成后回调 onAdReady()，之后可调用 showAd()
 */
public interface InsertAdListener extends AdListener {
	/**
	 * 广告已加载，可以展示
	 */
	void onAdReady();
}
