package com.obtatec.ad.sspsdk.listener;

import com.obtatec.ad.sdkbase.common.listeners.AdErrorListener;

/**
 * 开屏、横幅、插屏广告的回调，由接入的应用实现
 */
public interface AdListener extends AdErrorListener {
	/**
	 * 广告展示
	 */
	void onDisplayAd();

	/**
	 * 广告关闭
	 * @param closeType 0 展示时间到，2 关闭按钮，3 从界面移除，5 点击后关闭
	 */
	void onCloseAd(int closeType);

	/**
	 * 广告被点击
	 * @param interactionType 广告的交互类型
	 */
	void onClickAd(int interactionType);
}
