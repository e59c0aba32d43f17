/*
 * Banner built on AbsAdNormal whose refreshing is driven by a single Runnable, mRequestTask,
 * posted through UIUtils. The task is scheduled by a display tracker return, by a reloadable error
 * and by the end of a web or download action. It is removed on detach and when a web page opens or
 * a download starts. When it runs, it requests again only while refresh is enabled and the view is
 * attached. Every close removes the view from its parent.
 */
package com.obtatec.ad.sspsdk.normalAd;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.listeners.TrackerTaskListener;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

/**
 * Self-refreshing banner that requests on attach, re-requests after a display tracker return, and
 * retries on reloadable errors.
 */
public class BannerAd extends AbsAdNormal implements TrackerTaskListener {

    public BannerAd(Context context, String adSlotId) {
        super(context, adSlotId);
        mAdType = ConstantPool.AdType.BANNER;
        // Registers this ad so that the controller reports tracker results to onTrackersRetrun.
        mAdController.setTrackerTaskListener(this);
    }
    
    @Override
    public void onAdError(String errorMsg, int errorCode, boolean isSyncRequest) {
        // Reloadable errors are reported and retried without closing the view. Other codes take
        // the base path, which closes with CloseType.EORRO.
        if(canReloadAd(errorCode)) {
            if (mAdListener != null) {
                mAdListener.onAdError(errorMsg, errorCode);
            }
            // This is a post-decrement: with a count of 3, the errors seen at 3, 2 and 1 schedule
            // a retry and the one at 0 does not. A positive controller value in onAdReach resets
            // the count, and the delay is never below 60000 ms.
            if (mRequestAdRepeatTimes-- > 0) {
                UIUtils.postDelayed(mRequestTask, Math.max(mReqestAdTimeInterval, 60000L));
            }
            mAdController.reportErro(mAdInfo, errorMsg + ",errorCode:" + errorCode, mIsAdShowing);
        } else {
            super.onAdError(errorMsg, errorCode, isSyncRequest);
        }
    }

    private boolean canReloadAd(int errorCode) {
        // Code 6 and four named error types count as reloadable.
        if(errorCode == 6 || 
           errorCode == ConstantPool.EroType.WITHOUT_NET ||
           errorCode == ConstantPool.EroType.LOAD_AD_TIMEOUT || 
           errorCode == ConstantPool.EroType.RENDER_AD_TIMEOUT || 
           errorCode == ConstantPool.EroType.RENDER_FAILE) {
            return true;
        } else {
            return false;
        }
    }
    
    private Runnable mRequestTask = new Runnable() {

        @Override
        public void run() {
            // getAdView may build a new view here if the old one was detached, and a new view
            // reports not attached, so nothing is requested.
            if (mIsRefreshEnabled && getAdView().isAttachToWindow()) {
                // mIsAdShowing is cleared before the request, so a close before the next display
                // takes the not-shown path.
                mIsAdShowing = false;
                mAdController.requestAd(mAdType.getType(), getAdView().getViewSize(), false);
            }
        }
    };

    @Override
    protected AbsAdView creatAdView(Context context) {
        return new BannerAdView(context);
    }

    @Override
    public BannerAdView getAdView() {
        return (BannerAdView) super.getAdView();
    }

    @Override
    protected void onAdClose(int closeType) {
        // Every close type removes the banner from its parent.
        removeAdViewFromParent();
    }

    public final class BannerAdView extends AbsAdView  implements ClickAdStateChangListener{

        /**
         * The banner height is 0.16 of the screen width; a width of 1080 gives (int) 172.8 = 172.
         */
        private static final double SCAL_HEIGHT = 0.16;
        private static final String SLOSE_BANNER_IMG_NAME = "/close_banner.png";

        BannerAdView(Context context) {
            super(context);
            mClickChangeListener = this;
        }

        @Override
        public int[] getViewSize() {
            return new int[] {
                    mScreenSizes[0], (int) (mScreenSizes[0] * SCAL_HEIGHT)
            };
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach starts a fresh request sized by getViewSize.
            requestAd(getViewSize(), false);
        }
        
        @Override
        protected void onDetachedFromWindow() {
            // The pending refresh is dropped before the base detach closes the ad and discards the
            // view.
            UIUtils.removeCallbacks(mRequestTask);
            super.onDetachedFromWindow();
        }

        @Override
        public void onClickAdStateChang(int clickAdState) {
            switch (clickAdState) {
                // STATE_WEB_OPEN and STATE_APP_DOWNLOAD_START cancel the pending refresh, while the
                // others schedule one in 1000 ms.
                case STATE_WEB_OPEN:
                case STATE_APP_DOWNLOAD_START:
                    UIUtils.removeCallbacks(mRequestTask);
                    break;
                case STATE_WEB_CLOASE:
                case STATE_APP_DOWNLOAD_OK:
                case STATE_APP_DOWNLOAD_FIALE:
                    UIUtils.postDelayed(mRequestTask, 1000);
                    break;

                default:
                    break;
            }
        }

        @Override
        protected void drawView(Canvas canvas) {
            // Draws the ad label at the bottom left, the close image at the top right with no
            // margins, and the logo at scale 1.
            drawtext(canvas, getSmartSize(14), AD_TEXT, getSmartSize(4), getSmartSize(4),
                    getSmartSize(4), getSmartSize(4), Gravity.LEFT | Gravity.BOTTOM);
            drawCloseView(canvas, mCloseBitmap, 0, 0, 0, 0);
            drawLogo(canvas, 1f, 0);
        }
        
    }

    @Override
    public void onTrackersRetrun(AbsAd.Ad adinfo, int trackerType, String returnInfo) {
        if (trackerType == ConstantPool.TrackerType.DISPALY) {
            // The next refresh follows a display tracker return, no sooner than 10000 ms.
            UIUtils.postDelayed(mRequestTask, Math.max(mReqestAdTimeInterval, 10000L));
        }
    }
}
