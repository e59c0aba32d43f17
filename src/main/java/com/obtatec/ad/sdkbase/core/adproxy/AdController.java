/*
 * Requests ads for one ad slot, checks the server response, and handles everything that follows:
 * clicks, display and click trackers, app downloads and error reports. A request runs requestAd →
 * getAd, which rejects new users, a missing network or an empty slot id, then runs mAdProcessor;
 * its callbacks end either in checkData → onAdReach or in onAdLoadFailed → onAdError. The single
 * mEroInfo holds the latest request's parameters, ad type, request id and timestamps, and
 * reportEro stamps these onto every error it sends. clickAd chooses a web page, download, app
 * launch, card dialog or game-hall/app-store intent by the ad's interaction type, and many paths
 * also start mTargetIntent through gotoActivity. Trackers run as IO tasks whose results return to
 * onTrackersRetrun.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.obtatec.ad.sdkbase.common.AbsAd.Ad;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.interfaces.AdControlInterface;
import com.obtatec.ad.sdkbase.common.interfaces.AdInnerViewInterface;
import com.obtatec.ad.sdkbase.common.listeners.AdStateChangListener;
import com.obtatec.ad.sdkbase.common.listeners.ClickAdStateChangListener;
import com.obtatec.ad.sdkbase.common.listeners.TrackerTaskListener;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.DownloadUtil;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.ClkUrlKeys.AppStoreKeys;
import com.obtatec.ad.sdkbase.common.utils.HttpConstants.Response.ClkUrlKeys.GameHallKeys;
import com.obtatec.ad.sdkbase.common.utils.ModelUtils;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;
import com.obtatec.ad.sdkbase.core.gamehallcustomized.Source;
import com.obtatec.ad.sdkbase.core.imageloader.ImageLoader;
import com.obtatec.ad.sdkbase.core.loopweb.BrowserActivity;
import com.obtatec.ad.sdkbase.core.loopweb.BrowserDialog;
import com.obtatec.ad.sdkbase.core.net.AbsNetProcessor;
import com.obtatec.ad.sdkbase.core.net.AbsNetTask;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.sdkbase.core.reporterro.EroMsg;
import com.obtatec.ad.sdkbase.core.reporterro.ReportEroTask;
import com.obtatec.ad.sdkbase.core.request.AdParameter;
import com.obtatec.ad.sdkbase.core.request.AdResponse;
import com.obtatec.ad.sdkbase.core.request.LoadAdTask;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one ad slot. It implements TrackerTaskListener so that every TrackersTask it
 * starts reports back through onTrackersRetrun.
 */
public class AdController implements TrackerTaskListener,AdControlInterface{
	private static final String TAG = "AdController";
	private AdStateChangListener mAdStateListener;
	private Intent mTargetIntent;
	private Context mContext;
	/**
	 * Default of 60000 ms (1 × 60 × 1000). Each response with error code 0 overwrites it from
	 * mGetAdInSameViewInterval.
	 */
	private long mAdRequestInterval = 1 * 60 * 1000;
	/*控制广告刷新的次数*/
	private int mGetAdInSameViewTimes = 3;
	private TrackerTaskListener mTrackerListener;
	/**
	 * Read by mSubmitDisplayAdRunnable when it runs. When true, a delayed display tracker is
	 * skipped.
	 */
	private boolean mIsAdViewDismissed;
	/**
	 * Compared with AdResponse.mErrorCode in onDataReceived. 0 means ads follow; RESULT_NO_CONENT
	 * (6) means no ad; any other value is a business error.
	 */
	private static final int RESULT_CONTENT_OK = 0;
	private static final int RESULT_NO_CONENT = 6;
	/**
	 * True once clickAd has run on this instance. The shown code never sets it back to false.
	 */
	public boolean isHasClick() {
		return mIsHasClick;
	}


	/**
	 * The ad waiting for a delayed display report. Each reportDisplayAd call with a non-zero
	 * exposure overwrites it, so only the latest ad is held.
	 */
	private Ad mAdInfo;
	private boolean mIsHasClick =false;
	@Override
	public void setTrackerTaskListener(TrackerTaskListener l) {
		mTrackerListener = l;
	}

	@Override
	public long getReqestAdTimeInterval() {
		return mAdRequestInterval;
	}
	
	@Override
	public int getRequestAdRecycleTimes() {
		return mGetAdInSameViewTimes;
	}
	/**
	 * 广告是否已经不在界面显示
	 */
	public void setAdViewDismissed(boolean isAdViewDismissed) {
		this.mIsAdViewDismissed = isAdViewDismissed;
	}

	/**
	 * 86,400,000 ms. getAd multiplies it by UIUtils.getNoAdDays() to get the new-user window.
	 */
	private static final long ONE_DAY_TIMEMILLIS = 24 * 60 * 60 * 1000;
	/**
	 * One record per controller. Each getAd overwrites its fields, so error reports carry the data
	 * of the most recent request.
	 */
	private EroInfo mEroInfo = new EroInfo();
	
	/**
	 * Cached by alertCardDialog and reused while the same Ad object is clicked again.
	 */
	private AlertDialog mAlertDialog;
	private CartDialogView mCartDialogView ;

	/**
	 * Dialogs, the card view and the browser dialog need mContext to be an Activity. With any
	 * other context, gotoActivity starts intents as a new task.
	 */
	public AdController(Context context, String adspaceid, AdStateChangListener l) {
		this.mContext = context;
		mEroInfo.mAdslotId = adspaceid;
		mAdStateListener = l;
	}

	/**
	 * Overload without app data: it passes empty strings as appId and package.
	 */
	@Override
	public final void requestAd(int adTypeInt, int[] adViewSize,boolean isSyncRequest) {
		getAd("", "", adTypeInt, adViewSize,isSyncRequest);
	}
	@Override
	public final void requestAd(String appId, String pkg, int adTypeInt, int[] adViewSize,
			boolean isSyncRequest) {
		getAd(appId, pkg, adTypeInt, adViewSize,isSyncRequest);
	}

	/**
	 * Bridges network callbacks into this controller. createNetTask reads mEroInfo.mAdParameter,
	 * so getAd must fill that in before process is called.
	 */
	protected AbsNetProcessor mAdProcessor = new AbsNetProcessor() {
		@Override
		public void onStart() {
			mEroInfo.mRequestStartTime = System.currentTimeMillis();
			AdController.this.onStart();
		}

		@Override
		public void onNetworkError(boolean isSyncRequest) {
			// Network failures are reported with the WITHOUT_NET code.
			mEroInfo.mResponseTime = System.currentTimeMillis();
			onAdLoadFailed(StringConstant.AD_NETWORK_EXCEPTION, ConstantPool.EroType.WITHOUT_NET, isSyncRequest);
			AdLogUtils.i(StringConstant.AD_RETURN+EroMsg.formatDate(System.currentTimeMillis()));
		}

		/**
		 * 请求出错
		 */
		@Override
		public void onErrorReceived(String errorMessage, int respCode, boolean isSyncRequest) {
			mEroInfo.mResponseTime = System.currentTimeMillis();
			onAdLoadFailed(errorMessage, respCode, isSyncRequest);
			AdLogUtils.i(StringConstant.AD_ERROR + EroMsg.formatDate(mEroInfo.mResponseTime));
		}

		/**
		 * 请求成功 正确返回， 解析对象，checkData
		 */
		@Override
		public void onDataReceived(HttpHelper.HttpResult result, boolean isSyncRequest) throws Exception {
			mEroInfo.mResponseTime = System.currentTimeMillis();
			AdLogUtils.i(AdLogUtils.NET_TAG + StringConstant.AD_RETURN + EroMsg.formatDate(mEroInfo.mResponseTime));
			// The body is parsed as JSON into AdResponse. mRequestId is copied even for failure
			// codes, so later error reports can name the request.
			String json = result.getString();
			AdLogUtils.i(AdLogUtils.NET_TAG + " response= " + json);
			AdResponse adResponse = AdResponse.getBeanFromJson(json);
			mEroInfo.mRequestId = adResponse.mRequestId;
            /* response errorcode. 0: parse rspn data; 6: no ad, others: fail */
			int resultErrorCode = adResponse.mErrorCode;
			if (resultErrorCode == RESULT_CONTENT_OK)
			{
				AdLogUtils.i("AbsNetProccseonAdReceive");
				// Expiration time and refresh settings are taken from the response before
				// checkData runs, so they apply even if checkData then rejects the ads.
				Config.sExpirationTime = adResponse.mExpirationTime;
				AdController.this.mAdRequestInterval = adResponse.mGetAdInSameViewInterval;
				AdController.this.mGetAdInSameViewTimes = adResponse.mGetAdInSameViewTimes;
				checkData(adResponse, isSyncRequest);
			}
			else
			{
				String errorMsg = null;
				// Example: code 6 gives NO_AD; code 3 gives "business_error_code:3". Either way
				// the code itself is passed on as the error code.
				if(resultErrorCode == RESULT_NO_CONENT) {
					errorMsg = StringConstant.NO_AD;
				} else {
					errorMsg = "business_error_code:"+resultErrorCode;
				}
				onAdLoadFailed(errorMsg, resultErrorCode, isSyncRequest);
			}
		}

		@Override
		protected AbsNetTask createNetTask(boolean isSyncRequest) {
			return new LoadAdTask(mEroInfo.mAdParameter, isSyncRequest);
		}
	};

	/**
	 * Checks only the first ad's type and timeout; if both pass, the whole list goes to the
	 * listener. An empty or null list fails with BACK_EMPTY.
	 */
	private void checkData(AdResponse adResponse, boolean isSyncRequest) {
		List<Ad> adms = adResponse.mAdms;
		if (adms == null || adms.isEmpty()) {
			onAdLoadFailed(StringConstant.AD_NO_CONTENT, ConstantPool.EroType.BACK_EMPTY, isSyncRequest);
			return;
		}
		int adType = adms.get(0).mAdType;
		// Example: request made at t=1000 ms, checked at t=4000 ms, mRequestTimeout 2000 → 3000 >
		// 2000, so the ads are dropped as LOAD_AD_TIMEOUT.
		boolean isInTime = System.currentTimeMillis() - mEroInfo.mRequestTime <= adms.get(0).mRequestTimeout;
		if (!isInTime) {
			AdLogUtils.d(StringConstant.AD_REQUEST_TIME_OUT+adms.get(0).mRequestTimeout);
			onAdLoadFailed(StringConstant.AD_REQUEST_TIME_OUT, ConstantPool.EroType.LOAD_AD_TIMEOUT, isSyncRequest);
			return;
		}
		// A type mismatch fails with ADTYPE_NOT_SUPPORT. The one exception is when the SDK name is
		// A_SDK and the requested type is API; then any returned type is accepted.
		if (adType != mEroInfo.mAdType.getType() && !(Config.A_SDK.equals(Config.SDK_NAME)&&mEroInfo.mAdType == ConstantPool.AdType.API )) {
			onAdLoadFailed(mEroInfo.mAdType.getName() + StringConstant.NO_SUPPORT_DISPLAY + ConstantPool.AdType.getAdTypeByType(adType).getName(),
					ConstantPool.EroType.ADTYPE_NOT_SUPPORT, isSyncRequest);
			return;
		}
		if (mAdStateListener != null) {
			mAdStateListener.onAdReach(adms,isSyncRequest);
		}

	}

	/**
	 * Synchronized so that two requests cannot interleave their writes to mEroInfo. Example of the
	 * new-user check: first request 2 days ago and getNoAdDays() = 3 → 2 days < 3 days, so it
	 * fails with NEW_USER_NO_AD_FAILD and no request is sent.
	 */
	private synchronized void getAd(String appId, String pk, int adType, int[] widthHeight,
			boolean isSyncRequest) {
		AdLogUtils.i("currentTimeMillis:" + EroMsg.formatDate(System.currentTimeMillis()) + "     FirstRequestAdTime:"
				+ EroMsg.formatDate(UIUtils.getFirstRequestAdTime()) + "   NoAdDays:" + UIUtils.getNoAdDays());
		if (System.currentTimeMillis() - UIUtils.getFirstRequestAdTime() < UIUtils.getNoAdDays()
				* ONE_DAY_TIMEMILLIS) {
			onAdLoadFailed(StringConstant.NO_AD_NEW_USER, ConstantPool.EroType.NEW_USER_NO_AD_FAILD, isSyncRequest);
			return;
		}
		// The parameters, request time and ad type are recorded before the network and slot-id
		// checks, so even those failures are reported with this request's data.
		mEroInfo.mAdParameter = new AdParameter(appId, mEroInfo.mAdslotId, pk, widthHeight);
		mEroInfo.mRequestTime = System.currentTimeMillis();
		// The stored type is used later by checkData, gotoActivity, putExtra, alertCardDialog and
		// reportEro.
		mEroInfo.mAdType = ConstantPool.AdType.getAdTypeByType(adType);
		int networkType = NetworkUtils.getNetworkType();
		if (networkType == NetworkUtils.NET_NONE) {
			onAdLoadFailed(StringConstant.AD_NO_NETWORK, ConstantPool.EroType.WITHOUT_NET, isSyncRequest);
			return;
		}
		AdLogUtils.i("getAd start :" + EroMsg.formatDate(System.currentTimeMillis()));
		// An empty slot id fails with PARAMS_ERO and no network call is made.
		if (!TextUtils.isEmpty(mEroInfo.mAdslotId)) {
			mAdProcessor.process(isSyncRequest);
		} else {
			onAdLoadFailed(StringConstant.AD_ID_NULL, ConstantPool.EroType.PARAMS_ERO, isSyncRequest);
		}
	}

	/**
	 * 请求开始
	 */
	private void onStart() {
		mEroInfo.mRequestStartTime = System.currentTimeMillis();
		AdLogUtils.i(AdLogUtils.NET_TAG + StringConstant.AD_REQUEST + EroMsg.formatDate(System.currentTimeMillis()));
		if (mAdStateListener != null) {
			mAdStateListener.onStart();
		}

	}

	/**
	 * 请求失败
	 * 
	 * @param errorMsg
	 */
	private void onAdLoadFailed(final String errorMsg, final int errroCode, final boolean isSyncRequest) {
		// A sync request reports the failure on the caller's thread. An async one hands it to
		// UIUtils.post instead of calling the listener directly.
		if(isSyncRequest) {
			handleAdLoadFailed(errorMsg, errroCode, isSyncRequest);
		}else {
			UIUtils.post(new Runnable() {
				@Override
				public void run() {
					handleAdLoadFailed(errorMsg, errroCode, isSyncRequest);
				}
			});
		}
	}
	
	/**
	 * With no listener set, the failure is dropped without being logged.
	 */
	private void handleAdLoadFailed(String errorMsg, int errroCode, boolean isSyncRequest) {
		if(mAdStateListener != null) {
			AdLogUtils.d("onAdLoadFailed errorMsg:"+errorMsg+",,,errorCode:"+errroCode);
			mAdStateListener.onAdError(errorMsg, errroCode, isSyncRequest);
		}
	}

	/**
	 * Returns false only when no intent can be built from click_url (not JSON, or required keys
	 * missing). Otherwise the result comes from GameHallOrAppStoreProcess.
	 */
	private boolean isGameHallResponsed(String click_url, Ad adInfo, int networkType, ClickAdStateChangListener listener){
		Intent gameHallintent = createIntent4GameHall(click_url, adInfo);
		if(gameHallintent == null) {
			return false;
		}
		boolean isNewVersion = UIUtils.isGameHallAddedDownloadTracker();
		return GameHallOrAppStoreProcess(adInfo, networkType, listener,gameHallintent, isNewVersion);
	}
	
	
	/**
	 * If nothing resolves the intent, or the target app is an older version, the ad's H5 page
	 * opens and the result is true. With a newer version the intent starts with the click tracker
	 * and STATE_WEB_LOAD_FINISH is reported; false comes only from a failed jumpToTarget.
	 */
	private boolean GameHallOrAppStoreProcess(Ad adInfo, int networkType, ClickAdStateChangListener listener,
			Intent intent, boolean isNewVersion) {
		if(isIntentMatched(intent)) {
			if(!isNewVersion) {
				openWebPage(adInfo, listener, adInfo.mH5Url);
				return true;
			}else {
				if(jumpToTarget(intent,adInfo)){
					if(listener != null) {
						listener.onClickAdStateChang(ClickAdStateChangListener.STATE_WEB_LOAD_FINISH);
					}
					return true;
				}else{
					return false;
				}
			}
		} else {
			openWebPage(adInfo, listener, adInfo.mH5Url);
			return true;
		}
	}
	
	/**
	 * Same flow as the game-hall case, but with the app-store intent and the app store's own
	 * version check.
	 */
	private boolean isAppStoreResponsed(String click_url, Ad adInfo, int networkType, ClickAdStateChangListener listener){
		Intent appStoreIntent = createIntent4AppStore(click_url, adInfo);
		if(appStoreIntent == null) {
			return false;
		}
		boolean isNewVersion = UIUtils.isAppStoreAddedDownloadTracker();
		return GameHallOrAppStoreProcess(adInfo, networkType, listener, appStoreIntent, isNewVersion);
	}
	

	/**
	 * 当广告被点击时调用这个方法
	 * 
	 * @param adInfo
	 *            被点击的广告
	 * @param listener
	 *            广告点击状态监听器
	 */
	@Override
	public void clickAd(Ad adInfo, ClickAdStateChangListener listener) {
		AdLogUtils.i(AdLogUtils.CLICK_TAG + " time:" + EroMsg.formatDate(System.currentTimeMillis()));
		int networkType = NetworkUtils.getNetworkType();
		mIsHasClick = true;
		if (networkType != NetworkUtils.NET_NONE) {
			String clickUrl = adInfo.mClickUrl;
			if (!TextUtils.isEmpty(clickUrl)&&!Config.isMonkeyTest()) {
				int interactionType = adInfo.mInteractionType;
				// A click also counts as a display. The display tracker is sent now even if a
				// delayed exposure report is still pending, and its flag keeps it from being sent
				// twice.
				submitDisplayAd(adInfo);
				if (interactionType == 1) {
					AdLogUtils.i(AdLogUtils.CLICK_TAG + AdLogUtils.CLICK_TAG + " clickUrl:" + clickUrl.trim());
					if (UIUtils.isWebUrl(clickUrl.trim())) {//保证是跳转是标准的http或者https链接
						if(clickUrl.endsWith(".apk")){
							executeDonwload(adInfo, networkType, listener);//wapSite
						} else {
							openWebPage(adInfo, listener, clickUrl);//网页
						}
						return;
					}
				} else if (interactionType == 2) {
					executeDonwload(adInfo, networkType, listener);//app下载
					return;
				}else if(interactionType == 4) {
				    // openApp starts mTargetIntent before trying the app, so the target also opens
				    // when this falls back to the H5 page.
				    if (!openApp(adInfo)) {
				        openWebPage(adInfo, listener, adInfo.mH5Url);
				    }
				    return;
				}else if(interactionType == 5) {
					alertCardDialog(adInfo,listener);
					return;
				}else if(interactionType == 6) {
					if(isGameHallResponsed(clickUrl, adInfo, networkType, listener)){
						return;
					}
					// The app store is tried only when no game-hall intent could be built from the
					// click URL.
					if(isAppStoreResponsed(clickUrl, adInfo, networkType, listener)){
						return;
					}
				}
			}
			gotoActivity(mTargetIntent,adInfo);
		} else {
			UIUtils.showToastSafe(StringConstant.AD_NO_NETWORK);
		}
	}
	
	/**
	 * Returns without doing anything for a non-Activity context, a splash ad or an ad without
	 * game-store extras.
	 */
	private void alertCardDialog(final Ad adInfo, final ClickAdStateChangListener listener) {
		if(!(mContext instanceof Activity)) {
			return;
		}
		if(mEroInfo.mAdType == ConstantPool.AdType.SPLASH) {
			return ;
		}
		if(adInfo.mGameStoreExtra == null) {
			return ;
		}
		// The dialog is built again for another ad, so its views and listeners show and track this one.
		if(mAlertDialog==null || mCartDialogView.mAd != adInfo) {
			mCartDialogView = new CartDialogView(mContext,adInfo);
			mAlertDialog = UIUtils.createDialog(mCartDialogView, mContext, Gravity.CENTER, 50, CartDialogView.DIALOG_HEIGHT);
			if(mAlertDialog==null) {
				return ;
			}
			mCartDialogView.setAlertDialog(mAlertDialog);
			View lookMoreTextView = mCartDialogView.getLookMoreTextView();
			if(lookMoreTextView!=null) {
				lookMoreTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// "Look more" opens the ad's H5 page and closes the card.
						openWebPage(adInfo, listener, adInfo.mH5Url);
						mAlertDialog.dismiss();
					}
				});
			}
		} else {
			// Same Ad object as the cached card: refresh the view and show the existing dialog
			// again.
			if(mCartDialogView != null) {
				mCartDialogView.refresh();
			}
			mAlertDialog.show();
		}
	}

	/**
	 * The flag on the Ad makes the click tracker go out at most once per Ad object, across
	 * web-page callbacks, downloads and intent launches.
	 */
	public void trackerClickEvent(Ad adInfo) {
		if (!adInfo.mIsClickTrkSubmitted) {
			adInfo.mIsClickTrkSubmitted = true;
			submitTracker(adInfo, ConstantPool.TrackerType.CLICK);
		}
	}

	/**
	 * gotoActivity catches its own exceptions, so false here means the tracker step threw.
	 */
	private boolean jumpToTarget(Intent intent,Ad adInfo) {
		try {
			gotoActivityAndTrackerClickEvent(intent,adInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null intent does nothing. For a splash ad in an Activity, mTargetIntent (if set and
	 * different) starts first, then the given intent, and then the splash activity finishes.
	 * Launch exceptions are printed and swallowed.
	 */
	private void gotoActivity(Intent intent,Ad adInfo) {
		if (intent == null) {
			return;
		}
		try {
			if (mContext instanceof Activity) {
				Activity activity = (Activity) mContext;
				if(mEroInfo.mAdType == ConstantPool.AdType.SPLASH){					
					if(mTargetIntent != null && intent!=mTargetIntent){								
						activity.startActivity(mTargetIntent);
					}
					activity.startActivity(intent);
					activity.finish();
				}else{
					activity.startActivity(intent);
				}
			} else {
				// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
				// context. setFlags replaces any flags already set on the intent.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				UIUtils.getApplicationContext(mContext).startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void gotoActivityAndTrackerClickEvent(Intent intent,Ad adInfo) {
		// The click tracker is queued before the activity starts, whether or not the start
		// succeeds.
		trackerClickEvent(adInfo);
		gotoActivity(intent,adInfo);
	}

	/** 根据广告返回的值创建一个intent
	 */
	private Intent createIntent4GameHall(String click_url, Ad adInfo) {
		Intent intent = new Intent();
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(click_url);
			Source source = ModelUtils.getSourceStr(adInfo);
			String toGamehallData = source.toString();
			intent.putExtra("source", toGamehallData);
			intent.putExtra("from", toGamehallData);
			intent.setAction(jsonObject.getString(GameHallKeys.ACTION_S));
			putExtra(intent, jsonObject);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} catch (Exception e) {
			return null;
		}
		return intent;
	}
	
	/**
	 * getString throws when TYPE_S is missing, and an empty type is turned into a JSONException as
	 * well, so either case makes the whole intent null. Only the "gamedetail" type carries the
	 * package and game id; the package goes under two keys.
	 */
	private void putExtra(Intent intent, JSONObject jsonObject) throws JSONException {
		String type = jsonObject.getString(GameHallKeys.TYPE_S);
		if (TextUtils.isEmpty(type)) {
			throw new JSONException("type is null");
		}
		if(mEroInfo.mAdType == ConstantPool.AdType.SPLASH){
			intent.putExtra("adType", "launch");
		}

		if ("gamedetail".equals(type)) {
			String packageName = jsonObject.getString(GameHallKeys.PACKAGENAME_S);
			intent.putExtra("packageName", packageName);
			intent.putExtra("target_packagename", packageName);
			intent.putExtra("gameId", jsonObject.getString(GameHallKeys.GAMEID_S));
		}
	}

	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is the set
	 * startActivity can reach with an implicit intent. Any exception counts as no match.
	 */
	private boolean isIntentMatched(Intent intent) {
		try {
			PackageManager pm = mContext.getPackageManager();
			ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info == null) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 根据广告返回的值创建一个intent
	 */
	private Intent createIntent4AppStore(String click_url, Ad adInfo) {
		Intent intent = null;
		try {
			JSONObject jsonObject = new JSONObject(click_url);
			String activity = jsonObject.getString(AppStoreKeys.ACTIVITY_S);
			if (!TextUtils.isEmpty(activity)) {
				intent =new Intent(activity);
				intent.putExtra("PACKAGENAME", jsonObject.getString(AppStoreKeys.PACKAGENAME_S));
				intent.putExtra("GIONEE_DOWNLOAD_APP", jsonObject.getBoolean(AppStoreKeys.GIONEE_DOWNLOAD_APP_B));
				intent.putExtra("CHANNEL", "gn_ad");
				Source source = ModelUtils.getSourceStr(adInfo);
				intent.putExtra("source", source.toJsonObject().toString());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}else{
				return new Intent();
			}
		} catch (Exception e) {
			return null;
		}
		return intent;
	}

	/**
	 * The wrapper forwards every state to the caller's listener and sends the click tracker at
	 * load start when the opportunity is 1, or at load finish when it is 2. On the A_SDK path
	 * mContext is cast to Activity, so it must be one there.
	 */
	private void openWebPage(final Ad adInfo, final ClickAdStateChangListener listener, String click_url) {
		ClickAdStateChangListener webPagClickAdStateChangListener = new ClickAdStateChangListener() {
			@Override
			public void onClickAdStateChang(int adStateWeb) {
				AdLogUtils.i("onClickAdStateChang----" + adStateWeb + EroMsg.formatDate(System.currentTimeMillis()));
				if(listener != null) {
					listener.onClickAdStateChang(adStateWeb);
				}
				if (adInfo.mClickTackerSubmmitOpportunity == 1 && adStateWeb == ClickAdStateChangListener.STATE_WEB_START_LOAD) {
					AdLogUtils.i(StringConstant.WEB_LOAD_START_SEND);
					trackerClickEvent(adInfo);
				} else if (adInfo.mClickTackerSubmmitOpportunity == 2 && adStateWeb == ClickAdStateChangListener.STATE_WEB_LOAD_FINISH) {
					AdLogUtils.i(StringConstant.WEB_LOAD_END_SEND);
					trackerClickEvent(adInfo);
				}
			}
		};
		if (Config.SDK_NAME.equalsIgnoreCase(Config.A_SDK) ) {
			BrowserDialog browserPag = new BrowserDialog((Activity)mContext);
			browserPag.setWebPagLisener(webPagClickAdStateChangListener);
			browserPag.load(click_url,false);
		} else if ("ASDK".equalsIgnoreCase("ASDK")) {
			Intent intent = new Intent(mContext, BrowserActivity.class);
			intent.putExtra(BrowserActivity.URL, click_url);
			JSONObject adDataObject = createH5Data(adInfo);
			intent.putExtra(BrowserActivity.AD_DATA, adDataObject.toString());
			intent.putExtra(BrowserActivity.CTOP, adInfo.mClickTackerSubmmitOpportunity);
			if (adInfo.mClickTackerSubmmitOpportunity == 1 || adInfo.mClickTackerSubmmitOpportunity == 2) {
				gotoActivity(intent,adInfo);// BrowserActivity 在页面开始/加载完成时发送点击监播
			} else {
				// Opportunity values other than 1 or 2 send the click tracker right away, as the
				// browser activity is started.
				gotoActivityAndTrackerClickEvent(intent,adInfo);
			}
		}
	}

	/**
	 * 生成传给H5页面的广告数据
	 */
	private JSONObject createH5Data(Ad adInfo) {
		JSONObject adDataObject = new JSONObject();
		try {
			adDataObject.put("clktrackers", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.CLICK)));
			
			adDataObject.put("dwnlst", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD)));
			adDataObject.put("dwnlst_4g", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD_4G)));
			adDataObject.put("dwnlst_order", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD_ORDER)));
			
			adDataObject.put("dwnltrackers", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED)));
			adDataObject.put("dwnltrackers_4g", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED_4G)));
			adDataObject.put("dwnltrackers_order", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED_ORDER)));
			
			adDataObject.put("intltrackers", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.INSTALLED)));
			
			adDataObject.put("launchtrackers", Arrays.toString(adInfo.mTrackerGroup.get(ConstantPool.TrackerType.LAUNCH)));
			adDataObject.put("deep_link", adInfo.mDeepLink);
			if(adInfo.mGameStoreExtra != null) {
				adDataObject.put("name", adInfo.mGameStoreExtra.name);
				adDataObject.put("slogan", adInfo.mGameStoreExtra.slogan);
				adDataObject.put("icon_url", adInfo.mGameStoreExtra.iconUrl);
				adDataObject.put("dwnl_url", adInfo.mGameStoreExtra.dwnlUrl);
				adDataObject.put("bundle", adInfo.mGameStoreExtra.bundle);
				adDataObject.put("md5", adInfo.mGameStoreExtra.md5);
				adDataObject.put("score", adInfo.mGameStoreExtra.score);
				adDataObject.put("dwnl_cnt", adInfo.mGameStoreExtra.dwnlCnt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return adDataObject;
	}
	
	////////////////////////////////////////////App下载相关start//////////////////////////////////
	/*判断下载还是打开app*/
	public void executeDonwload(Ad adInfo, int networkType, ClickAdStateChangListener listener) {
		// mDownloadPckName is trimmed without a null check, so it must be set for download ads. An
		// installed package opens directly; otherwise the download flow starts.
		String bundle = adInfo.mDownloadPckName.trim();
		if(DownLoadManager.getInstance(mContext).isAppInstalled(bundle)){//完整包名
			openApp(adInfo);
		} else {//app未安装
			loadApppPatchNet(adInfo, networkType, listener);
		}
	}
	
	/**
	 * mTargetIntent starts first. Then DownLoadManager tries the deep link or package, and the
	 * LAUNCH tracker is sent only on success. The boolean lets type-4 clicks fall back to the H5
	 * page.
	 */
	private boolean openApp(Ad adInfo) {
	    gotoActivity(mTargetIntent,adInfo);
        String bundle = TextUtils.isEmpty(adInfo.mDownloadPckName)? "" : adInfo.mDownloadPckName.trim();
        boolean isOpenSuccess = DownLoadManager.getInstance(mContext).openApp(adInfo.mDeepLink, bundle, -1);
        if(isOpenSuccess) {
         submitTracker(adInfo, ConstantPool.TrackerType.LAUNCH);
        }
        AdLogUtils.i(StringConstant.OPPEN_APP+bundle);
        return isOpenSuccess;
	}
	
	/** 联网下载app*/
	private void loadApppPatchNet(final Ad adInfo, int networkType, final ClickAdStateChangListener listener) {
		if(networkType  == NetworkUtils.NET_NONE){
			UIUtils.showToastSafe(StringConstant.NO_NETWORK_TOAST);
			return;
		}
		if (networkType != NetworkUtils.NET_WIFI && UIUtils.getSp().getBoolean("dwlconfirm", true)) {
			if(!(mContext instanceof Activity)){
				return ;
			}
			FlowTipDialogView dialogView = new FlowTipDialogView(mContext);
			final AlertDialog alertDialog = UIUtils.createDialog(dialogView, mContext, Gravity.BOTTOM, 0, 280);
			if(alertDialog==null) {
				return ;
			}
			View negativeView = dialogView.getNegativeView();
			if(negativeView != null) {
				negativeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null) {
							listener.onClickAdStateChang(ClickAdStateChangListener.STATE_OPTION_DIALOG_CANCLE);
						}
						// The negative button still queues the download, with the ORDER type.
						// Unlike downLoadApp, it does not send the click tracker.
						DownLoadManager.getInstance(mContext).downloadWithShow(createDownloadItem(adInfo, listener,ConstantPool.DownloadType.START_DOWNLOAD_ORDER));
						gotoActivity(mTargetIntent,adInfo);
						alertDialog.dismiss();
					}
				});
			}
			View positiveView = dialogView.getPositiveView();
			if(positiveView != null) {
				positiveView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null) {
							listener.onClickAdStateChang(ClickAdStateChangListener.STATE_OPTION_DIALOG_CONFIRM);
						}
						downLoadApp(adInfo, listener, ConstantPool.DownloadType.START_DOWNLOAD_4G);
						alertDialog.dismiss();
					}
				});
			}
			// Cancelling (back key or touch outside) starts only mTargetIntent; no download is
			// queued.
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(listener != null) {
						listener.onClickAdStateChang(ClickAdStateChangListener.STATE_OPTION_DIALOG_CANCLE);
					}
					gotoActivity(mTargetIntent,adInfo);
				}
			});
			// The listener hears STATE_OPTION_DIALOG_OPEN only after all click handlers are
			// attached.
			if(listener != null) {
				listener.onClickAdStateChang(ClickAdStateChangListener.STATE_OPTION_DIALOG_OPEN);
			}
		}else{
			downLoadApp(adInfo, listener, ConstantPool.DownloadType.START_DOWNLOAD_WIF);
		}
	}
	
	/**
	 * Wraps the ad's download item with the start type and a listener that turns download progress
	 * into click-state callbacks for the caller.
	 */
	public DownloadItem createDownloadItem(Ad adInfo, ClickAdStateChangListener listener, int downloadType) {
		DownloadItem item = DownloadUtil.createDownloadItem(adInfo);
		item.setStartDownloadType(downloadType);
		item.setListener(new MyDownloadStateListener(listener));
		return item;
	}
	
	
	
	/**
	 * Maps download events to ClickAdStateChangListener codes. State changes, progress and stop
	 * events are ignored.
	 */
	class MyDownloadStateListener implements DownloadStateListener{
		ClickAdStateChangListener mListener;
		
		public MyDownloadStateListener(ClickAdStateChangListener listener) {
			mListener = listener;
		}

		@Override
		public void onDownloadState(String downloadURL) {
			
		}

		@Override
		public void onDownloadError(DownloadItem item, int errorCode, String reason) {
			if(mListener != null) {
				mListener.onClickAdStateChang(ClickAdStateChangListener.STATE_APP_DOWNLOAD_FIALE);
			}
			// Download errors are also reported with code DOWNLOAD_FAILD and the shown flag set.
			// Example message: "errorCode : 404 , errorMsg : timeout".
			EroMsg eroMsg = new EroMsg();
			eroMsg.mEroCode = ConstantPool.EroType.DOWNLOAD_FAILD;
			eroMsg.mIsShow = "1";
			eroMsg.mErosMsg = "errorCode : "+errorCode+ " , errorMsg : "+reason;
			reportEro(eroMsg,null);
		}

		@Override
		public void onDownloadStart(DownloadItem item) {
			if(mListener != null) {
				mListener.onClickAdStateChang(ClickAdStateChangListener.STATE_APP_DOWNLOAD_START);
			}
		}

		@Override
		public void onDownloading(DownloadItem item) {
		}

		@Override
		public void onDownloaded(DownloadItem item) {
			if(mListener != null) {
				mListener.onClickAdStateChang(ClickAdStateChangListener.STATE_APP_DOWNLOAD_OK);
			}
		}

		@Override
		public void onInstalled(DownloadItem item) {
			if(mListener != null) {
				mListener.onClickAdStateChang(ClickAdStateChangListener.STATE_APP_INSTALLD);
			}
		}

		@Override
		public void onOpened(DownloadItem item) {
			if(mListener != null) {
				mListener.onClickAdStateChang(ClickAdStateChangListener.STATE_APP_OPEN);
			}
		}
		
		@Override
		public void onDownloadStop(DownloadItem item) {
			
		}
		
	}
	
	
	/**
	 * mTargetIntent starts before the download is queued. The click tracker is sent here only for
	 * opportunities 1, 2 and 3.
	 */
	private void downLoadApp(final Ad adInfo,final ClickAdStateChangListener listener, int downloadType) {
		gotoActivity(mTargetIntent,adInfo);
		if(adInfo.mClickTackerSubmmitOpportunity == 3 || adInfo.mClickTackerSubmmitOpportunity == 2
				|| adInfo.mClickTackerSubmmitOpportunity == 1) {
				AdLogUtils.d(StringConstant.SEND_CLICK_TRACKER);
				trackerClickEvent(adInfo);
		}
		DownLoadManager.getInstance(mContext).downloadWithShow(createDownloadItem(adInfo, listener, downloadType));//app下载
	}
	////////////////////////////////////////////App下载相关end//////////////////////////////////
	/**
	 * 只广告展示提交调用该方法，此方法会先判断广告是否已提交，如果提交了就不会再提交
	 * 
	 * @param adInfo
	 *            广告详细
	 */
	@Override
	public synchronized void reportDisplayAd(Ad adInfo) {
	    // With no mAdTime, or an exposure of 0, the display is reported at once. Otherwise it
	    // waits exposure seconds on the UI handler, e.g. 3 → 3000 ms.
	    int exposureTime = 0;
	    if(adInfo.mAdTime != null) {
	        exposureTime = adInfo.mAdTime.exposure;
	    }
		if(exposureTime == 0) {
		    submitDisplayAd(adInfo);
		} else {
		    mAdInfo = adInfo;
		    UIUtils.getUiHandler().postDelayed(mSubmitDisplayAdRunnable, exposureTime*1000);
		}
	}
	
	/**
	 * Cancels a pending delayed display report, e.g. when the ad leaves the screen before the
	 * exposure time ends.
	 */
	public void removeDisplayAdRunnable() {
	    UIUtils.getUiHandler().removeCallbacks(mSubmitDisplayAdRunnable);
	}

	/**
	 * The flag makes the display tracker go out once per Ad. mAdDisplayTime is saved so reportEro
	 * can attach it later.
	 */
	private void submitDisplayAd(Ad adInfo) {
		if (!adInfo.mIsDisplayTrkSubmitted) {
			adInfo.mIsDisplayTrkSubmitted = true;
			adInfo.mAdDisplayTime = System.currentTimeMillis();
			AdLogUtils.i(StringConstant.AD_SHOW + EroMsg.formatDate(adInfo.mAdDisplayTime));
			submitTracker(adInfo, ConstantPool.TrackerType.DISPALY);
		}
	}

	
	/**
	 * The dismissed flag is read when the runnable fires, not when it was posted. It reports
	 * whichever ad mAdInfo holds at that moment.
	 */
	private Runnable mSubmitDisplayAdRunnable = new Runnable() {
        @Override
        public void run() {
            if(!mIsAdViewDismissed) {
                submitDisplayAd(mAdInfo);
            }
        }
	};
	
	/*
	 * 各种埋点提交
	 */
	private void submitTracker(Ad adInfo, int trackerType) {
		if(adInfo != null) {
			TrackersTask task = new TrackersTask(adInfo, trackerType);
			task.setTrackerListener(this);
			MultipleExecutor.executeIOTask(task);
		}
	}
	
	/*
	 * 埋点提交结果回调处理，失败时上报错误
	 */
	@Override
	public void onTrackersRetrun(Ad adInfo, int trackerType, String trackerRetrunMsg) {
		// Any result other than STATE_OK is reported; REPORT_SULTE trackers get code 0 and all
		// others BAD_TRACK. Every result, good or bad, is then passed on to mTrackerListener.
		if (!ConstantPool.STATE_OK.equals(trackerRetrunMsg)) {
			EroMsg eroMsg = new EroMsg();
			eroMsg.mIsShow = "1";
			eroMsg.mEroCode = trackerType == ConstantPool.TrackerType.REPORT_SULTE ? 0 : ConstantPool.EroType.BAD_TRACK;
			eroMsg.mErosMsg = trackerRetrunMsg;
			reportEro(eroMsg, adInfo);
		}
		if (mTrackerListener != null) {
			mTrackerListener.onTrackersRetrun(adInfo, trackerType, trackerRetrunMsg);
		}
	}
	
	/**
	 * 提交非严重性问题和已知异常
	 * isShow ：错误是否显示在报表,1 显示，0隐藏
	 * */
	@Override
	public void reportErro(Ad adInfo, String errorMsg, boolean isErroShown) {
		try {
			AdLogUtils.d("error msg :"+errorMsg);
			int eroCode = -100;
			if(errorMsg.contains(",errorCode:")) {
				eroCode = Integer.parseInt(errorMsg.substring(errorMsg.indexOf(",errorCode:")+11, errorMsg.length()));
			}
			if(!EroMsg.canReportEro(eroCode)) {
				return;
			}
			EroMsg eroMsg = new EroMsg();
			eroMsg.mIsShow = isErroShown ? "1" : "0";
			eroMsg.mEroCode = eroCode;
			eroMsg.mErosMsg = errorMsg;
			reportEro(eroMsg,adInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 上报错误；eroMsg 为空时补报历史错误
	 */
	private void reportEro(EroMsg eroMsg, Ad adInfo) {
		// Nothing is sent while the error switch is off. A null eroMsg only resends stored earlier
		// errors; no new task is created.
		if(!EroMsg.isEroSwith()) {
			return ;
		}
		ReportEroTask reportEroTask = null;
		if (eroMsg == null) {
			ReportEroTask.reProtHisEros();
		} else if (EroMsg.canReportEro(eroMsg.mEroCode)) {
			eroMsg.setRequestId(mEroInfo.mRequestId);
			eroMsg.setAdType(mEroInfo.mAdType);
			// The app id comes from the request parameters. If that is empty, the SSP SDK falls
			// back to Config.sAppId and other SDKs leave it unset. Before any request is made, the
			// constructor's slot id and Config.sAppId are used.
			if (mEroInfo.mAdParameter != null) {
				eroMsg.setAdslotID(mEroInfo.mAdParameter.getAdslotId());
				String appId = mEroInfo.mAdParameter.getAppId();
				if(!TextUtils.isEmpty(appId)) {
				    eroMsg.setAppID(appId);
				} else if(Config.SSP_SDK.equals(Config.SDK_NAME)) {
				    eroMsg.setAppID(Config.sAppId);
				}
			} else {
				eroMsg.setAdslotID(mEroInfo.mAdslotId);
				eroMsg.setAppID(Config.sAppId);
			}

			// The three times come from getAd, onStart and the response callbacks. Any that has
			// not happened yet is still 0.
			eroMsg.setStartAdTime(mEroInfo.mRequestTime);
			eroMsg.setReQestAdTime(mEroInfo.mRequestStartTime);
			eroMsg.setReturnAdTime(mEroInfo.mResponseTime);
			if(adInfo != null) {
			    eroMsg.setDisplayAdTime(adInfo.mAdDisplayTime);
			    eroMsg.setCloseAdTime(adInfo.mAdCloseTime);
			}
			
			reportEroTask = new ReportEroTask(eroMsg);
		}
		if (reportEroTask != null) {
			MultipleExecutor.executeIOTask(reportEroTask);
		}

	}
	@Override
	public void recordAdClose(Ad adInfo) {
		// Stores the close time on the ad for later error reports. With a network, it resends
		// stored earlier errors on an IO thread.
		adInfo.mAdCloseTime = System.currentTimeMillis();
		int networkType = NetworkUtils.getNetworkType();
		if(networkType != NetworkUtils.NET_NONE) {
			MultipleExecutor.executeIOTask(new Runnable() {
				@Override
				public void run() {
					ReportEroTask.reProtHisEros();
				}
			});
		}

	}
	
	@Override
	public boolean isViewCovered(View adView,float shieldRate) {
		try {
			// shieldRate is clamped to [0, 1]. A view that is not visible at all counts as
			// covered.
			shieldRate = shieldRate < 0 ? 0 : (shieldRate > 1 ? 1 : shieldRate);
			float adViewArea = adView.getMeasuredHeight() * adView.getMeasuredWidth();
			View currentView = adView;
			
			Rect currentViewRect = new Rect();
			boolean isViewVisible = currentView.getGlobalVisibleRect(currentViewRect);
			AdLogUtils.i("currentViewRect:"+currentViewRect.toShortString());
			if (!isViewVisible)
			{
				return true;
			}
			float visibleHeight = currentViewRect.bottom - currentViewRect.top;
			float visibleWidth = currentViewRect.right - currentViewRect.left;
			float currentViewArea = visibleHeight * visibleWidth;
			// Example: a 100×200 ad (area 20000) with a 100×100 visible part gives 0.5; with a
			// rate of 0.6 it counts as covered.
			float scale = currentViewArea / adViewArea;
			if (scale < shieldRate)
			{
				return true;
			}
			// 逐级检查父容器中位于当前view之上的兄弟view的遮盖面积
			while (currentView.getParent() instanceof ViewGroup) {
				ViewGroup currentParent = (ViewGroup) currentView.getParent();
				if (currentParent.getVisibility() != View.VISIBLE) {
					return true;
				}
				// Starts at the child count so that, if the view is not found among the children,
				// the sibling loop runs zero times.
				int currentIndex = currentParent.getChildCount();
				for (int i = 0; i < currentParent.getChildCount(); i++) {
					if (currentParent.getChildAt(i) == currentView) {
						currentIndex = i;
						break;
					}
				}
				for (int i = currentIndex + 1; i < currentParent.getChildCount(); i++) {
					Rect viewRect = new Rect();
					adView.getGlobalVisibleRect(viewRect);
					View view = currentParent.getChildAt(i);
					Rect otherViewRect = new Rect();
					view.getGlobalVisibleRect(otherViewRect);
					
					boolean isTransparent = false;
					Drawable drawable = view.getBackground();
					if(drawable != null && drawable instanceof ColorDrawable)
					{
						isTransparent = ((ColorDrawable) drawable).getColor() == Color.TRANSPARENT;
					}
					AdLogUtils.i("viewRect:"+viewRect.toShortString());
	                AdLogUtils.i("otherViewRect:"+otherViewRect.toShortString());
					// Siblings are skipped if they are not visible, have a transparent
					// ColorDrawable, do not intersect the ad, or have no background and are not
					// clickable.
					if (view.getVisibility() != View.VISIBLE || isTransparent || !Rect.intersects(viewRect, otherViewRect) || (view.getBackground() == null && !view.isClickable()))
					{
						continue;
					}
					// Overlap rectangle. Example: ad (0,0,100,200) and sibling (0,150,100,300)
					// give (0,150,100,200) → 5000 / 20000 = 0.25. It counts only if the ratio is
					// greater than shieldRate.
					int left = Math.max(viewRect.left, otherViewRect.left);
					int top = Math.max(viewRect.top, otherViewRect.top);
					int right = Math.min(viewRect.right, otherViewRect.right);
					int bottom = Math.min(viewRect.bottom, otherViewRect.bottom);
					float square = 0.0f;
					if (left >= right || top >= bottom) {
						square = 0.0f;
					} else {
						float width = right - left;
						float height = bottom - top;
						square = width * height;
					}
					float coverScale = square / adViewArea;
					if (coverScale > shieldRate) {
						return true;
					}
				}
				currentView = currentParent;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when no check finds the ad covered, or after an exception was printed.
		return false;
	}
	
	/**
	 * Per-request data that reportEro copies into each error message; shared by one controller's
	 * request and error paths.
	 */
	public static class EroInfo {
	    public String mRequestId;
        public ConstantPool.AdType mAdType;
        public AdParameter mAdParameter;
        public String mAdslotId;
        public long mRequestTime;
        public long mRequestStartTime;
        public long mResponseTime;
    }

	@Override
	public void loadImage(View view, String url) {
		// Delegates to ImageLoader for the given view and URL.
		ImageLoader.load(view, url);
	}

	@Override
	public AdInnerViewInterface getAdInnerView(Context context,int screen_width) {
		// Builds an AdInnerView sized from the screen width.
		return new AdInnerView(context, screen_width);
	}
	
	@Override
	public AdInnerViewInterface getAdInnerView(Context context,int width,int height) {
		// Builds an AdInnerView with an explicit width and height.
		return new AdInnerView(context, width, height);
	}
    @Override
    public void setTargetIntent(Intent targetIntent) {
        this.mTargetIntent = targetIntent;
    }
}
