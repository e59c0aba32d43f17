/*
 * Requests an ad, renders it into a custom FrameLayout, then shows it, watches it and closes it.
 * loadAndshowAd and loadAd both request with the view's size. onAdReach takes the first Ad,
 * updates the retry and show-time settings and renders it, then either shows it at once or only
 * tells an InsertAdListener that it is ready. Showing posts the view work to the UI thread, while
 * checkViewShowed polls on the calling thread until the view counts as uncovered; it then enables
 * the close button and reports the display. Errors, taps on the close area, clicks and window
 * detach all go through closeAdView, whose body runs on the UI thread only while
 * mIsAdViewDismissed is false.
 */
package com.obtatec.ad.sspsdk.normalAd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.interfaces.AdInnerViewInterface;
import com.obtatec.ad.sdkbase.common.listeners.AdInnerViewOnDrawListener;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.DrawableUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.adproxy.AdController;
import com.obtatec.ad.sdkbase.core.adproxy.AdInnerView;
import com.obtatec.ad.sdkbase.core.reporterro.EroMsg;
import com.obtatec.ad.sspsdk.listener.AdListener;
import com.obtatec.ad.sspsdk.listener.InsertAdListener;

import java.io.InputStream;
import java.util.List;

public abstract class AbsAdNormal extends AbsAd<AdListener> {
    static final String AD_TEXT = AdInnerView.AD_TEXT;
    static final String CLOSE_SIGN = AdInnerView.CLOSE_SIGN;
    static final String CLOSE_TEXT = AdInnerView.CLO_TEXT;
    /**
     * Not changed in this file; subclasses read it before they re-request.
     */
    protected boolean mIsRefreshEnabled = true;
    /**
     * Set at the end of closeAdView and cleared by showAdView. While it is set, further closes do
     * nothing and the view's showAdView refuses to show.
     */
    protected boolean mIsAdViewDismissed;
    /**
     * Holds the result of the last render in onAdReach; the view's showAdView refuses to show
     * while it is false.
     */
    protected boolean mIsAdReady;

    private static final String CLOSE_BANNER_IMG_NAME = "/close_banner.png";
    /**
     * Built lazily by getAdView and set back to null on detach, so the next access builds a fresh,
     * unattached view.
     */
    private  AbsAdView mAdView;
    /**
     * Set to true by loadAndshowAd and to false by loadAd, and read in onAdReach to decide between
     * showing at once and only signalling readiness.
     */
    private boolean mIsShowAdNow = true;
    
    /**
     * Whether ad is ready or not.
     * @return true if getting ad successfully, otherwise return false.
     */
    public boolean isAdReady() {
        return mIsAdReady;
    }

    /**
     * These defaults (a 60000 ms interval and 3 retries) hold until onAdReach replaces them with
     * positive controller values.
     */
    protected long mReqestAdTimeInterval = 60000;
    protected int mRequestAdRepeatTimes = 3;
    /**
     * These are the show-time values from the creative's tracker time. mShowAdTimes is always
     * recomputed as force plus skip, which is 0 + 3 = 3 with the defaults.
     */
    protected long mShowAdForceTimes = 0;
    protected long mShowAdCloseTimes = 3;
    protected long mShowAdTimes = 3;
    /**
     * Handed to the controller on every click; a subclass view assigns itself here.
     */
    protected ClickAdStateChangListener mClickChangeListener;

    protected AbsAdNormal(Context context, String adSlotId) {
        super(context, adSlotId);
    }

    /**
     * Synchronized so that callers on the request path and on the UI thread share one lazily built
     * view. The unchecked cast lets a subclass receive its own view type.
     */
    @SuppressWarnings("unchecked")
    protected synchronized <T extends AbsAdView> T getAdView() {
        if (mAdView == null) {
            mAdView = creatAdView(mContext);
        }
        return (T) mAdView;
    }

    protected abstract AbsAdView creatAdView(Context context);

    protected abstract void onAdClose(int closeType);

    void loadAndshowAd() {
        mIsShowAdNow = true;
        // getAdView builds the view here if it does not exist yet, so the request always carries
        // that view's getViewSize.
        requestAd(getAdView().getViewSize(), false);
    }

    void loadAd() {
        mIsShowAdNow = false;
        requestAd(getAdView().getViewSize(), false);
    }

    @Override
    public void onStart() {
        AdLogUtils.i("onStartRequeAd " + EroMsg.formatDate(System.currentTimeMillis()));
    }

    @Override
    public void onAdError(String errorMsg, int errorCode, boolean isSyncRequest) {
        super.onAdError(errorMsg, errorCode, isSyncRequest);
        // EORRO marks an error close, for which closeAdView skips onCloseAd and the not-shown
        // report.
        int closeType = ConstantPool.CloseType.EORRO;
        AdLogUtils.d("onAdError closeType  :  " + closeType);
        closeAdView(closeType);
    }

    @Override
    public void onAdReach(List<Ad> adInfos, boolean isSyncRequest) {
        AdLogUtils.i("onAdReach " + EroMsg.formatDate(System.currentTimeMillis()));
        // A zero or negative value from the controller keeps the current interval or retry count.
        long reqestAdTimeInterval = mAdController.getReqestAdTimeInterval();
        if (reqestAdTimeInterval > 0) {
            mReqestAdTimeInterval = reqestAdTimeInterval;
        }

        int requestAdReryTimes = mAdController.getRequestAdRecycleTimes();
        if (requestAdReryTimes > 0) {
            mRequestAdRepeatTimes = requestAdReryTimes;
        }

        // Only the first returned Ad is used.
        mAdInfo = adInfos.get(0);
        AbsAd.Ad.AdTrackerTime adTime = mAdInfo.mAdTime;
        // Without tracker time, the force and skip values of an earlier creative, or the defaults
        // 0 and 3, stay in place.
        if (adTime != null) {
            mShowAdForceTimes = adTime.force;
            mShowAdCloseTimes = adTime.skip;
        }
        mShowAdTimes = mShowAdForceTimes + mShowAdCloseTimes;
        // The start time is taken just before rendering, so the check measures render time against
        // mRenderTimeout. For example, a 300 ms render with a 500 ms timeout shows the ad, while a
        // 600 ms render reports RENDER_AD_TIMEOUT.
        long now = System.currentTimeMillis();
        mIsAdReady = getAdView().renderAdView(mAdInfo);
        if (mIsAdReady) {
            if (mIsShowAdNow) {
                if (System.currentTimeMillis() - now <= mAdInfo.mRenderTimeout) {
                    showAdView();
                } else {
                    AdLogUtils.e(StringConstant.AD_RENDER_TIME_OUT+mAdInfo.mRenderTimeout);
                    onAdError(StringConstant.AD_RENDER_TIME_OUT+mAdInfo.mRenderTimeout, ConstantPool.EroType.RENDER_AD_TIMEOUT, isSyncRequest);
                }
            } else if (mAdListener != null && mAdListener instanceof InsertAdListener) {
                UIUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        ((InsertAdListener) mAdListener).onAdReady();
                    }

                });

            }
        } else {
            // A failed render goes through onAdError, which by default closes the view with EORRO.
            onAdError("广告渲染失败，createType:" + mAdInfo.mCreativeType, ConstantPool.EroType.RENDER_FAILE, isSyncRequest);
        }
    }

    /**
     * mIsAdShowing is set to true before the posted UI task runs. That task then overwrites it
     * with the real result of the view's showAdView, which checkViewShowed reads after each sleep.
     */
    private void showAdView() {
        mIsAdShowing = true;
        mIsAdViewDismissed = false;
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                mIsAdShowing = getAdView().showAdView();
            }
        });
        checkViewShowed();
    }

    /**
     * Polls every 500 ms on the calling thread and ends in one of three ways. If isViewCovered
     * with 0.5 returns false, the close button is enabled and the display is reported. If the view
     * has stayed unattached for 3000 ms or more, AD_SHOW_FAILE is reported. If mIsAdShowing has
     * turned false after a sleep, AD_SHOW_FAILE is reported as well.
     */
    void checkViewShowed() {
        long start = System.currentTimeMillis();
        for (;;) {
            // Read once a round: a detach on the UI thread sets mAdView to null at any time.
            AbsAdView adView = mAdView;
            if (!isViewCovered(adView, 0.5f)) {
                // Exceptions from enabling the close button or from the display report are
                // ignored, and the loop still ends.
                try {
                    adView.showCloseBtn();
                    mAdController.reportDisplayAd(mAdInfo);
                } catch (Exception e) {
                }
                break;
            }
            // A null view skips this test, which leaves the mIsAdShowing check after the sleep to
            // end the loop.
            if (adView != null && ((!adView.mIsAttached) && (System.currentTimeMillis() - start >= 3000))) {
                String errorInfo = StringConstant.AD_DISPLAY_FAIL;
                mIsAdShowing = false;
                AdLogUtils.d(StringConstant.AD_DISPLAY_FAIL_LOG);
                onAdError(errorInfo, ConstantPool.EroType.AD_SHOW_FAILE, false);
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mIsAdShowing) {
                continue;
            } else {
                AdLogUtils.d("checkView 广告没有展现成功");
                onAdError(StringConstant.AD_DISPLAY_FAIL, ConstantPool.EroType.AD_SHOW_FAILE, false);
                break;
            }
        }
    }

    /**
     * Reached from the view's showAdView on the UI thread, after the display animation has
     * started.
     */
    protected void onAdViewShow() {
        AdLogUtils.i("start call onDisplayAd() "+EroMsg.formatDate(System.currentTimeMillis()));
        if (mAdListener != null) {
            mAdListener.onDisplayAd();
        }
    }

    /**
     * Posted to the UI thread, so that an error, a tap and a detach that arrive together act only
     * once, until showAdView clears mIsAdViewDismissed. The subclass's onAdClose and the
     * controller's close record run for every close type.
     */
    void closeAdView(final int closeType) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsAdViewDismissed) {
                    AdLogUtils.i("closeView--->" + closeType);
                    if (mAdListener != null && closeType != ConstantPool.CloseType.EORRO) {
                        mAdListener.onCloseAd(closeType);
                    }

                    onAdClose(closeType);
                    if (mAdInfo != null) {
                        mAdController.recordAdClose(mAdInfo);
                    }

                    if (!mIsAdShowing && closeType != ConstantPool.CloseType.EORRO
                            && closeType != ConstantPool.CloseType.VIEW_DETACH) {
                        AdLogUtils.i("closeView isShow = false");
                        mAdController.reportErro(mAdInfo, getClass().getSimpleName() + "广告未展示！", mIsAdShowing);
                    }
                    // The flag is set last and then mirrored into the controller.
                    mIsAdViewDismissed = true;
                    ((AdController)mAdController).setAdViewDismissed(mIsAdViewDismissed);
                }
            }
        });
    }

    protected void removeAdViewFromParent() {
        // Goes through getAdView, so after a detach this builds a new view rather than using the
        // removed one.
        UIUtils.removeSelf(getAdView());
    }
    
    /**
     * Hosts the controller's inner view, draws overlays through drawView, keeps the close-button
     * state and turns touches into close or click actions.
     */
    public abstract class AbsAdView extends FrameLayout implements View.OnClickListener {

        protected  AdInnerViewInterface mInnerView;
        protected  Bitmap mCloseBitmap;
        /**
         * Read once per view; getSmartSize scales against the width at index 0.
         */
        protected int[] mScreenSizes = UIUtils.getScreenSize(true);
        
        /**
         * Stays false until checkViewShowed calls showCloseBtn, so no close area is drawn or
         * active before the display is confirmed.
         */
        private boolean mCanClose;
        private boolean mAdCanCloseAble;
        private boolean mIsCloseBtnVisible = true;
        public boolean mIsAttached;
        /**
         * The rectangle of the close mark drawn last. It is null when no mark was drawn, and the
         * touch handler then ignores ACTION_UP.
         */
        private RectF mCloseArea;
        
        public boolean isAttachToWindow() {
            return mIsAttached;
        }

        @SuppressLint("ClickableViewAccessibility")
        protected AbsAdView(final Context context) {
            super(context);
            // Both calls go through the final overrides below, so the null arguments are ignored:
            // the close-area handler and this view become the listeners.
            setOnTouchListener(null);
            setOnClickListener(null);
            setVisibility(GONE);

            // getViewSize is the subclass override, called before the subclass's own fields are
            // set, so it may rely only on mScreenSizes and constants.
            int[] size = getViewSize();
            mInnerView = mAdController.getAdInnerView(context, size[0], size[1]);
            // Each draw of the inner view calls drawView, which lets subclasses paint overlays on
            // the same canvas.
            mInnerView.setOnDrawListener(new AdInnerViewOnDrawListener(){
                @Override
                public void onAdDraw(Canvas canvas) {
                    drawView(canvas);
                }
            });
            addView(mInnerView.getView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mCloseBitmap = getCloseImg();
        }

        /**
         * Decodes the close image from the app assets and returns null on any failure; the stream
         * is closed in every case.
         */
        private Bitmap getCloseImg() {
            InputStream is = null;
            try {
                is = UIUtils.getContext().getAssets().open("gionee_ad/close_banner.png");
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }finally{
                AdFileUtils.close(is);
            }
        }
        
        protected abstract void drawView(Canvas canvas);
        public abstract int[] getViewSize();
        
        /**
         * Draws either the given tip text, passing getSmartSize(16) as the extra size argument, or
         * CLOSE_SIGN, passing 0. The rectangle the inner view returns becomes the tappable close
         * area.
         */
        protected void drawCloseView(final Canvas canvas,final int textSize,final String tip, final int marginLeft,
                final int marginRight,final int marginTop,final int marginBottom) {
            if (mIsCloseBtnVisible && mCanClose) {
                if (!TextUtils.isEmpty(tip)) {
                    mCloseArea = mInnerView.drawtext(canvas, tip, textSize, marginLeft, marginRight, marginTop, marginBottom, getSmartSize(16), Gravity.RIGHT | Gravity.TOP,true);
                } else {
                    mCloseArea = mInnerView.drawtext(canvas, CLOSE_SIGN, textSize, marginLeft, marginRight, marginTop, marginBottom, 0, Gravity.RIGHT | Gravity.TOP,true);
                }
            } else {
                mCloseArea = null;
            }
        }
        
        /**
         * A null image, a hidden button or a close that is not yet enabled all leave no tappable
         * close area.
         */
        protected void drawCloseView(final Canvas canvas,final Bitmap closeImg, final int marginLeft,
                final int marginRight,final int marginTop,final int marginBottom) {
            if(closeImg == null) {
                mCloseArea = null;
                return;
            }
            if (mIsCloseBtnVisible && mCanClose) {
                mCloseArea = mInnerView.drawImg(canvas, 
                        closeImg, marginLeft, marginRight, marginTop, marginBottom, Gravity.RIGHT | Gravity.TOP);
            } else {
                mCloseArea = null;
            }
        }
        
        protected void drawtext(final Canvas canvas,final int textSize,final String text, final int marginLeft,
                final int marginRight,final int marginTop,final int marginBottom,int gravity) {
            // Unlike drawCloseView, this passes false and keeps no returned rectangle, so drawn
            // text never becomes a close area.
            mInnerView.drawtext(canvas, text, textSize, marginLeft, marginRight, marginTop, marginBottom, 0, gravity,false);
        }
        
        protected void drawLogo(final Canvas canvas,final float scalSize,final int extraMarginTop) {
            mInnerView.drawAdLogo(canvas, scalSize, extraMarginTop);
        }
        
        /**
         * Whatever listener is passed, this view is installed instead, so clicks always reach
         * onClick.
         */
        @Override
        public final void setOnClickListener(View.OnClickListener l) {
            super.setOnClickListener(this);
        }

        /**
         * An EXACTLY spec is kept for each axis. Any other mode is replaced by an EXACTLY spec
         * built from getViewSize plus padding. For example, AT_MOST 1080 by 2000 with size {1080,
         * 172} and no padding measures the children at exactly 1080 by 172.
         */
        @Override
        protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            int newWidthMeasureSpec = widthMeasureSpec;
            int newHeightMeasureSpec = heightMeasureSpec;
            int width = 0;
            int height = 0;
            int[] size = getViewSize();
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int specSize = MeasureSpec.getSize(widthMeasureSpec);
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    width = getPaddingLeft() + getPaddingRight() + specSize;
                    break;
                default:
                    if (size != null) {
                        width = getPaddingLeft() + getPaddingRight() + size[0];
                        newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    }
                    break;
            }

            mode = MeasureSpec.getMode(heightMeasureSpec);
            specSize = MeasureSpec.getSize(heightMeasureSpec);
            switch (mode) {
                case MeasureSpec.EXACTLY:
                    height = getPaddingTop() + getPaddingBottom() + specSize;
                    break;
                default:
                    if (size != null) {
                        height = getPaddingTop() + getPaddingBottom() + size[1];
                        newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    }
                    break;
            }
            setMeasuredDimension(width, height);
            super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public final void setOnTouchListener(View.OnTouchListener l) {
            super.setOnTouchListener(new View.OnTouchListener() {
                private float touchPointX;
                private float touchPointY;

                public boolean onTouch(View v, MotionEvent event) {
                    
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchPointX = event.getX();
                            touchPointY = event.getY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            touchPointX = event.getX();
                            touchPointY = event.getY();
                            break;

                        case MotionEvent.ACTION_UP:
                            if(mCloseArea == null) {
                                return false;
                            }
                            // The hit test uses the last DOWN or MOVE position, not the
                            // coordinates of the UP event.
                            int x = (int) touchPointX;
                            int y = (int) touchPointY;
                            if (mCloseArea.contains(x, y)) {
                                AdLogUtils.i("点击了关闭按钮,canClose:"+mCanClose);
                                if (mCanClose) {
                                    closeAdView(ConstantPool.CloseType.USER);
                                }
                                return true;
                            }
                            break;

                        default:
                            break;
                    }
                    return false;
                }
            });
        }
        
        boolean renderAdView(Ad adInfo) {
            return mInnerView.renderAdView(adInfo);
        }

        @Override
        protected void onAttachedToWindow() {
            // checkViewShowed reads this flag from its polling thread to detect a view that never
            // attached.
            mIsAttached = true;
            AdLogUtils.i(this.getClass().getSimpleName() + "onAttachedToWindow");
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            AdLogUtils.i("AbsAdNormal.this.hashCode    :    " + AbsAdNormal.super.hashCode());
            // Closes with VIEW_DETACH and drops the view, so the next getAdView builds a new,
            // unattached one.
            sRequestAdIds.remove(AbsAdNormal.super.hashCode());
            mIsAttached = false;
            closeAdView(ConstantPool.CloseType.VIEW_DETACH);
            ((AdController)mAdController).removeDisplayAdRunnable();
            mAdView = null;
        }

        /**
         * Runs through the task posted by the outer showAdView. It refuses while the view is
         * dismissed or not ready. On success it starts the display animation and calls
         * onAdViewShow. Any exception gives false, which checkViewShowed turns into AD_SHOW_FAILE.
         */
        boolean showAdView() {
            try {
                if (mIsAdViewDismissed || !mIsAdReady) {
                    return false;
                }
                if (mInnerView.showView()) {
                    startAnimation(DrawableUtils.getDisplayAnim());
                    AdLogUtils.i(this.getClass().getSimpleName() + "VISIBLE");
                    onAdViewShow();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        
        /**
         * Called from the polling thread, hence postInvalidate. When the button has been hidden
         * through setCloseBtnVisible(false), mCanClose stays false and a tap can never close the
         * ad.
         */
        private void showCloseBtn() {
            if (mIsCloseBtnVisible) {
                mCanClose = true;
                mInnerView.getView().postInvalidate();
            }
        }
        
        public void onClick(View v) {
            // Fast repeated clicks are dropped; otherwise the listener and the controller both
            // receive the click.
            if (!UIUtils.isFastDoubleClick()) {
                if (mAdListener != null) {
                    mAdListener.onClickAd(mAdInfo.mInteractionType);
                }
                mAdController.clickAd(mAdInfo,mClickChangeListener);
                // A click closes the ad with CLICKED only in monkey test mode or after
                // setCloseWhenAdClicked(true).
                if (Config.isMonkeyTest() || mAdCanCloseAble) {
                    closeAdView(ConstantPool.CloseType.CLICKED);
                }
            }
        }

        /**
         * Scales a size meant for a 640-wide screen to the current width. For example, a width of
         * 1080 and a size of 16 give (1080 / 640) * 16 = 27.
         */
        protected int getSmartSize(int size) {
            return (int) ((mScreenSizes[0] / 640d) * size);
        }

        /**
         * Read at every draw, so hiding the button later also removes the tappable close area.
         */
        public void setCloseBtnVisible(boolean visible) {
            mIsCloseBtnVisible = visible;
        }

        void setCloseWhenAdClicked(boolean closeAble) {
            mAdCanCloseAble = closeAble;
        }
    }

}
