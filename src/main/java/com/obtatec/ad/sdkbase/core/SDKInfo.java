package com.obtatec.ad.sdkbase.core;

/**SDKInfo.java
 * @descriptor SDK的版本信息
 **/
public class SDKInfo {
	public static final String SDK = "SSP_SDK";
	public static final String WEB = "ASDK";
	public static final String TAG = "gionee_ad";

	public static final String SDK_VERSION = "1.7.8";
	public static final String API_VERSION = "1.1.0";
	public static final int DB_VER = 2;
	public static final String CHANNEL_ID = "3";
	
	/***
	 * 判断传入的版本是否比本SDK版本新。
	 */
	public static boolean isNewVer(String baseVer) {
		// baseVer must not be null and its dot-separated parts must be numbers. They compare part by
		// part, so "1.10.0" counts as newer than "1.7.8"; a missing part counts as 0.
		String[] base = baseVer.split("\\.");
		String[] sdk = SDK_VERSION.split("\\.");
		for (int i = 0; i < Math.max(base.length, sdk.length); i++) {
			int b = i < base.length ? Integer.parseInt(base[i]) : 0;
			int s = i < sdk.length ? Integer.parseInt(sdk[i]) : 0;
			if (b != s) {
				return b > s;
			}
		}
		return false;
	}
}
