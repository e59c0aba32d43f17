/*
 * Wraps android.util.Log under one tag, with a gate on info and debug messages. initLoggable
 * computes sLoggable once, from the tag's log property and the host app's debuggable flag. Each i
 * or d call ORs that with BaseConfig.isDebug at the moment of the call, so enabling debug later
 * still takes effect.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.obtatec.ad.sdkbase.common.BaseConfig;
import com.obtatec.ad.sdkbase.core.SDKInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * SDK 日志，tag 为 SDKInfo.TAG。
 * i/d 只在可输出日志时写出：debug 模式(BaseConfig.isDebug())、宿主应用可调试，
 * 或 "adb shell setprop log.tag.<SDKInfo.TAG> DEBUG" 打开了该 tag。w/e 总是写出。
 */
public class AdLogUtils {
	/** 网络请求相关日志的前缀 */
	public static final String NET_TAG = "[net] ";
	/** 点击相关日志的前缀 */
	public static final String CLICK_TAG = "[click] ";
	/** 广播相关日志的前缀 */
	public static final String BROADCAST_TAG = "[broadcast] ";

	/**
	 * Volatile because initLoggable may run on one thread while logging happens on others; it
	 * stays false until initLoggable is called.
	 */
	private static volatile boolean sLoggable = false;

	/**
	 * AdManager.init 在 BaseConfig.init 之前调用，所以这里只看 tag 开关和宿主应用是否可调试；
	 * debug 标志在每次输出时再看。
	 */
	public static void initLoggable() {
		boolean loggable = false;
		try {
			loggable = Log.isLoggable(SDKInfo.TAG, Log.DEBUG);
		} catch (Exception e) {
			// tag 过长等情况下 isLoggable 会抛异常，按不可输出处理
		}
		Context context = UIUtils.getContext();
		// The debuggable flag is read only when the tag property did not already enable logging.
		if (!loggable && context != null) {
			ApplicationInfo info = context.getApplicationInfo();
			loggable = info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
		sLoggable = loggable;
	}

	private static boolean isLoggable() {
		return sLoggable || BaseConfig.isDebug();
	}

	public static void i(String msg) {
		if (isLoggable()) {
			// String.valueOf turns a null message into the text null before it reaches Log.
			Log.i(SDKInfo.TAG, String.valueOf(msg));
		}
	}

	public static void d(String msg) {
		if (isLoggable()) {
			Log.d(SDKInfo.TAG, String.valueOf(msg));
		}
	}

	public static void w(String msg) {
		Log.w(SDKInfo.TAG, String.valueOf(msg));
	}

	public static void w(Throwable tr) {
		Log.w(SDKInfo.TAG, tr);
	}

	public static void e(String msg) {
		Log.e(SDKInfo.TAG, String.valueOf(msg));
	}

	/**
	 * 异常的完整堆栈文本；e 为 null 时返回空串。
	 */
	public static String getThrowable(Exception e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// Flushed so everything printStackTrace wrote reaches the StringWriter.
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
