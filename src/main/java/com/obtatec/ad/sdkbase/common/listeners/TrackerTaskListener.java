/*
 * Receives the ad, a tracker type code and the returned message.
 */
package com.obtatec.ad.sdkbase.common.listeners;

import com.obtatec.ad.sdkbase.common.AbsAd;

/**
 * 上报tracker的结果回调
 */
public interface TrackerTaskListener {
	void onTrackersRetrun(AbsAd.Ad adInfo, int trackerType, String trackerRetrunMsg);
}
