package com.obtatec.ad.sdkbase.common.interfaces;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.listeners.TrackerTaskListener;

/**
 * One entry point for ad requests, display and error reporting, click handling, tracking and inner
 * view creation.
 */
public interface AdControlInterface {

    /**
     * 请求广告
     */
    public void requestAd(int type, int[] positions, boolean force);

    /**
     * 请求广告
     */
    public void requestAd(String versionName, String token, int type, int[] positions,
                          boolean force);

    public boolean isViewCovered(View view, float minCoverRate);

    public void reportDisplayAd(AbsAd.Ad mAd);

    public void reportErro(AbsAd.Ad mAd, String url, boolean needLandPage);

    /**
     * The listener receives the state codes defined in ClickAdStateChangListener.
     */
    public void clickAd(AbsAd.Ad ad, ClickAdStateChangListener listener);

    public void recordAdClose(AbsAd.Ad ad);

    public void setTrackerTaskListener(TrackerTaskListener trackerTaskListener);

    long getReqestAdTimeInterval();

    public int getRequestAdRecycleTimes() ;

    public void loadImage(View view, String iconUrl);

    public AdInnerViewInterface getAdInnerView(Context context, int adStyle);

    /**
     * Overload that also takes a showMode.
     */
    public AdInnerViewInterface getAdInnerView(Context context, int adStyle,int showMode);

    public void setTargetIntent(Intent targetIntent);
}
