/*
 * Declares what an ad controller offers its callers: requesting ads by type and size, optionally
 * for an explicit app id and package, with a flag for synchronous requests; reporting an ad's
 * display, errors, click and close; loading an image into a view; and producing an
 * AdInnerViewInterface to render an ad. Click progress goes to a ClickAdStateChangListener, whose
 * single callback takes an int state code.
 */
package com.obtatec.ad.sdkbase.common.interfaces;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.listeners.TrackerTaskListener;

public interface AdControlInterface {

    /**
     * 请求广告
     */
    public void requestAd(int adType, int[] size, boolean isSyncRequest);

    /**
     * 请求广告
     */
    public void requestAd(String appId, String pkg, int adType, int[] size,
                          boolean isSyncRequest);

    public boolean isViewCovered(View view, float minCoverRate);

    public void reportDisplayAd(AbsAd.Ad ad);

    public void reportErro(AbsAd.Ad ad, String errorMsg, boolean isErroShown);

    public void clickAd(AbsAd.Ad ad, ClickAdStateChangListener listener);

    public void recordAdClose(AbsAd.Ad ad);

    public void setTrackerTaskListener(TrackerTaskListener trackerTaskListener);

    long getReqestAdTimeInterval();

    public int getRequestAdRecycleTimes() ;

    public void loadImage(View view, String iconUrl);

    public AdInnerViewInterface getAdInnerView(Context context, int screenWidth);

    /**
     * Overload that also takes a height.
     */
    public AdInnerViewInterface getAdInnerView(Context context, int width,int height);

    public void setTargetIntent(Intent targetIntent);
}
