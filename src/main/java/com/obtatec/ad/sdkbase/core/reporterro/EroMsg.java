/*
 * Holds one ad error together with its request ids and ad timeline, and turns it into a flat JSON
 * object that ReportEroTask sends or caches. Timestamps are kept as epoch milliseconds and written
 * as local-time strings, with unset ones written as empty strings. Static helpers decide whether a
 * code is reported at all and whether reporting is switched on.
 */
package com.obtatec.ad.sdkbase.core.reporterro;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * 一条上报的广告错误，以JSON形式发往 HttpUrlSetting.REPORT_ERO
 */
public class EroMsg {
	/**
	 * Compared with ConstantPool.EroType.NEED_REPORT by canReportEro to decide whether this error
	 * leaves the device.
	 */
	public int mEroCode;
	/** 错误是否显示在报表，"1" 显示，"0" 隐藏 */
	public String mIsShow;
	public String mErosMsg;

	private String mRequestId;
	private ConstantPool.AdType mAdType;
	private String mAdslotID;
	private String mAppID;
	/**
	 * Timeline in epoch milliseconds; the default 0 means that stage never happened and serializes
	 * as "".
	 */
	private long mStartAdTime;
	private long mReQestAdTime;
	private long mReturnAdTime;
	private long mDisplayAdTime;
	private long mCloseAdTime;

	public void setRequestId(String requestId) {
		mRequestId = requestId;
	}

	public void setAdType(ConstantPool.AdType adType) {
		mAdType = adType;
	}

	public void setAdslotID(String adslotID) {
		mAdslotID = adslotID;
	}

	public void setAppID(String appID) {
		mAppID = appID;
	}

	public void setStartAdTime(long startAdTime) {
		mStartAdTime = startAdTime;
	}

	public void setReQestAdTime(long reQestAdTime) {
		mReQestAdTime = reQestAdTime;
	}

	public void setReturnAdTime(long returnAdTime) {
		mReturnAdTime = returnAdTime;
	}

	public void setDisplayAdTime(long displayAdTime) {
		mDisplayAdTime = displayAdTime;
	}

	public void setCloseAdTime(long closeAdTime) {
		mCloseAdTime = closeAdTime;
	}

	public String getAppID() {
		return mAppID;
	}

	/**
	 * 时间格式 yyyy-MM-dd HH:mm:ss.SSS；0 (未发生) 为空串
	 */
	public static String formatDate(long time) {
		if (time <= 0) {
			return "";
		}
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
		// uses the device's default time zone, and negative times also return "".
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
	}

	/**
	 * NEED_REPORT(-1024)及以下的错误码（无网络、参数错误、重复广告位等）只在本地处理，不上报
	 */
	public static boolean canReportEro(int eroCode) {
		// Strict comparison: a code equal to NEED_REPORT is also kept local, and only codes above
		// it are reported.
		return eroCode > ConstantPool.EroType.NEED_REPORT;
	}

	/**
	 * 错误上报开关：Monkey测试时关闭
	 */
	public static boolean isEroSwith() {
		// Returns false, switching reporting off, while Config reports a monkey test run.
		return !Config.isMonkeyTest();
	}

	/** 上报的错误内容 */
	public String toJson() {
		JSONStringer js = new JSONStringer();
		try {
			js.object();
			js.key("ero_code").value(mEroCode);
			js.key("is_show").value(mIsShow);
			js.key("ero_msg").value(mErosMsg);
			js.key("request_id").value(mRequestId);
			// A null ad type is written as 0 so the key is always present.
			js.key("ad_type").value(mAdType == null ? 0 : mAdType.getType());
			js.key("adslot_id").value(mAdslotID);
			js.key("app_id").value(mAppID);
			js.key("start_ad_time").value(formatDate(mStartAdTime));
			js.key("request_ad_time").value(formatDate(mReQestAdTime));
			js.key("return_ad_time").value(formatDate(mReturnAdTime));
			js.key("display_ad_time").value(formatDate(mDisplayAdTime));
			js.key("close_ad_time").value(formatDate(mCloseAdTime));
			js.endObject();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a JSONException was thrown it is only printed, and the stringer's current text is
		// still returned.
		return js.toString();
	}
}
