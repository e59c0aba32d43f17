/*
 * Base class for each ad format, tying a slot id to an AdController that does the actual request,
 * reporting and view checks. The constructor registers this object as the controller's state
 * listener, so controller failures come back through onAdError. requestAd uses a static map,
 * shared by every subclass, to stop a second request for a slot that already has one pending.
 * Errors go to the app's listener on the calling thread for synchronous requests, or on the main
 * thread otherwise. The nested Ad class holds one ad's data, and its setters fill in default
 * timeouts per ad type.
 */
package com.obtatec.ad.sdkbase.common;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.obtatec.ad.sdkbase.common.interfaces.AdControlInterface;
import com.obtatec.ad.sdkbase.common.listeners.AdErrorListener;
import com.obtatec.ad.sdkbase.common.listeners.AdStateChangListener;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.adproxy.AdController;

import java.util.UUID;

public abstract class AbsAd<T extends AdErrorListener> implements AdStateChangListener {
	protected Context mContext;
	protected Intent mTargetIntent;
	protected AdControlInterface mAdController;
	protected String mAdSlotId;
	protected T mAdListener;
	protected Ad mAdInfo;
	protected ConstantPool.AdType mAdType;
	protected boolean mIsAdShowing;

	/**
	 * Maps an instance's hashCode to the slot id it is requesting, at most one entry per instance.
	 * handleAdError removes the entry, except for INVALID_ID errors.
	 */
	protected static final SparseArray<String> sRequestAdIds = new SparseArray<>();

	protected AbsAd(Context context, String adSlotId) {
		mContext = context;
		mAdSlotId = adSlotId;
		// Passing this as the listener routes the controller's callbacks, including onAdError,
		// back into this class.
		mAdController = new AdController(context, adSlotId, this);
	}

	public void setTargetIntent(Intent targetIntent){
		mTargetIntent = targetIntent;
		mAdController.setTargetIntent(mTargetIntent);
	}

	public Intent getTargetIntent(){
		return mTargetIntent;
	}

	/**
	 * A null argument is ignored, so an earlier listener stays in place.
	 */
	public void setHjAdListener(T listener) {
		if(null != listener){
			mAdListener = listener;
		}
	}

	@Override
	public void onStart(){

	}

	@Override
	public void onAdError(final String errorMsg, final int errorCode, boolean isSyncRequest) {
		// Synchronous requests notify the listener directly; asynchronous ones post to the main
		// thread. The report and log below run on the calling thread in both cases, so for async
		// requests they can happen before the listener is told.
		if(isSyncRequest){
			handleAdError(errorMsg, errorCode);
		}else{
			UIUtils.runInMainThread(new Runnable() {
				@Override
				public void run() {
					handleAdError(errorMsg, errorCode);
				}
			});
		}
		String msg = "errorMsg:" + errorMsg + ",errorCode:" + errorCode;
		mAdController.reportErro(mAdInfo, msg, mIsAdShowing);
		AdLogUtils.e(errorMsg);
	}

	private void handleAdError(String errorMsg, int errorCode){
		// INVALID_ID is what requestAd raises when the slot is already queued; in that case this
		// instance never added an entry, so nothing is removed.
		if(ConstantPool.EroType.INVALID_ID != errorCode){
			sRequestAdIds.remove(hashCode());
		}
		if (null != mAdListener) {
			mAdListener.onAdError(errorMsg, errorCode);
		}
	}
	
	protected void requestAd(int[] size, boolean isSyncRequest) {
		// The lock is the concrete subclass's Class object, so the check-then-put sequence is
		// serialized among instances of the same subclass.
		synchronized (this.getClass()) {
			AdLogUtils.i("call requestAd() ");
			if (!isEnqueued(mAdSlotId)) {
				// API and NATIVE requests are never recorded, so they can request the same slot
				// concurrently. Other types register before calling the controller, so a later
				// request for the same slot is seen as queued.
				if(mAdType != ConstantPool.AdType.API && mAdType != ConstantPool.AdType.NATIVE){
					sRequestAdIds.put(hashCode(), mAdSlotId);
				}
				mAdController.requestAd(mAdType.getType(), size, isSyncRequest);
			} else if (null != mAdListener) {
				// With a listener, the duplicate becomes an INVALID_ID error, which onAdError also
				// reports to the controller; without one, only a warning is logged.
				onAdError(StringConstant.ONE_ADSOLT_SUPPORT, ConstantPool.EroType.INVALID_ID, isSyncRequest);
			} else {
				AdLogUtils.w(StringConstant.ONE_ADSOLT_SUPPORT);
			}
		}
	}

	/**
	 * Linear scan over the map's values. A null or empty id never counts as queued. Example: with
	 * entries {123:"s1"}, "s1" gives true and "s2" gives false.
	 */
	private boolean isEnqueued(String adId) {
		if (TextUtils.isEmpty(adId)) {
			return false;
		}

		int len = sRequestAdIds.size();
		for (int i = 0; i < len; i++) {
			String currId = sRequestAdIds.valueAt(i);
			if (adId.equals(currId)) {
				return true;
			}
		}
		return false;
	}
	
	protected boolean isViewCovered(View view, float shieldRate){
		return mAdController.isViewCovered(view, shieldRate);
	}

	/**
	 * Data for one received ad, filled through public fields and setters. Each instance gets its
	 * own random mAdUUID when it is created.
	 */
	public static class Ad implements Parcelable {
		public final String mAdUUID = UUID.randomUUID().toString();

		public static final int CREATE_TYPE_NONE = 0;
		public static final int CREATE_TYPE_TEXT = 1;
		public static final int CREATE_TYPE_IMAGE = 2;
		public static final int CREATE_TYPE_MIX = 3;
		public static final int CREATE_TYPE_H5 = 4;
        public static final int CREATE_TYPE_NATIVE = 5;

		public String mAdSlotId;
		public long mAdDisplayTime;
		public long mAdCloseTime;
		public boolean mIsPush;
		public int mAdType;
		public int mAdCp;
		public int mInteractionType;
		public String mDeepLink;
		public String mDownloadPckName;
		public int mCreativeType;
		public Mix mMix;
		public Nativ mNativ;
		public SparseArray<String[]> mTrackerGroup;

		public int mLogoSwitch;
		public String mLogoUrl;
		public int mAdWidth;
		public int mAdHeight;
		public String mAppName;
		public String mImgurl;
		public String mH5Url;
		public byte[] mImgByte;

		/**
		 * Held in milliseconds. It is a double because setRequestTimeout accepts fractional
		 * seconds.
		 */
		public double mRequestTimeout;
		public int mRenderTimeout;
		public int mClickTackerSubmmitOpportunity;

		public String mDownloadUrl;

		public int mLogSource;

		public void setDownloadUrl(String downloadUrl) {
			mDownloadUrl = downloadUrl;
		}

		public String mClickUrl = "";
		public KeyGuard mKeyGuard;
		public AdTrackerTime mAdTime;

		public void setAppName(String appName) {
			mAppName = appName;
		}

		/**
		 * Changing the ad type resets both timeouts to that type's defaults, so custom timeouts
		 * must be set after calling setAdType.
		 */
		public void setAdType(int adType) {
			mAdType = adType;
			setRequestTimeout(0);
			setRenderTimeout(0);
		}

		/**
		 * Changing the interaction type resets mClickTackerSubmmitOpportunity to the default for
		 * the new type.
		 */
		public void setInteractionType(int interactionType) {
			mInteractionType = interactionType;
			setClickTackerSubmmitOpportunity(0);
		}

		// 0 selects the default for the ad type; other values are seconds
		public void setRequestTimeout(double requestTimeout) {
			// Example: type 2 (SPLASH) gets 1800 ms, while types 1, 3, 4 and any other type get
			// 3000 ms. A non-zero value of 1.5 seconds becomes 1500 ms.
			if (0 == requestTimeout){
				switch (mAdType){
					case 1:
					case 3:
					case 4:
						mRequestTimeout = Config.AD_REQUEST_TIME_OUT;
						break;
					case 2:
						mRequestTimeout = Config.SPLASHAD_REQUEST_TIME_OUT;
						break;
					default:
						mRequestTimeout = Config.AD_REQUEST_TIME_OUT;
						break;
				}
			} else {
				mRequestTimeout = requestTimeout*1000;
			}
		}

		// 0 selects the default for the ad type; other values are seconds
		public void setRenderTimeout(int renderTimeout) {
			// Every ad type gets the same 2000 ms default. A non-zero value of 5 seconds becomes
			// 5000 ms.
			if (0 == renderTimeout){
				switch (mAdType){
					case 1:
					case 2:
					case 3:
					case 4:
						mRenderTimeout = Config.AD_RENDER_TIME_OUT;
						break;
					default:
						mRenderTimeout = Config.AD_RENDER_TIME_OUT;
						break;
				}
			} else {
				mRenderTimeout = renderTimeout*1000;
			}
		}

		// 0 selects the default for the interaction type
		public void setClickTackerSubmmitOpportunity(int clickTackerSubmmitOpportunity) {
			// Interaction types 0 and 1 map to 2, type 2 maps to 4, and type 3 maps to 3. Any
			// other type leaves the field at its current value, which is 0 if it was never set.
			if (0 == clickTackerSubmmitOpportunity){
				switch (mInteractionType){
					case 0:
					case 1:
						mClickTackerSubmmitOpportunity = 2;
						break;
					case 2:
						mClickTackerSubmmitOpportunity = 4;
						break;
					case 3:
						mClickTackerSubmmitOpportunity = 3;
						break;
					default:
						break;
				}
			} else {
				mClickTackerSubmmitOpportunity = clickTackerSubmmitOpportunity;
			}
		}

		public boolean mUseDefaltClickPolicy = true;

		public GameStoreExtra mGameStoreExtra;

		public boolean mIsDisplayTrkSubmitted;
		public boolean mIsClickTrkSubmitted;
		public boolean mIsLoadTrkSubmitted;
		public boolean mIsOpenTrkSubmitted;
		public boolean mIsInstallTrkSubmitted;

		public static class Nativ{
			public int type;
			public String title;
			public String[] imgurl;
			public String source;
			public String subTitle;
			public String[]  imgmd5;

		}

		public static class Mix {
			public String title;
			public String textColor;
			public String bgColor;
			public String imgurl;
			public String acimgurl;
			public byte[] icon;
			public byte[] acicon;
			public String subTitle;
		}

		public static class AdTrackerTime {
			public int force;
			public int skip = 3;
			public int delay;
			public int exposure;
		}

		public static class GameStoreExtra{
			public int versionCode;
			public int id;
			public int score;
			public String name;
			public String iconUrl;
			public String slogan;
			public String category;
			public String dwnlUrl;
			public String appId;
			public String bundle;
			public String version;
			public String source;
			public String dwnlCnt;
			public String size;
			public String updateInfo;
			public String subCategory;
			public String categoryName;
			public String md5;
			public String deepLink;
			public String keywords;
			public String desc;
		}

		public static class KeyGuard{
			public long adExpire;
			public int adCp;
			public int delay;
			public String clickUrl;
			public String tid;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}
	}
}
