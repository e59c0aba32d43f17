/*
 * Turns the ad server's JSON reply into an AdResponse holding timing limits and a list of Ad
 * objects, and along the way stores several server-sent switches in shared preferences.
 * getBeanFromJson reads the top-level fields, writes and commits the preference values, then, only
 * when the error code is 0, hands each object in the ad array to parserAd. parserAd fills one Ad,
 * delegating the nested time, game-store and lock-screen data and every tracker URL array to the
 * smaller static helpers. Missing required keys raise JSONException to the caller, while most
 * optional keys fall back to defaults.
 */
package com.obtatec.ad.sdkbase.core.request;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obtatec.ad.sdkbase.common.AbsAd.Ad;
import com.obtatec.ad.sdkbase.common.AbsAd.Ad.AdTrackerTime;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.ExceptionHandler;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.AdTimeKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.AdmsKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.BaseKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.GameStoreExtraKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.MixKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.NativKeys;
import com.obtatec.ad.sdkbase.common.utils.ModelUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse {
	public String mRequestId;		// 当前请求id
	public int mErrorCode;			// error code，=0代表有广告返回，其他错误码正常无广告返回
	public long mExpirationTime;	// 广告过期时间
	public long mGetAdInSameViewInterval; // 相同控件广告请求时间间隔
	public int mGetAdInSameViewTimes;//相同控件n次请求广告
	public List<Ad> mAdms;		// 单个广告对象列表
	public Ad.AdTrackerTime adTrackerTime;


	/**
	 * Defaults used when the reply gives no positive value: expiry from Config, a 60000 ms (60 s)
	 * same-view interval and 3 requests per view.
	 */
	public AdResponse() {
		mExpirationTime = Config.sExpirationTime;
		mGetAdInSameViewInterval = 60000;
		mGetAdInSameViewTimes = 3;
	}

	/**
	 * Static and synchronized, so concurrent parses run one at a time; each also edits the shared
	 * preferences. An empty string fails with RuntimeException, and malformed JSON or a missing
	 * request id, error code, expiration time or interval key fails with JSONException.
	 */
	public static synchronized AdResponse getBeanFromJson(String jsonstr)
			throws JSONException {
		if (TextUtils.isEmpty(jsonstr)) {
			throw new RuntimeException("json为空！");
		}
		AdResponse bean = new AdResponse();

		JSONObject jo = new JSONObject(jsonstr);
		bean.mRequestId = jo.getString(BaseKeys.REQUEST_ID_S);
		bean.mErrorCode = jo.getInt(BaseKeys.ERROR_CODE_I);
		long expirationTime = jo.getLong(BaseKeys.EXPIRATION_TIME_L);
		// The server sends seconds; a value of 300 becomes 300000 ms. Zero or a negative value
		// keeps the constructor default.
		if (expirationTime > 0) {
			bean.mExpirationTime = expirationTime * 1000L;
		}
		long interval = jo.getLong(BaseKeys.GET_AD_IN_SAME_VIEW_INTERVAL_l);
		if (interval > 0) {
			bean.mGetAdInSameViewInterval = interval * 1000L;
		}
		bean.mGetAdInSameViewTimes = jo.optInt(BaseKeys.GET_AD_IN_SAME_VIEW_TIMES_I, bean.mGetAdInSameViewTimes);

		/** Dex包更新 */
		SharedPreferences.Editor spEditor = UIUtils.getSp().edit();
		try {
			// optInt gives 0 when the key is absent, so the switch is stored as false unless the
			// server sends exactly 1.
			int swich = jo.optInt(BaseKeys.SWICH_I);
			spEditor.putBoolean(ConstantPool.DEX_UPDATE_SWICH, swich == 1);
		} catch (Exception e) {
			// 服务端不发送该字段时不处理
		}

		/** 入水修改：如果以前是新用户，则入水时间也要去掉 */
		AdLogUtils.i("ad_net:getIsNewUser:" + UIUtils.getIsNewUser());
		// The new-user flag must be read before it is overwritten with OLD_USER below, so only the
		// first reply after install can start the no-ad period. That period is recorded as a day
		// count plus the current time.
		if (UIUtils.getIsNewUser() == 1) {
			int noAdDays = jo.optInt(BaseKeys.NO_AD_DAY_DAYS_I);
			if (noAdDays > 0) {
				AdLogUtils.i("ad_net:NO_AD_DAY_DAYS:" + noAdDays);
				spEditor.putInt(ConstantPool.NO_AD_DAY_DAYS, noAdDays);
				spEditor.putLong(ConstantPool.FIRST_REQUEST_AD_TIME, System.currentTimeMillis());
			}
		}
		spEditor.putInt(ConstantPool.IS_NEW_USER, UIUtils.OLD_USER);
		/** 入水修改：结束 */

		/** SP崩溃日志上报开关 */
		try {
		    // getInt throws when the key is absent, so an earlier stored value is left untouched
		    // rather than reset.
		    int isReportCrashLogSwith = jo.getInt(BaseKeys.BRKDWN_I);
		    spEditor.putInt(ExceptionHandler.IS_REPORT_CRASH_LOG_SWITH, isReportCrashLogSwith);
		} catch (Exception e) {
		}

		/** 静默安装开关 1：开启,0：关闭 */
		int isSilentInstall = jo.optInt(BaseKeys.SILENT_INSTALL_I);
		spEditor.putInt(ConstantPool.SILENT_INSTALL,isSilentInstall);

		/** 悬浮窗 通知栏 Dialog 下载确认开关  */
		try {
		    int dwlconfirm = jo.getInt(BaseKeys.DWLCONFIRM_I);
		    spEditor.putBoolean("dwlconfirm", dwlconfirm == 1);
		} catch (Exception e) {
		    // 服务端不发送该字段时不处理
		}

		// Stays 1 when the key is absent; the value is copied onto every parsed ad below.
		int logoSwich = 1; // 默认给的是打开的
		try { // 无logo字段的处理方式
		    logoSwich = jo.getInt(BaseKeys.LG_SWH_I);
		} catch (Exception e) {
			AdLogUtils.w("无 logo_swich 字段返回");
		}



		// Committed before the ad list is parsed, so the preference changes persist even if
		// parsing an individual ad later throws.
		spEditor.commit();
		bean.mAdms = new ArrayList<Ad>();
		if (bean.mErrorCode == 0) {

			// With error code 0 the array key is required; getJSONArray throws if it is missing.
			// Entries that are not JSON objects are skipped.
			JSONArray adsArray = jo.getJSONArray(BaseKeys.ADMS_JA);

			if (adsArray != null) {
				Ad ad;
				int adCount = adsArray.length();
				if (adsArray.length() > 0) {
					JSONObject joAd;
					for (int i = 0; i < adCount; i++) {
						joAd = adsArray.optJSONObject(i);
						if (joAd != null) {
							ad = parserAd(joAd, bean);
							ad.mLogoSwitch = logoSwich;
							bean.mAdms.add(ad);
						}
					}
				}
			}
		}

		return bean;
	}

	/**
	 * Builds one Ad from one array entry. The bundle key is required, and a missing bundle aborts
	 * the whole response with JSONException. The other keys fall back to 0, empty strings or null
	 * arrays.
	 */
	private static Ad parserAd(JSONObject jAd, AdResponse bean)
			throws JSONException {
		Ad ad = new Ad();
		ad.mAdSlotId = jAd.optString(AdmsKeys.ADSLOT_ID_S);
		ad.setAdType(jAd.optInt(AdmsKeys.AD_TYPE_I));
		ad.setInteractionType(jAd.optInt(AdmsKeys.INTERACTION_TYPE_I));
		ad.mAdWidth = jAd.optInt(AdmsKeys.W_I);
		ad.mAdHeight = jAd.optInt(AdmsKeys.H_I);

		// logo data
		ad.mLogSource = jAd.optInt(AdmsKeys.LG_I);
		ad.mLogoUrl = jAd.optString(AdmsKeys.LGSRC_S);


		// 三个超时时间
		ad.setRequestTimeout(jAd.optDouble(AdmsKeys.RQTO_D));
		ad.setRenderTimeout(jAd.optInt(AdmsKeys.RDTO_I));
		ad.setClickTackerSubmmitOpportunity(jAd.optInt(AdmsKeys.CTOP_I));

		ad.mCreativeType = jAd.optInt(AdmsKeys.CREATIVE_TYPE_I);
		Ad.Mix mix;
		Ad.Nativ nativ;
		// Only the fields for the creative type are filled. Any other type value leaves the image,
		// mix and native fields unset.
		switch (ad.mCreativeType) {
		// 图片类型广告
		case Ad.CREATE_TYPE_IMAGE:
			ad.mImgurl = jAd.optString(AdmsKeys.IMGURL_S);
			break;

			// 混排类型广告
		case Ad.CREATE_TYPE_MIX:
			JSONObject jMix = jAd.optJSONObject(AdmsKeys.MIX_OBJ);
			if (jMix != null) {
				mix = new Ad.Mix();
				ad.mMix = mix;
				mix.title = jMix.optString(MixKeys.TITLE_S);
				mix.subTitle = jMix.optString(MixKeys.SUB_TITLE_S);
				mix.imgurl = jMix.optString(MixKeys.IMGURL_S);
				mix.acimgurl = jMix.optString(MixKeys.ACIMGURL_S);
				mix.bgColor = jMix.optString(MixKeys.BG_COLOR_S);
				mix.textColor = jMix.optString(MixKeys.TEXT_COLOR_S);
			}
			break;

			// 原生型广告
		case Ad.CREATE_TYPE_NATIVE:
			JSONObject jNativ = jAd.optJSONObject(AdmsKeys.NATIV_OBJ);
			// Unlike the mix case, a Nativ object is attached even when the nested JSON is absent,
			// leaving its fields at their defaults.
			nativ = new Ad.Nativ();
			ad.mNativ = nativ;

			if (jNativ != null) {
				nativ.type = jNativ.optInt(NativKeys.TYPE_I);
				nativ.title = jNativ.optString(NativKeys.TITLE_S);
				nativ.subTitle = jNativ.optString(NativKeys.SUB_TITLE_S);
				nativ.imgurl = add2List(jNativ, NativKeys.IMGURL_ARR);
				nativ.source = jNativ.optString(NativKeys.SOURCE_S);
				nativ.imgmd5 = add2List(jNativ, NativKeys.IMGMD5_ARR);
			}
			break;
		}

		ad.mAdCp = jAd.optInt(AdmsKeys.AD_CP_I);
		ad.mAdTime = add2AdTime(jAd.optJSONObject(AdmsKeys.AD_TIME_JO));

		ad.mClickUrl = jAd.optString(AdmsKeys.CLKURL_S);
		// Each tracker kind maps to its own URL array. A kind whose key is absent maps to null,
		// via add2List.
		ad.mTrackerGroup = new SparseArray<String[]>();
		ad.mTrackerGroup.put(ConstantPool.TrackerType.DISPALY,
				add2List(jAd, AdmsKeys.IMPTRACKERS_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.CLICK,
				add2List(jAd, AdmsKeys.CLKTRACKERS_ARR));

		ad.mDownloadPckName = jAd.getString(AdmsKeys.BUNDLE_S);
		ad.mTrackerGroup.put(ConstantPool.TrackerType.S_DOWNLOAD,
				add2List(jAd, AdmsKeys.DWNLST_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.S_DOWNLOAD_4G,
				add2List(jAd, AdmsKeys.DWNLST_4G_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.S_DOWNLOAD_ORDER,
				add2List(jAd, AdmsKeys.DWNLST_ORDER_ARR));

		ad.mTrackerGroup.put(ConstantPool.TrackerType.DOWNLOADED,
				add2List(jAd, AdmsKeys.DWNLTRACKERS_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.DOWNLOADED_4G,
				add2List(jAd, AdmsKeys.DWNLTRACKERS_4G_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.DOWNLOADED_ORDER,
				add2List(jAd, AdmsKeys.DWNLTRACKERS_ORDER_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.INSTALLED,
				add2List(jAd, AdmsKeys.INTLTRACKERS_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.OPEN,
				add2List(jAd, AdmsKeys.ACTVTRACKERS_ARR));
		ad.mTrackerGroup.put(ConstantPool.TrackerType.LAUNCH,
				add2List(jAd, AdmsKeys.LAUNCHTRACKERS_ARR));

		setGameStoreExtra(jAd, ad);

		try {
			// getBoolean throws when the key is absent or not boolean-like, in which case the ad
			// is marked as not a push.
			ad.mIsPush = jAd.getBoolean(AdmsKeys.ISPUSH_B);
		} catch (Exception e) {
			ad.mIsPush = false;
		}
		// 锁屏
		setKeyGuardData(bean, ad);

		// 直接跳转或者H5
		ad.mDeepLink = jAd.optString(AdmsKeys.DEEP_LINK_S);
		ad.mH5Url = jAd.optString(AdmsKeys.H5_URL);

		return ad;
	}

	/** 对锁屏项目添加额外的数据 */
	private static void setKeyGuardData(AdResponse bean, Ad ad) {
		// Only applies when the host package equals the lock-screen package constant. The expiry
		// copied is already in milliseconds, and delay is 0 when the reply had no ad-time object.
		if (StringConstant.KEYGUARD_PACKAGE_NAME.equals(Config.APP_PACKAGE_NAME)) {
			Ad.KeyGuard keyGuard = new Ad.KeyGuard();
			ad.mKeyGuard = keyGuard;
			keyGuard.tid = bean.mRequestId;
			keyGuard.adCp = ad.mAdCp;
			keyGuard.adExpire = bean.mExpirationTime;
			keyGuard.clickUrl = ad.mClickUrl;
			keyGuard.delay = ad.mAdTime == null ? 0 : ad.mAdTime.delay;
		}
	}

	/**
	 * No extra object means mGameStoreExtra stays unset. Otherwise the name and download URL are
	 * also pushed onto the Ad itself.
	 */
	private static void setGameStoreExtra(JSONObject jAd, Ad ad) {
		JSONObject jExtra = jAd.optJSONObject(AdmsKeys.GAME_STORE_EXTRA_OBJ);
		if (null != jExtra) {
			Ad.GameStoreExtra extra = new Ad.GameStoreExtra();
			ad.mGameStoreExtra = extra;
			extra.id = jExtra.optInt(GameStoreExtraKeys.ID_I);
			extra.appId = jExtra.optString(GameStoreExtraKeys.APP_ID_S);
			extra.name = jExtra.optString(GameStoreExtraKeys.NAME_S);
			ad.setAppName(extra.name);
			extra.bundle = jExtra.optString(GameStoreExtraKeys.BUNDLE_S);

			extra.slogan = jExtra.optString(GameStoreExtraKeys.SLOGAN_S);
			extra.desc = jExtra.optString(GameStoreExtraKeys.DESC_S);
			extra.size = jExtra.optString(GameStoreExtraKeys.SIZE_S);
			extra.category = jExtra.optString(GameStoreExtraKeys.CATEGORY_S);
			extra.categoryName = jExtra.optString(GameStoreExtraKeys.CATEGORY_NAME_S);
			extra.score = jExtra.optInt(GameStoreExtraKeys.SCORE_I);
			extra.dwnlCnt = jExtra.optString(GameStoreExtraKeys.DWNL_CNT_S);

			extra.keywords = jExtra.optString(GameStoreExtraKeys.KEYWORDS_S);
			extra.iconUrl = jExtra.optString(GameStoreExtraKeys.ICON_URL_S);
			extra.deepLink = jExtra.optString(GameStoreExtraKeys.DEEP_LINK_S);

			extra.dwnlUrl = jExtra.optString(GameStoreExtraKeys.DWNL_URL_S);
			ad.setDownloadUrl(extra.dwnlUrl);

			extra.subCategory = jExtra.optString(GameStoreExtraKeys.SUB_CATEGORY_S);
			extra.updateInfo = jExtra.optString(GameStoreExtraKeys.UPDATE_INFO_S);
			extra.version = jExtra.optString(GameStoreExtraKeys.VERSION_S);
			extra.versionCode = jExtra.optInt(GameStoreExtraKeys.VERSION_CODE_I);
			extra.md5 = jExtra.optString(GameStoreExtraKeys.MD5_S);

			// Computed last, from the ad after its name and download URL were set.
			extra.source = ModelUtils.getSourceStr(ad).toString();
		}
	}

	/**
	 * Returns null when the object is absent. Absent fields become 0, except skip, which defaults
	 * to 3.
	 */
	private static AdTrackerTime add2AdTime(JSONObject jObj) {
		if (jObj == null) {
			return null;
		}

		AdTrackerTime adTime = new AdTrackerTime();

		adTime.delay = jObj.optInt(AdTimeKeys.DELAY_I);
		adTime.exposure = jObj.optInt(AdTimeKeys.EXPOSURE_I);
		adTime.force = jObj.optInt(AdTimeKeys.FORCE_I);
		adTime.skip = jObj.optInt(AdTimeKeys.SKIP_S_I, 3);
		return adTime;
	}

	/**
	 * An absent key makes optJSONArray return null. The resulting exception is caught, so null is
	 * returned. A non-string element stops the loop with a ClassCastException, and the array is
	 * returned with the remaining slots null, e.g. ["a", 5, "c"] gives {"a", null, null}.
	 */
	private static String[] add2List(JSONObject jAd, String arryKey) {
		String[] datas = null;
		try {
			JSONArray jsonArray = jAd.optJSONArray(arryKey);
			int length = jsonArray.length();
			datas = new String[length];
			for (int i = 0; i < length; i++) {
				datas[i] = (String) jsonArray.opt(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
}
