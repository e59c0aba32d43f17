/*
 * Static entry point that sets up the SDK once and then forwards ad display and native ad requests
 * to other classes. init hands the context to UIUtils and the app id to BaseConfig, starts logging
 * and user agent setup, and registers download broadcast receivers. For an Application context it
 * also registers activity lifecycle tracking. Every show and request method first calls isAdInit
 * and does nothing when the context or Config.sAppId is not set, so init must run before them.
 */
package com.obtatec.ad.sspsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.BaseConfig;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.ExceptionHandler;
import com.obtatec.ad.sdkbase.common.utils.SystemUtils;
import com.obtatec.ad.sdkbase.common.utils.TopActivityHelper;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver;
import com.obtatec.ad.sdkbase.core.gamehallcustomized.DownLoadAdReceiver;
import com.obtatec.ad.sspsdk.listener.AdListener;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;
import com.obtatec.ad.sspsdk.normalAd.NormalAdManager;
import com.obtatec.ad.sspsdk.normalAd.SplashAd;

/**
 * 主要功能：广告初始化 1、调用 init 函数进行初始化 2、调用 isDebug 函数查看当前是否开启 debug 状态
 */
public final class AdManager {
	/**
	 * Set by init to the debug flag it was given.
	 */
	private static Boolean sIsDebug = null;
	private static Boolean sIsMonkeyTest = null;

	private AdManager() {

	}

	/**
	 * 使用上下文和用户appID对广告进行初始化。
	 * 
	 * @param context
	 *            应用上下文对象。
	 * @param appid
	 *            用户应用的id。
	 * @return 返回初始化的结果，true初始化成功，false初始化失败。
	 */
	public static boolean init(Context context, String appid) {
		return init(context, appid, false);
	}

	public static boolean init(Context context, String appid, boolean isDebug) {
		// A repeat call after a successful init returns false without redoing any setup, so false
		// does not always mean the SDK is unusable.
		if (UIUtils.getContext() != null &&
				!TextUtils.isEmpty(BaseConfig.sAppId)) {
			return false;
		}

        // The exception handler is installed only if not installed yet, and before the argument
        // check, so it is in place even when init then fails.
        if (!ExceptionHandler.isInit()) {
            ExceptionHandler.initExceptionHandler();
        }
		// A null context or an empty app id returns false, with only the exception handler set up.
		if (context != null && !TextUtils.isEmpty(appid)) {
			UIUtils.init(context);
			AdLogUtils.initLoggable();
			sIsDebug = isDebug;
			BaseConfig.init(appid, isDebug);
			loadConfig();
			SystemUtils.initUsetAgent();
			
			//注册下载相关广播
            DownloadReceiver.registerReceiver(context);
            DownLoadAdReceiver.registerReceiver(context);
            
            //注册Activity生命周期监听
            if (context instanceof Application) {
                TopActivityHelper.getInstance(context).registerActivityLife();
            }
			
			return true;
		} else {
			return false;
		}
	}

	private static void loadConfig() {
		// Class.forName initializes Config, running its static initializers on this background
		// thread rather than on the caller's thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("com.obtatec.ad.sdkbase.common.Config");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 显示开屏广告。
	 * 
	 * @param activity
	 *            使用开屏广告的activity对象
	 * @param splashAd
	 *            开屏广告对象
	 */
	public static void showSplashAd(Activity activity, SplashAd splashAd) {
		// When the SDK is not initialized, the call is dropped apart from the log line written by
		// isAdInit.
		if (isAdInit()) {
			NormalAdManager.showSplashAd(activity, splashAd, null);
		}
	}

	/**
	 * 显示开屏广告。
	 * 
	 * @param activity
	 *            使用开屏广告的activity对象
	 * @param splashAd
	 *            开屏广告对象
	 * @param listener
	 *            广告回调对象
	 */
	public static void showSplashAd(Activity activity, SplashAd splashAd,
	        AdListener listener) {
		if (isAdInit()) {
			NormalAdManager.showSplashAd(activity, splashAd, listener);
		}
	}

	/**
	 * 显示开屏广告。
	 * 
	 * @param activity
	 *            使用开屏广告的activity对象
	 * @param targetClass
	 *            需要跳转的下个界面的类
	 * @param adsolt_id
	 *            用户应用上特定广告位的id。
	 */
	public static void showSplashAd(Activity activity, Class targetClass,
	        String adsolt_id) {
		showSplashAd(activity, targetClass, adsolt_id, null);
	}

	public static void showSplashAd(Activity activity, Class targetClass,
	        String adsolt_id, AdListener listener) {
		if (isAdInit()) {
			NormalAdManager.showSplashAd(activity, targetClass, adsolt_id, listener);
		}
	}

	/**
	 * 显示插屏广告。
	 * 
	 * @param activity
	 *            展示广告的activity对象
	 * @param adsolt_id
	 *            用户应用上特定广告位的id。
	 */
	public static void showInsertAdView(Activity activity, String adsolt_id) {
		showInsertAdView(activity, adsolt_id, null);
	}

	public static void showInsertAdView(Activity activity, String adsolt_id,
	        AdListener listener) {
		if (isAdInit()) {
			NormalAdManager.showInsertAdView(activity, adsolt_id, listener);
		}
	}

	/**
	 * 在activity放置特定位置展示广告条。
	 * 
	 * @param activity
	 *            展示广告的activity对象
	 * @param adsolt_id
	 *            用户应用上特定广告位的id。
	 * @param gravity
	 *            广告条展示位置，详情可参考android.view.Gravity。
	 */
	public static void showBanner(Activity activity, String adsolt_id,
	        int gravity) {
		showBanner(activity, adsolt_id, gravity, null);
	}

	public static void showBanner(Activity activity, String adsolt_id,
	        int gravity, AdListener listener) {
		if (isAdInit()) {
			NormalAdManager.showBanner(activity, adsolt_id, gravity, listener);
		}
	}

	public static void reqNativeAd(NativeAd nativeAd,
	        NativeAdListener listener) {
		if (isAdInit()) {
			// A null native ad is ignored, and the listener gets no callback.
			if (nativeAd != null) {
				nativeAd.requestAd(listener);
			}
		}
	}

	public static boolean isAdInit() {
		// This checks Config.sAppId, while the guard in init checks BaseConfig.sAppId.
		if (UIUtils.getContext() != null &&
				!TextUtils.isEmpty(Config.sAppId)) {
			// Each positive check also fetches the download manager instance, using the context
			// held by UIUtils.
			DownLoadManager.getInstance(UIUtils.getContext());
			return true;
		} else {
			AdLogUtils.i("未初始化！UIUtils.getContext()==" + UIUtils.getContext());
			return false;
		}
	}
	
	/**
     * 获取调试开关的状态
     * @param context 未使用
     * @return true：调试打开，false：调试关闭。
     */
    public static boolean isDebug(Context context) {
        // Reads Config, not the sIsDebug field set by init.
        return Config.isDebug();
    }
    
    /**
     * 获取Monkey测试开关的状态
     * @param context 未使用
     * @return true：Monkey测试打开，false：Monkey测试关闭。
     */
    public static boolean isMonkeyTest(Context context){
        return Config.isMonkeyTest();
    }
    
    /**
     * 调试模式下主动触发空指针崩溃，用于测试
     */
    public static void crashTest() {
        // Outside debug and joint-debug modes the call does nothing.
        if (Config.isDebug() || Config.isJointDebug()) {
            String crashtest = null;
            crashtest.toString();
        }
    }

}
