/*
 * Tracks one activity's foreground state with an application-wide lifecycle callback that ignores
 * events for any other activity. A start sets mEWindowState to ON_START and a stop sets it to
 * ON_STOP. If the state was set to NEED_RESTART_MAINACTIVITY before a start, the start calls the
 * listener's onRestart instead and leaves the state unchanged. The callback unregisters itself
 * when that activity is destroyed.
 */
package com.obtatec.ad.sdkbase.common.activityobserver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obtatec.ad.sdkbase.common.listeners.ActivityStatusListener;

/**
 * 基于Application.ActivityLifecycleCallbacks的界面状态改变监听封装类
 * <p/>
 * onActivityStarted表示当前activity改变到前台，onActivityStopped表示当前activity改变到后台
 */
public class ActivityLifecycleObserverApiNew extends ActivityLifecycleObserver {
    private Activity mActivity;
    private Application mApplication;

    @SuppressLint("NewApi")
    public ActivityLifecycleObserverApiNew(Activity activity, ActivityStatusListener listener) {
        super(activity, listener);
        mActivity = activity;
        mApplication = activity.getApplication();

        mEWindowState = EWindowState.ON_START;

        try {
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registration is on the Application, so lifecycle events of every activity arrive here,
        // and each callback compares against mActivity with equals.
        mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    @SuppressLint("NewApi")
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (mActivity.equals(activity)) {
                // The state is not reset after onRestart, so every later start of this activity
                // calls onRestart again until something else changes mEWindowState.
                if (mEWindowState == EWindowState.NEED_RESTART_MAINACTIVITY) {
                    // 只有重启的时候需要判断WindowState状态，其它情况都置为ON_START
                    mActivityStatusListener.onRestart();
                } else {
                    mEWindowState = EWindowState.ON_START;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (mActivity.equals(activity)) {
                // A stop overwrites NEED_RESTART_MAINACTIVITY too, so a restart request set before
                // the stop is lost.
                mEWindowState = EWindowState.ON_STOP;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only the destruction of mActivity ends the callbacks of this observer.
            if (mActivity.equals(activity)) {
                try {
                    // The Application holds this callback, and the callback holds mActivity, so
                    // unregistering lets both be released after destruction.
                    mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }
    };
}
