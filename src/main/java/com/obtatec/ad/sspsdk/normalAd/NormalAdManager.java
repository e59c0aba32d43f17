/*
 * Static entry points that create and start splash, insert and banner ads for an Activity. Each
 * method first calls chackAdinit, which throws while AdManager is not initialised. On a null
 * Activity or an empty slot id the methods differ. The splash methods report PARAMS_ERO, or log it
 * when there is no listener, and still schedule the target screen so that the app moves on. The
 * insert method only logs, and the banner method throws.
 */
package com.obtatec.ad.sspsdk.normalAd;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sspsdk.AdManager;
import com.obtatec.ad.sspsdk.listener.AdListener;

public final class NormalAdManager {
    public static final String TAG = "HjAdManager";

    /**
     * Uses an already built SplashAd, whose own target intent is the fallback when parameters are
     * bad.
     */
    public static void showSplashAd(final Activity activity, SplashAd splashAd, AdListener adListener) {
        chackAdinit();
        if ((activity == null) || (splashAd == null)) {
            if (adListener != null)
                adListener.onAdError("参数中有空参！", ConstantPool.EroType.PARAMS_ERO);
            else
                Log.w(TAG, "参数中有空参！");
            // A null Activity with a non-null ad still reaches loopActivity, which then does
            // nothing.
            if (splashAd != null) {
                loopActivity(activity, splashAd.getTargetIntent());
            }
            return;
        }

        splashAd.setHjAdListener(adListener);
        splashAd.loadAndshowAd();
    }

    /**
     * Builds the SplashAd itself from the target class and slot id, then loads and shows it in one
     * call.
     */
    public static void showSplashAd(final Activity activity, Class targetClass, String adslot_id, AdListener adListener) {
        chackAdinit();
        if ((activity == null) || (TextUtils.isEmpty(adslot_id))) {
            if (adListener != null)
                adListener.onAdError("参数中有空参！", ConstantPool.EroType.PARAMS_ERO);
            else
                Log.w(TAG, "参数中有空参！");
            // Intent(Context, Class) fails on a null context or class
            loopActivity(activity, activity != null && targetClass != null ? new Intent(activity, targetClass) : null);
            return;
        }

        SplashAd splashAd = new SplashAd(activity, targetClass, adslot_id);
        splashAd.setHjAdListener(adListener);
        splashAd.loadAndshowAd();
    }
    
    /**
     * Starts loopIntent 2000 ms later through UIUtils. It skips the jump when either argument is
     * null, or when the Activity is finishing by the time the task runs.
     */
    private static void loopActivity(final Activity activity,final Intent loopIntent) {
        if (activity != null && loopIntent != null) {
            UIUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.startActivity(loopIntent);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Bad parameters here produce only a warning log; the listener is never told.
     */
    public static void showInsertAdView(final Activity activity, String adslot_id, AdListener adListener) {
        chackAdinit();
        if ((activity == null) || (TextUtils.isEmpty(adslot_id))) {
            Log.w(TAG, "参数中有空参！");
            return;
        }
        
        // A new InsertAd with its own dialog is created on each call and shown as soon as it
        // loads.
        InsertAd insertAd = new InsertAd(activity, adslot_id);
        insertAd.setHjAdListener(adListener);
        insertAd.loadAndshowAd();
        
    }
    /**
     * 显示banner广告.
     * @param activity 
     * @param adslotId 广告位id
     * @param gravity banner的位置
     * @param adListener
     */
    public static void showBanner(Activity activity, String adslotId, int gravity, AdListener adListener) {
        chackAdinit();
        if ((activity == null) || (TextUtils.isEmpty(adslotId))) {
            // Unlike the splash and insert paths, banner parameter errors are thrown to the
            // caller.
            throw new RuntimeException("The parameters of activity or adslotId is null ! ");
        }
        BannerAd bannerAd = new BannerAd(activity, adslotId);
        if (adListener != null) {
            bannerAd.setHjAdListener(adListener);
        }
        // No load or show call is made here. The banner's view is added as an extra content view,
        // sized to its content and placed by the given gravity.
        AbsAdNormal.AbsAdView bannerAdView = bannerAd.getAdView();
        FrameLayout.LayoutParams paramsAdView = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsAdView.gravity = gravity;
        activity.addContentView(bannerAdView, paramsAdView);
    }
    
    /**
     * Guards every public entry point, so calling any of them before AdManager.init() throws a
     * RuntimeException.
     */
    static void chackAdinit() {
        if (!AdManager.isAdInit()) {
            throw new RuntimeException("AdManager.init() not call");
        }
    }
    
    
}
