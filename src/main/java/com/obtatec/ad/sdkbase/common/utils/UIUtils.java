/*
 * Static helpers that share one Context and one main-looper Handler, both set by init. Until init
 * runs those are null, so most helpers throw NullPointerException, while the package and
 * screen-size lookups catch it and return null or {0, 0}. Around this sit UI-thread posting,
 * screen and density queries, installed-version checks, dialog and foreground checks, and one
 * preference file of user flags and download entries.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;

import java.util.List;

public class UIUtils {
	private static Context sContext;
	private static Handler sUiHandler;
	/**
	 * One file holds the user flags and the download entries, whose keys are URLs and id numbers
	 * as text.
	 */
	private static final String SP_KEY_NAME = "gionee_ad_info";
	/**
	 * getIsNewUser falls back to NEW_USER, so a device with no stored flag counts as a new user.
	 */
	public static final int NEW_USER = 1;
	public static final int OLD_USER = 0;

	public static Context getContext() {
		return sContext;
	}

	public synchronized static void init(Context cx) {
		sContext = getApplicationContext(cx);
		if(sContext == null){
			sContext = cx;
		}
		if (sUiHandler == null) {
			// Built on the main looper, so posted work runs on the UI thread whatever thread
			// called init.
			sUiHandler = new Handler(getContext().getMainLooper());
		}
	}

	public static SharedPreferences getSp() {
		return getContext().getSharedPreferences(SP_KEY_NAME,
				Context.MODE_PRIVATE);
	}

	public synchronized static Handler getUiHandler() {
		return sUiHandler;
	}

	/**
	 * On the main thread the runnable has finished when this returns; from any other thread it is
	 * only queued.
	 */
	public static void runInMainThread(Runnable runnable) {
		if (isRunInMainThread()) {
			runnable.run();
		} else {
			post(runnable);
		}
	}

	public static void post(Runnable runnable) {
		getUiHandler().post(runnable);
	}

	public static void postDelayed(Runnable runnable, long delay) {
		getUiHandler().postDelayed(runnable, delay);
	}

	public static void removeCallbacks(Runnable runnable) {
		getUiHandler().removeCallbacks(runnable);
	}

	public static View inflate(int resId) {
		return LayoutInflater.from(getContext()).inflate(resId, null);
	}

	public static boolean isRunInMainThread() {
		return (Looper.myLooper() == Looper.getMainLooper());
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	public static String getAppVer() {
		PackageInfo packageInfo = getAppVersionInfo();
		return null == packageInfo ? "" : packageInfo.versionName;
	}

	public static PackageInfo getAppVersionInfo() {
		PackageInfo pi = null;
		try {
			PackageManager pm = getContext().getPackageManager();
			pi = pm.getPackageInfo(getContext().getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pi;
	}

	public static PackageInfo getAppVersionInfo(String packageName) {
		PackageInfo pi = null;
		try {
			PackageManager pm = getContext().getPackageManager();
			pi = pm.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pi;
	}

	/**
	 * Callable from any thread; the toast is built and shown on the main thread through
	 * runInMainThread.
	 */
	public static void showToastSafe(final String text) {
		runInMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * With macthScreen true the pair is swapped whenever isPortrait is false, so a landscape 1920
	 * x 1080 display gives {1080, 1920}, the portrait shape. Any failure gives {0, 0}.
	 */
	public static int[] getScreenSize(Context cx, boolean macthScreen) {
		try {
			if (cx == null) {
				cx = getContext();
			}
			WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (!macthScreen) {
				return new int[] { display.getWidth(), display.getHeight() };
			} else {
				if (isPortrait()) {
					return new int[] { display.getWidth(), display.getHeight() };
				} else {
					return new int[] { display.getHeight(), display.getWidth() };
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new int[] { 0, 0 };
	}

	public static int[] getScreenSize(boolean macthScreen) {
		return getScreenSize(null, macthScreen);
	}

	public static boolean isPortrait() {
		Configuration configuration = getContext().getResources().getConfiguration(); // 获取设置的配置信息
		int ori = configuration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}

	/**
	 * One timestamp for the whole process, so clicks on two different views within the window also
	 * count as a double click.
	 */
	private static long lastClickTime;

	/**
	 * A click under 500 ms after the last accepted one returns true and leaves lastClickTime as
	 * is: clicks at t, t+300 and t+600 ms give false, true, false. A gap of zero or less counts as
	 * a new click.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	public static void removeSelf(View adView) {
		if (adView != null) {
			ViewParent parent = adView.getParent();
			if (parent != null && (parent instanceof ViewGroup)) {
				((ViewGroup) parent).removeView(adView);
			}
		}
	}

	public static Animation loadAnimation(int resId) {
		return AnimationUtils.loadAnimation(getContext(), resId);
	}

	/**
	 * Returns the scale factor, 1.0 at 160 dpi; getDeviceDPI returns the dots-per-inch value
	 * itself.
	 */
	public static float getDPI() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		return metric.density;
	}

	/**
	 * Missing keys give defaults: NEW_USER here, 0 for the no-ad days and the first request time.
	 */
	public static int getIsNewUser() {
		return getSp().getInt(ConstantPool.IS_NEW_USER, NEW_USER);
	}

	public static int getNoAdDays() {
		return getSp().getInt(ConstantPool.NO_AD_DAY_DAYS, 0);
	}

	public static long getFirstRequestAdTime() {
		return getSp().getLong(ConstantPool.FIRST_REQUEST_AD_TIME, 0);
	}

	/**
	 * The URL is the key for its id and the id's decimal text is the key for its URL; a missing
	 * URL gives 0.
	 */
	public static long getDownloadId(String url) {
		return getSp().getLong(url, 0);
	}

	public static String getDownloadUrl(long id) {
		return getSp().getString(id + "", "");
	}

	/**
	 * Example: url U with id 42 stores U -> 42 and "42" -> U; commit writes before returning.
	 */
	public static void putDownloadIdAndUrl(String url, long id) {
		SharedPreferences.Editor edit = getSp().edit();
		edit.putLong(url, id);
		edit.putString(id + "", url);
		edit.commit();
	}

	public static void removeDownloadItem(long id, String url) {
		SharedPreferences.Editor edit = getSp().edit();
		edit.remove(id + "");
		edit.remove(url + "");
		edit.commit();
	}

	@SuppressLint("NewApi")
	public static double getDeviceDPI() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		return metric.densityDpi;
	}

	/**
	 * 10 dip at density 2.75 is 27.5, plus 0.5 is 28.0, cast to 28; the + 0.5 rounds positive
	 * values to nearest, while the cast truncates toward zero.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	public static String getSDKbaseVer() {
		return "1.7.8";
	}

	/**
	 * Example: "com.obtatec.ad.sdkbase.common.utils.UIUtils" gives "com.obtatec.ad". The class name
	 * must contain ".sdkbase", or substring throws.
	 */
	public static String getSdkPk() {
		String allName = UIUtils.class.getName();
		return allName.substring(0, allName.indexOf(".sdkbase"));
	}

	public static Context getApplicationContext(Context cx) {
		Context context = cx.getApplicationContext();
		if(context != null){
			return context;
		}
		return cx;
	}

	/**
	 * Null or empty returns false before matching; otherwise the whole string must match
	 * Patterns.WEB_URL.
	 */
	public static boolean isWebUrl(String webUrl) {
		return TextUtils.isEmpty(webUrl) ? false : Patterns.WEB_URL.matcher(webUrl).matches();
	}

	/**
	 * Not installed gives false. Otherwise the version code must lie in one of three ranges, lower
	 * bound included and upper excluded, the last open-ended: 1020002850 is true, 1020002905
	 * false.
	 */
	public static boolean isGameHallAddedDownloadTracker() {
		PackageInfo info = getAppVersionInfo("gn.com.android.gamehall");
		if (null == info)
			return false;

		return (1020002819 <= info.versionCode && info.versionCode < 1020002900)
				|| (1020002909 <= info.versionCode && info.versionCode < 1020003000)
				|| (1020003007 <= info.versionCode);
	}

	/**
	 * Compares the first two dot-separated parts as numbers: "9201.0" is true, "9200.2010" true,
	 * "9200.2009" false. Non-numeric parts count as 0; an empty name or one without a dot is
	 * false.
	 */
	public static boolean isAppStoreAddedDownloadTracker() {
		PackageInfo info = getAppVersionInfo(StringConstant.APP_STORE_PACKAGE_NAME);
		if (null == info)
			return false;

		String versionName = info.versionName;
		if (TextUtils.isEmpty(versionName)) {
			return false;
		}

		String[] versionNames = versionName.split("\\.");
		if (versionNames.length < 2) {
			return false;
		}

		int prefixVersion = string2Integer(versionNames[0]);
		if (prefixVersion > 9200) {
			return true;
		} else if (prefixVersion < 9200) {
			return false;
		}

		String suffixVersion = versionNames[1];
		if (!TextUtils.isEmpty(suffixVersion)) {
			return string2Integer(suffixVersion) >= 2010;
		} else {
			return false;
		}
	}

	private static int string2Integer(String verion) {
		try {
			return Integer.parseInt(verion);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isUseSystemDownloadManage() {
		PackageInfo info = UIUtils.getAppVersionInfo("com.android.providers.downloads.ui");
		if (null == info)
			return false;
		return false;
	}

	/**
	 * Returns null unless context is an Activity that is not finishing. Width is the display width
	 * minus margin dip: a 1080 px display at density 3 with margin 20 gives 1020 px. The dialog
	 * comes back already showing.
	 */
	public static AlertDialog createDialog(View dialogView, Context context, int gravity, int margin, int dialogHeight) {
		if (!(context instanceof Activity)) {
			return null;
		}
		if (((Activity) context).isFinishing()) {
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertDialog = builder.create();
		if (alertDialog == null) {
			return null;
		}
		// Showing first lets the dialog build its own layout, so the setContentView below replaces
		// it instead of being replaced when the dialog is first shown.
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
		Window window = alertDialog.getWindow();
		if (Config.SDK_NAME.equals(Config.A_SDK) && !(context instanceof Activity)) {
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		window.setGravity(gravity);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = window.getWindowManager().getDefaultDisplay().getWidth() - UIUtils.dip2px(context, margin);
		layoutParams.height = UIUtils.dip2px(context, dialogHeight);
		window.setAttributes(layoutParams);
		alertDialog.setContentView(dialogView, layoutParams);
		return alertDialog;
	}

	/**
	 * 判断程序是否在前台运行
	 */
	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}

		// The process name must equal the package name exactly, so a separately named process of
		// the app in the foreground does not count.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

}
