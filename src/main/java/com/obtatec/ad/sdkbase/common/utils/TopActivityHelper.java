/*
 * Tracks the activity most recently started in the app through a weak reference, for code that has
 * no Activity of its own. getInstance creates one shared instance holding the application context.
 * registerActivityLife must then be called to install the lifecycle callback, and getTopActivity
 * returns null until an activity starts after that.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

public class TopActivityHelper {
	/**
	 * volatile lets the double-checked null test in getInstance see a fully built instance.
	 */
	private volatile static TopActivityHelper sInstance = null;
	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
	private WeakReference<Activity> mActivityReference;
	private Context mContext;

	private TopActivityHelper(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Only the first call's context is used.
	 */
	public static TopActivityHelper getInstance(Context context) {
		if (sInstance == null) {
			syncInit(context);
		}
		return sInstance;
	}

	private synchronized static void syncInit(Context context) {
		if (sInstance == null) {
			sInstance = new TopActivityHelper(context);
		}
	}

	public void registerActivityLife() {
		mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Only starts update this, so a stopped activity stays returned until another
				// starts or it is collected.
				mActivityReference = new WeakReference<Activity>(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
		};
		((Application) mContext.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
	}

	public Activity getTopActivity() {
		if (null != mActivityReference) {
			return mActivityReference.get();
		}
		return null;
	}
}
