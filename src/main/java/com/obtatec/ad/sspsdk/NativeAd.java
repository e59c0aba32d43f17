/*
 * Native ad that only fetches ad data for the app to draw: requestAd sets the listener and
 * requests an ad sized to the screen.
 */
package com.obtatec.ad.sspsdk;

import android.content.Context;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;

import java.util.List;

/**
 * 原生广告：只请求广告数据，由应用自己展示。通过 AdManager.reqNativeAd 请求，
 * 广告在UI线程交给 NativeAdListener.onNativeAdReach，错误交给 onAdError。
 */
public class NativeAd extends AbsAd<NativeAdListener> {

	public NativeAd(Context context, String adSlotId) {
		super(context, adSlotId);
		mAdType = ConstantPool.AdType.NATIVE;
	}

	void requestAd(NativeAdListener listener) {
		setHjAdListener(listener);
		// 原生广告没有自己的View，按屏幕尺寸请求
		requestAd(UIUtils.getScreenSize(true), false);
	}

	@Override
	public void onAdReach(final List<Ad> ads, boolean isSyncRequest) {
		// ads must be non-empty; get(0) throws on an empty list. The first ad becomes the current
		// one, while the listener receives the whole list.
		mAdInfo = ads.get(0);
		Runnable reach = new Runnable() {
			@Override
			public void run() {
				// The listener is read when the runnable runs, so clearing it before a posted
				// delivery suppresses the callback.
				if (mAdListener != null) {
					mAdListener.onNativeAdReach(ads);
				}
			}
		};
		if (isSyncRequest) {
			reach.run();
		} else {
			UIUtils.runInMainThread(reach);
		}
	}
}
