/*
 * Process-wide static settings. init stores the app id and, through the two-argument form, the
 * debug flag. The joint-debug and monkey-test flags are fixed at false here and only have getters.
 */
package com.obtatec.ad.sdkbase.common;

public class BaseConfig {
	private static boolean sIsDebug;

	/**
	 * 是否为Jointmock模式
	 */
	private static boolean sIsJointDebug = false;
	private static boolean sIsMonkeyTest = false;
	public static String sAppId = "";

	public static void init(String appId) {
		BaseConfig.sAppId = appId;
	}
	
	public static void init(String appId, boolean debug) {
		init(appId);
		sIsDebug = debug;
	}

	public static boolean isDebug() {
		return sIsDebug;
	}

	public static boolean isJointDebug() {
		return sIsJointDebug;
	}

	public static boolean isMonkeyTest() {
		return sIsMonkeyTest;
	}
}
