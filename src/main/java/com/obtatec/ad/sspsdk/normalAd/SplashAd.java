/*
 * Full-screen splash ad that covers an Activity's content and then moves on to a target Activity.
 * The constructor builds the target intent, registers a home-key receiver and, on API 14+, a
 * lifecycle observer. It then posts the close task so the splash can end even if no ad appears.
 * onAdViewShow adds the view to the content frame and replaces that timer with a one-second
 * countdown or a single timed close, and ad clicks pause or reschedule these timers. onAdClose
 * either detaches the view or starts the target and finishes this Activity; after a home-key press
 * while stopped it defers to onRestart. mIsAdClosed stops onAdViewShow and onAdClose from acting
 * again afterwards.
 */
package com.obtatec.ad.sspsdk.normalAd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.activityobserver.ActivityLifecycleObserver;
import com.obtatec.ad.sdkbase.common.activityobserver.ActivityLifecycleObserverApiNew;
import com.obtatec.ad.sdkbase.common.listeners.ActivityStatusListener;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.adproxy.AdController;
import com.obtatec.ad.sdkbase.core.reporterro.EroMsg;

@SuppressLint("NewApi")
public class SplashAd extends AbsAdNormal implements ClickAdStateChangListener,ActivityStatusListener{
    /**
     * When false, onAdClose only unregisters the receiver; it neither removes the view nor jumps
     * to the target.
     */
    private boolean mIsJumpTargetWhenFail = true;
    private boolean mIsShowCountDown;
    private long mAutoCloseTime = DEFAULT_AUTO_CLOSE_TIME;
    /**
     * Both the startup timer value and the upper limit enforced by setAutoCloseTime.
     */
    private static final int DEFAULT_AUTO_CLOSE_TIME = 3000;
    /**
     * Set once the view has been removed or the target started; after that onAdViewShow adds no
     * view or timers and onAdClose does no further work.
     */
    private boolean mIsAdClosed;
    /**
     * One shared instance: setCloseType changes its field, so the type set last is the one a
     * pending run uses.
     */
    private AdCloseTask mCloseAdTask = new AdCloseTask();
    private DownCountTask mDownCountTask = new DownCountTask();
    private int mEnterAnimation = android.R.anim.fade_in;
    private int mExitAnimation = android.R.anim.fade_out;
    /**
     * Stays 0 in full-screen windows or when the system dimension is missing; otherwise it pushes
     * the drawn labels below the status bar.
     */
    private int mStatusBarHeight = 0;
    private long mRequestStartTime;
    
    
    private ActivityLifecycleObserver mActivityLifecycleObserver;
    private HomeWatcherReceiver  mHomeKeyReceiver =  new HomeWatcherReceiver();
    
    public SplashAd(Activity ac, Class targetClass, String adslotId) {
        super(ac, adslotId);
        mAdType = ConstantPool.AdType.SPLASH;
        // With no target class there is no intent, so onAdClose only removes the view.
        if (targetClass != null) {
            setTargetIntent(new Intent(mContext, targetClass));
        }

        // Registers this object for click state changes, which arrive in onClickAdStateChang.
        mClickChangeListener = this;
        initStatusBarHeight(ac);

        if (isOverIceCreamSandwich()) {
            mActivityLifecycleObserver = new ActivityLifecycleObserverApiNew(ac,this);
           
        }
        registerHomeKeyReceiver(ac);
        mRequestStartTime = System.currentTimeMillis();
        // The auto-close timer starts here with the default 3000 ms; setAutoCloseTime posts it
        // again with its own time.
        UIUtils.postDelayed(mCloseAdTask, mAutoCloseTime);
    }

    private boolean isOverIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    private void initStatusBarHeight(Activity ac) {
        WindowManager.LayoutParams windowAttributes = ((Activity) mContext).getWindow().getAttributes();
        // 非全屏时计算状态栏高度
        if ((windowAttributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            int resourceId = ac.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                mStatusBarHeight = ac.getResources().getDimensionPixelSize(resourceId);
            }
        }
    }

    /**
     * 广告未展示异常跳转，设为 true 时，广告未展示异常时，强制跳转到目标activity；跳转后该设置无效 设为 false
     * 时，无论如何都不跳转，将由开发者自己调用回调函数去处理广告未展示情况 默认为true,即展示失败时会跳转到目标界面
     * 
     * @param value
     *            true 则跳转 false 不跳转
     */
    public void setIsJumpTargetWhenFail(boolean value) {
        mIsJumpTargetWhenFail = value;
    }

    /**
     * 设置广告自动消失时间，最大为3000ms，默认为此值（最大值）
     * @param autoCloseTime 0--3000ms
     */
    public void setAutoCloseTime(long autoCloseTime) {
        // Clamps to the 0 to 3000 range, so 5000 becomes 3000 and -10 becomes 0. It then cancels
        // the pending close and posts it again with the new delay.
        if(autoCloseTime < 0 ){
            autoCloseTime = 0;
        }
        if (autoCloseTime > DEFAULT_AUTO_CLOSE_TIME) {
            autoCloseTime = DEFAULT_AUTO_CLOSE_TIME;
        }
        mAutoCloseTime = autoCloseTime;
        UIUtils.removeCallbacks(mCloseAdTask);
        UIUtils.postDelayed(mCloseAdTask, mAutoCloseTime);
    }

    /**
     * 设置是否需要倒计时，默认不显示
     * @param isShowcCountDown true 为展示， false 为不展示
     */
    public void showCountDown(boolean isShowcCountDown) {
        mIsShowCountDown = isShowcCountDown;
    }

    /**
     * Resource ids passed to overridePendingTransition when the splash finishes; the defaults
     * fade.
     */
    public void setCATransition(int enterAnim, int exitAnim) {
        mEnterAnimation = enterAnim;
        mExitAnimation = exitAnim;
    }
    
    @Override
    public void onStart(){
        AdLogUtils.i("gionee_adsplash onStart:"+EroMsg.formatDate(System.currentTimeMillis()));
    }

    @Override
    public void onAdError(String error, int code,boolean isSyncRequest) {
        // Cancels the pending close first, so the startup timer cannot fire after an error has
        // been handled.
        UIUtils.removeCallbacks(mCloseAdTask);
        super.onAdError(error, code,isSyncRequest);
    }

    @Override
    protected void onAdViewShow() {
         if (!mIsAdClosed) {
             SplashAdView adView = getAdView();
             // The view is added only once and only when the context is an Activity; it fills
             // android.R.id.content.
             if (adView.getParent() == null && mContext instanceof Activity) {
                 ViewGroup contenView = (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
                 contenView.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
             }
             // Replaces whichever close timer was pending with the one chosen below.
             UIUtils.removeCallbacks(mCloseAdTask);
             if (mIsShowCountDown) {
                 // The countdown starts after 1500 ms and then ticks once a second in
                 // DownCountTask.
                 UIUtils.postDelayed(mDownCountTask, 1500);
             } else {
                 // A single close after mShowAdTimes seconds, for example 5 gives 5000 ms.
                 UIUtils.postDelayed(mCloseAdTask.setCloseType(ConstantPool.CloseType.AUTO),mShowAdTimes * 1000);
             }
         }
        
        super.onAdViewShow();
    }

    private class AdCloseTask implements Runnable {

        private int closeType;

        public Runnable setCloseType(int closeType) {
            this.closeType = closeType;
            return this;
        }

        @Override
        public void run() {
            AdLogUtils.i("gionee_adsplash close:"+EroMsg.formatDate(System.currentTimeMillis()));
            // Calls the closeAdView of AbsAdNormal directly, then cancels any countdown tick still
            // queued.
            SplashAd.super.closeAdView(closeType);
            UIUtils.removeCallbacks(mDownCountTask);
        }
    }

    private class DownCountTask implements Runnable {

        /**
         * Captured when this SplashAd is constructed, and used to restore the count after an
         * automatic close.
         */
        long timeCache = mShowAdTimes;
        @Override
        public void run() {
            if (mIsAdViewDismissed) {
                return;
            }
            // With mShowAdTimes at 3, the ticks leave 2 and 1 and redraw each time; the next tick
            // reaches 0 and closes. If the ad was clicked nothing is posted again, so the
            // countdown just stops.
            mShowAdTimes--;
            if (mShowAdTimes <= 0) {
                if (!((AdController) mAdController).isHasClick()) {
                    mCloseAdTask.setCloseType(ConstantPool.CloseType.AUTO).run();
                    mShowAdTimes = timeCache;
                }
            } else  {
                // Invalidating redraws the close label with the new remaining count.
                getAdView().mInnerView.getView().invalidate();
                UIUtils.postDelayed(this, 1000);
            }
        }
    }

    @Override
    protected void onAdClose(int closeType) {
        // The receiver is unregistered on every close, whatever else happens.
        unregisterHomeKeyReceiver(mContext);
        if (mIsJumpTargetWhenFail && !mIsAdClosed) {
            if (mTargetIntent != null && mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                /*
                 * 1、如果是广告展示时间到了，去跳转到目标界面 
                 * 2、用户点击延迟关闭类型，则直接关闭
                 */
                if (closeType == ConstantPool.CloseType.VIEW_DETACH || TextUtils.equals(activity.getClass().getName(), mTargetIntent.getComponent().getClassName())) {
                    removeAdViewFromParent();
                    mIsAdClosed = true;
                    return;
                }
                
                // The API check runs first because the observer exists only on API 14+. When the
                // home key was pressed and the Activity is stopped, the jump is deferred by
                // marking the observer for onRestart.
                if (mHomeKeyReceiver.mIsPressHomeKey && isOverIceCreamSandwich()) {
                    if(mActivityLifecycleObserver.mEWindowState == ActivityLifecycleObserver.EWindowState.ON_STOP){
                        mActivityLifecycleObserver.mEWindowState = ActivityLifecycleObserver.EWindowState.NEED_RESTART_MAINACTIVITY;
                        return;
                    }
                }
                gotoTargetActivity(mContext);
                return;
            }
            // 如果跳转Intent为空，则直接关闭广告
            removeAdViewFromParent();
            mIsAdClosed = true;
        }
    }

    private void gotoTargetActivity(Context context) {
        try {
            if (mTargetIntent != null && context instanceof Activity) {
                AdLogUtils.i("gionee_adslpash finish and goto targitActivity time:"+EroMsg.formatDate(System.currentTimeMillis()));
                Activity activity = (Activity) context;
                activity.startActivity(mTargetIntent);
                activity.finish();
                // The transition is applied after startActivity and finish. The home flag is reset
                // so that a later close is not deferred again.
                activity.overridePendingTransition(mEnterAnimation, mExitAnimation);
                mIsAdClosed = true;
                mHomeKeyReceiver.mIsPressHomeKey = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected AbsAdView creatAdView(Context context) {
        return new SplashAdView(context);
    }

    @Override
    public SplashAdView getAdView() {
        return (SplashAdView) super.getAdView();
    }

    public final class SplashAdView extends AbsAdView {

        public SplashAdView(Context context) {
            super(context);
            // The view uses the full screen size, and getViewSize returns it unchanged.
            mScreenSizes = UIUtils.getScreenSize(false);
        }

        @Override
        public int[] getViewSize() {
            return new int[] {
                mScreenSizes[0], mScreenSizes[1]
            };
        }

        @Override
        protected void drawView(Canvas canvas) {

            // Top spacing adds the status bar height, so the label, close button and logo sit
            // below it.
            int topSpace  = getSmartSize(16)+ mStatusBarHeight;
            drawtext(canvas, getSmartSize(18), AbsAdNormal.AD_TEXT, getSmartSize(24), getSmartSize(24), topSpace, getSmartSize(24), Gravity.LEFT | Gravity.TOP);

            // The close button appears only once the remaining seconds drop to mShowAdCloseTimes
            // or below; with a countdown its label carries the number.
            if (mShowAdTimes <= mShowAdCloseTimes) {
                drawCloseView(canvas, getSmartSize(24), AbsAdNormal.CLOSE_TEXT + " " + (mIsShowCountDown ? mShowAdTimes : ""), getSmartSize(10), 
                        getSmartSize(28),topSpace, getSmartSize(10));
            }

            drawLogo(canvas, 1.5f, topSpace);
        }
    }

    @Override
    public void onClickAdStateChang(int clickAdState) {
        switch (clickAdState) {
        // Opening a web page or option dialog pauses both the close and countdown timers.
        case STATE_WEB_OPEN:
        case STATE_OPTION_DIALOG_OPEN:
            UIUtils.removeCallbacks(mCloseAdTask);
            UIUtils.removeCallbacks(mDownCountTask);
            break;
        case STATE_WEB_CLOASE:
        case STATE_OPTION_DIALOG_CANCLE:
        case STATE_OPTION_DIALOG_CONFIRM:
            /*
             * 处理点击后，跳转失败的问题
             */
            UIUtils.removeCallbacks(mCloseAdTask);
            // These states close the ad 500 ms later with CloseType.AUTO, even when a click did not leave
            // the screen.
            UIUtils.postDelayed(mCloseAdTask.setCloseType(ConstantPool.CloseType.AUTO), 500);
            break;
        }
        
    }
    
    @Override
    public void onRestart() {
        // Jumps to the target first, then cancels any timers that would close the ad again.
        gotoTargetActivity(mContext);
        UIUtils.removeCallbacks(mCloseAdTask);
        UIUtils.removeCallbacks(mDownCountTask);
    }

    private void registerHomeKeyReceiver(Context context) {
        try {
            // Unregistering first means repeated construction does not register the receiver
            // twice; the exception when it is not registered is caught and printed.
            context.unregisterReceiver(mHomeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The home key is detected from this broadcast's reason extra.
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }
    
    private void unregisterHomeKeyReceiver(Context context) {
        try {
            if (null != mHomeKeyReceiver) {
                context.unregisterReceiver(mHomeKeyReceiver);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private long getDelayTime(){
        // Returns 200 ms when less than 50 ms have passed since construction, otherwise 0.
        long castTime = System.currentTimeMillis() - mRequestStartTime;
        if(castTime < 50){
            return 200;
        }else{
            return 0;
        }
    }
    
    private class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        
        /**
         * Set by a home-key broadcast and cleared only in gotoTargetActivity.
         */
        public boolean mIsPressHomeKey = false;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    mIsPressHomeKey = true;
                }
            }
        }
    }

}
