/*
 * Immutable holder of one ad request's app id, slot id, package name and slot size, read by
 * AdRequest; the size array is [width, height], and missing entries read as 0.
 */
package com.obtatec.ad.sdkbase.core.request;

/**
 * 一次广告请求的参数：应用id、广告位id、应用包名、广告位宽高
 */
public class AdParameter {
	private String mAppId;
	private String mAdslotId;
	private String mPk;
	private int[] mSize;

	public AdParameter(String appId, String adslotId, String pk, int[] size) {
		mAppId = appId;
		mAdslotId = adslotId;
		mPk = pk;
		mSize = size;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getAdslotId() {
		return mAdslotId;
	}

	public String getPk() {
		return mPk;
	}

	/** 广告位宽，未给出时为0 */
	public int getWidth() {
		// Example: null or {} gives width 0 and height 0; {320} gives width 320 and height 0.
		return mSize != null && mSize.length > 0 ? mSize[0] : 0;
	}

	/** 广告位高，未给出时为0 */
	public int getHeight() {
		return mSize != null && mSize.length > 1 ? mSize[1] : 0;
	}
}
