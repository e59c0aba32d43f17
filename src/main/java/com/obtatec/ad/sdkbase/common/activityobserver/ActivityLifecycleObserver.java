/*
 * Abstract base that keeps the observed activity's class name, the status listener and a window
 * state that subclasses update from lifecycle events. The state starts as ON_START and is public,
 * so callers can also set it, for example to NEED_RESTART_MAINACTIVITY.
 */
package com.obtatec.ad.sdkbase.common.activityobserver;

import android.app.Activity;

import com.obtatec.ad.sdkbase.common.listeners.ActivityStatusListener;

public abstract class ActivityLifecycleObserver{
	private static final String TAG = ActivityLifecycleObserver.class.getSimpleName();

	private String mCurrentActivityName;
	protected ActivityStatusListener mActivityStatusListener;
	public enum EWindowState {
		/**
		 * 页面启动
		 */
		ON_START, 
		/**
		 * 页面停滞
		 */
		ON_STOP, 
		/**
		 * 跳转至主界面
		 */
		START_MAINACTIVITY,
		/**
		 * 需要重启主界面
		 */
		NEED_RESTART_MAINACTIVITY;
	}

	public EWindowState mEWindowState = EWindowState.ON_START;

	protected ActivityLifecycleObserver(Activity activity,
			ActivityStatusListener listener) {
		mActivityStatusListener = listener;
		// Only the class name is kept here, not a reference to the activity.
		mCurrentActivityName = activity.getClass().getName();
	}

	public String getCurrentActivityName() {
		return mCurrentActivityName;
	}
}
