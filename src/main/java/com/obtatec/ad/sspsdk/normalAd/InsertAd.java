/*
 * Shows an interstitial ad inside an AlertDialog that the constructor builds for the given
 * Activity. Loading and readiness come from AbsAdNormal. showAd asks the InsertAdView to show
 * itself, and onAdViewShow then puts that view into the dialog, centred, at the size the view
 * computes. Any dismissal of the dialog calls closeAdView with the USER close type. onAdClose
 * dismisses a dialog that is still showing and then detaches the view.
 */
package com.obtatec.ad.sspsdk.normalAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.core.SDKInfo;
import com.obtatec.ad.sspsdk.listener.InsertAdListener;

public class InsertAd extends AbsAdNormal {

    private AlertDialog mAdDialog;
    private Activity mActivity;
    
    public InsertAd(Activity ac, String adslotId) {
        super(ac, adslotId);
        mAdType = ConstantPool.AdType.INSERT;
        mActivity = ac;
        mAdDialog = new AlertDialog.Builder(mActivity).create();
        // The dialog cannot be cancelled while it is still empty; onAdViewShow turns cancelling on
        // only after the ad view is set as its content.
        mAdDialog.setCancelable(false);
        mAdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                AdLogUtils.i("InsertAd adDialog onDismiss ");
                // This fires for every dismissal, including the one onAdClose starts, so each
                // close reported from here carries the USER type.
                closeAdView(ConstantPool.CloseType.USER);
            }
        });
    }

    @Override
    protected AbsAdView creatAdView(Context context) {
        return new InsertAdView(context);
    }

    @Override
    protected void onAdViewShow() {
        // The dialog is shown only while the Activity is alive, but super.onAdViewShow runs either
        // way.
        if (mActivity != null && !mActivity.isFinishing()) {
            mAdDialog.show();
            // The size comes from InsertAdView.getViewSize; on a 1080 px wide screen this gives
            // 972 by 729.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getAdView().getViewSize()[0], getAdView().getViewSize()[1]);
            layoutParams.gravity = Gravity.CENTER;
            mAdDialog.setContentView(getAdView(), layoutParams);
            // Once the content is in place, the back key may cancel the dialog, which leads to the
            // dismiss listener.
            mAdDialog.setCancelable(true);
        }
        super.onAdViewShow();
    }
    
    @Override
    protected void onAdClose(int closeType) {
        // Any exception from dismissing or detaching is caught and dropped.
        try {
            if (mAdDialog != null && mAdDialog.isShowing()) {
                AdLogUtils.i("InsertAd  onAdClose  adDialog.dismiss()");
                mAdDialog.dismiss();
            }
            AdLogUtils.i("InsertAd  onAdClose  removeSelf");
            removeAdViewFromParent();
        } catch (Exception e) {
        }
    }
    
    public void setInsertAdListener(InsertAdListener adListener){
        mAdListener = adListener;
    }
    
    public void showAd() {
        // Proceeds only when the calling thread's id is 1; any other thread gets only an error log
        // and no callback.
        if (Thread.currentThread().getId() == 1) {
            if (mIsAdReady) {
                mIsAdViewDismissed = false;
                // mIsAdShowing keeps whatever showAdView returns, and checkViewShowed is handed to
                // MultipleExecutor afterwards.
                mIsAdShowing = getAdView().showAdView();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        checkViewShowed();
                    }
                };
                MultipleExecutor.executeTask(runnable);
                // A loaded ad shows once. Until loadAd runs again, showAd reports AD_SHOW_FAILE.
                mIsAdReady = false;
            } else {
                // With no listener set, a call made before the ad is ready reports nothing.
                if (mAdListener != null) {
                    mAdListener.onAdError("请先调用InsertAd.loadAd()", ConstantPool.EroType.AD_SHOW_FAILE);
                    return;
                }
            }
        } else {
            Log.e(SDKInfo.TAG, "PLZ call InsertAd.showAd() in UIthread");
        }
    }
    
    public void clearAd(){
        // Acts only on a ready ad and removes this object's hash code from the shared
        // sRequestAdIds set.
        if (isAdReady()) {
            removeAdViewFromParent();
            AbsAd.sRequestAdIds.remove(super.hashCode());
        }
    }
    
    @Override
    public void loadAd(){
        super.loadAd();
    }
    
    final class InsertAdView extends AbsAdView {

        private static final double SCAL_WIDTH = 0.9;
        private static final double SCAL_HEIGHT = 0.75;
        
        public InsertAdView(Context context) {
            super(context);
        }

        @Override
        public int[] getViewSize() {
            // Width is 90% of screen width and height is 75% of that width, so 720 px gives 648 by
            // 486.
            int width = (int) (mScreenSizes[0] * SCAL_WIDTH);
            int height = (int) (width * SCAL_HEIGHT);
            return new int[] {
                width, height
            };
        }

        @Override
        protected void drawView(Canvas canvas) {
            // Small spacing and text sizes go through getSmartSize, so they scale with the screen.
            drawtext(canvas, getSmartSize(18), AbsAdNormal.AD_TEXT, getSmartSize(8), getSmartSize(8), getSmartSize(8), getSmartSize(8), Gravity.LEFT | Gravity.TOP);
            drawCloseView(canvas, getSmartSize(36), null, getSmartSize(12), getSmartSize(12), getSmartSize(12), getSmartSize(12));
            drawLogo(canvas, 1.3f, 0);
        }
        
    }
}
