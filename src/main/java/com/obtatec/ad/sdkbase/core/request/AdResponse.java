package com.obtatec.ad.sdkbase.core.request;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.obtatec.ad.sdkbase.common.AbsAd.Ad;
import com.obtatec.ad.sdkbase.common.AbsAd.Ad.AdTrackerTime;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.ModelUtils;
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


	public AdResponse() {
		mExpirationTime = Config.sExpirationTime;
		mGetAdInSameViewInterval = 60000;
		mGetAdInSameViewTimes = 3;
	}

	public static synchronized AdResponse getBeanFromJson(String jsonstr)
			throws JSONException {
		if (TextUtils.isEmpty(jsonstr)) {
			throw new RuntimeException("json为空！");
		}
		AdResponse bean = new AdResponse();

		JSONObject jo = new JSONObject(jsonstr);
		bean.mRequestId = jo.getString("request_id");
		bean.mErrorCode = jo.getInt("error_code");
		long expirationTime = jo.getLong("expiration_time");
		if (expirationTime > 0) {
			bean.mExpirationTime = expirationTime * 1000L;
		}
		long interval = jo.getLong("get_ad_in_same_view_interval");
		if (interval > 0) {
			bean.mGetAdInSameViewInterval = interval * 1000L;
		}
		bean.mGetAdInSameViewTimes = jo.optInt("get_ad_in_same_view_times", bean.mGetAdInSameViewTimes);

		/** Dex包更新 */
		SharedPreferences.Editor spEditor = UIUtils.getSp().edit();
		try {
			int swich = jo.optInt("swich");
			spEditor.putBoolean("dex_update_swich", swich == 1);
		} catch (Exception e) {
			// 服务端不发送该字段时不处理
		}

		/** 入水修改：如果以前是新用户，则入水时间也要去掉 */
		AdLogUtils.i("ad_net:getIsNewUser:" + UIUtils.getIsNewUser());
		if (UIUtils.getIsNewUser() == 1) {
			int noAdDays = jo.optInt("no_ad_days");
			if (noAdDays > 0) {
				AdLogUtils.i("ad_net:NO_AD_DAY_DAYS:" + noAdDays);
				spEditor.putInt("no_ad_day_days", noAdDays);
				spEditor.putLong("first_request_ad_time", System.currentTimeMillis());
			}
		}
		spEditor.putInt("is_new_user", 0);
		/** 入水修改：结束 */

		/** SP崩溃日志上报开关 */
		try {
		    int isReportCrashLogSwith = jo.getInt("brkdwn");
		    spEditor.putInt("is_report_crash_log_swith", isReportCrashLogSwith);
		} catch (Exception e) {
		}

		/** 静默安装开关 1：开启,0：关闭 */
		int isSilentInstall = jo.optInt("silent_install");
		spEditor.putInt("silent_install",isSilentInstall);

		/** 悬浮窗 通知栏 Dialog 下载确认开关  */
		try {
		    int dwlconfirm = jo.getInt("dwlconfirm");
		    spEditor.putBoolean("dwlconfirm", dwlconfirm == 1);
		} catch (Exception e) {
		    // 服务端不发送该字段时不处理
		}

		int logoSwich = 1; // 默认给的是打开的
		try { // 无logo字段的处理方式
		    logoSwich = jo.getInt("lg_swh");
		} catch (Exception e) {
			AdLogUtils.w("无 logo_swich 字段返回");
		}



		spEditor.commit();
		bean.mAdms = new ArrayList<Ad>();
		if (bean.mErrorCode == 0) {

			JSONArray adsArray = jo.getJSONArray("adms");

			if (adsArray != null) {
				Ad ad;
				int descrNum = adsArray.length();
				if (adsArray.length() > 0) {
					JSONObject joAd;
					for (int i = 0; i < descrNum; i++) {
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

	private static Ad parserAd(JSONObject jAd, AdResponse bean)
			throws JSONException {
		Ad ad = new Ad();
		ad.mAdSlotId = jAd.optString("adslot_id");
		ad.setAdType(jAd.optInt("ad_type"));
		ad.setInteractionType(jAd.optInt("interaction_type"));
		ad.mAdWidth = jAd.optInt("w");
		ad.mAdHeight = jAd.optInt("h");

		// logo data
		ad.mLogSource = jAd.optInt("lg");
		ad.mLogoUrl = jAd.optString("lgsrc");


		// 三个超时时间
		ad.setRequestTimeout(jAd.optDouble("rqto"));
		ad.setRenderTimeout(jAd.optInt("rdto"));
		ad.setClickTackerSubmmitOpportunity(jAd.optInt("ctop"));

		ad.mCreativeType = jAd.optInt("creative_type");
		Ad.Mix mix;
		Ad.Nativ nativ;
		switch (ad.mCreativeType) {
		// 图片类型广告
		case 2:
			ad.mImgurl = jAd.optString("imgurl");
			break;

			// 混排类型广告
		case 3:
			JSONObject jMix = jAd.optJSONObject("mix");
			if (jMix != null) {
				mix = new Ad.Mix();
				ad.mMix = mix;
				mix.title = jMix.optString("title");
				mix.subTitle = jMix.optString("sub_title");
				mix.imgurl = jMix.optString("imgurl");
				mix.acimgurl = jMix.optString("acimgurl");
				mix.bgColor = jMix.optString("bg_color");
				mix.textColor = jMix.optString("text_color");
			}
			break;

			// 原生型广告
		case 5:
			JSONObject jNativ = jAd.optJSONObject("nativ");
			nativ = new Ad.Nativ();
			ad.mNativ = nativ;

			if (jNativ != null) {
				nativ.type = jNativ.optInt("type");
				nativ.title = jNativ.optString("title");
				nativ.subTitle = jNativ.optString("sub_title");
				nativ.imgurl = add2List(jNativ, "imgurl");
				nativ.source = jNativ.optString("source");
				nativ.imgmd5 = add2List(jNativ, "imgmd5");
			}
			break;
		}

		ad.mAdCp = jAd.optInt("ad_cp");
		ad.mAdTime = add2AdTime(jAd.optJSONObject("ad_time"));

		ad.mClickUrl = jAd.optString("clkurl");
		ad.mTrackerGroup = new SparseArray<String[]>();
		ad.mTrackerGroup.put(0,
				add2List(jAd, "imptrackers"));
		ad.mTrackerGroup.put(1,
				add2List(jAd, "clktrackers"));

		ad.mDownloadPckName = jAd.getString("bundle");
		ad.mTrackerGroup.put(2,
				add2List(jAd, "dwnlst"));
		ad.mTrackerGroup.put(8,
				add2List(jAd, "dwnlst_4g"));
		ad.mTrackerGroup.put(9,
				add2List(jAd, "dwnlst_order"));

		ad.mTrackerGroup.put(3,
				add2List(jAd, "dwnltrackers"));
		ad.mTrackerGroup.put(16,
				add2List(jAd, "dwnltrackers_4g"));
		ad.mTrackerGroup.put(17,
				add2List(jAd, "dwnltrackers_order"));
		ad.mTrackerGroup.put(4,
				add2List(jAd, "intltrackers"));
		ad.mTrackerGroup.put(5,
				add2List(jAd, "actvtrackers"));
		ad.mTrackerGroup.put(7,
				add2List(jAd, "launchtrackers"));

		setGameStoreExtra(jAd, ad);

		try {
			ad.mIsPush = jAd.getBoolean("ispush");
		} catch (Exception e) {
			ad.mIsPush = false;
		}
		// 锁屏
		setKeyGuardData(bean, ad);

		// 直接跳转或者H5
		ad.mDeepLink = jAd.optString("deep_link");
		ad.mH5Url = jAd.optString("h5_url");

		return ad;
	}

	/** 对锁屏项目添加额外的数据 */
	private static void setKeyGuardData(AdResponse bean, Ad ad) {
		if ("com.amigo.keyguard".equals(Config.APP_PACKAGE_NAME)) {
			Ad.KeyGuard keyGuard = new Ad.KeyGuard();
			ad.mKeyGuard = keyGuard;
			keyGuard.tid = bean.mRequestId;
			keyGuard.adCp = ad.mAdCp;
			keyGuard.adExpire = bean.mExpirationTime;
			keyGuard.clickUrl = ad.mClickUrl;
			keyGuard.delay = ad.mAdTime == null ? 0 : ad.mAdTime.delay;
		}
	}

	private static void setGameStoreExtra(JSONObject jAd, Ad ad) {
		JSONObject jExtra = jAd.optJSONObject("game_store_extra");
		if (null != jExtra) {
			Ad.GameStoreExtra extra = new Ad.GameStoreExtra();
			ad.mGameStoreExtra = extra;
			extra.id = jExtra.optInt("id");
			extra.appId = jExtra.optString("app_id");
			extra.name = jExtra.optString("name");
			ad.setAppName(extra.name);
			extra.bundle = jExtra.optString("bundle");

			extra.slogan = jExtra.optString("slogan");
			extra.desc = jExtra.optString("desc");
			extra.size = jExtra.optString("size");
			extra.category = jExtra.optString("category");
			extra.categoryName = jExtra.optString("category_name");
			extra.score = jExtra.optInt("score");
			extra.dwnlCnt = jExtra.optString("dwnl_cnt");

			extra.keywords = jExtra.optString("keywords");
			extra.iconUrl = jExtra.optString("icon_url");
			extra.deepLink = jExtra.optString("deep_link");

			extra.dwnlUrl = jExtra.optString("dwnl_url");
			ad.setDownloadUrl(extra.dwnlUrl);

			extra.subCategory = jExtra.optString("sub_category");
			extra.updateInfo = jExtra.optString("update_info");
			extra.version = jExtra.optString("version");
			extra.versionCode = jExtra.optInt("version_code");
			extra.md5 = jExtra.optString("md5");

			extra.source = ModelUtils.getSourceStr(ad).toString();
		}
	}

	private static AdTrackerTime add2AdTime(JSONObject jObj) {
		if (jObj == null) {
			return null;
		}

		AdTrackerTime adTime = new AdTrackerTime();

		adTime.delay = jObj.optInt("delay");
		adTime.exposure = jObj.optInt("exposure");
		adTime.force = jObj.optInt("force");
		adTime.skip = jObj.optInt("skip", 3);
		return adTime;
	}

	private static String[] add2List(JSONObject jAd, String arryKey) {
		String[] datas = null;
		try {
			JSONArray jsonArray = jAd.optJSONArray(arryKey);
			int descrNum = jsonArray.length();
			datas = new String[descrNum];
			for (int i = 0; i < descrNum; i++) {
				String descrip = (String) jsonArray.opt(i);
				datas[i] = descrip;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datas;
	}
}
