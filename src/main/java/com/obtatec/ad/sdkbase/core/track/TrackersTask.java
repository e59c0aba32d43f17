/*
 * Reports ad tracking URLs by HTTP GET and keeps the ones that fail for a later retry. run sends
 * each URL through reprotTracker and records every result in a JSON summary. It then passes the
 * listener ConstantPool.STATE_OK, that summary, or an error text. Failed URLs are saved through
 * TrackerDao. reprotTrackerCache later resends the saved URLs and deletes the rows that were
 * delivered.
 */
package com.obtatec.ad.sdkbase.core.track;

import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.listeners.TrackerTaskListener;
import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONStringer;

public class TrackersTask implements BaseTask {

	private String[] mTrackerUrls;
	private AbsAd.Ad mAdInfo;
	private TrackerTaskListener mTrackerListener;
	private int mTrckType = -1;
	private JSONStringer mTrackJonsString;
	private String taskName = "trackers";

	public TrackersTask(AbsAd.Ad adInfo, int trckType) {
		// Takes the URL list for this track type from the ad's tracker group. mAdInfo is set only
		// here, so listeners of tasks built by the other constructors receive a null ad.
		this(trckType, adInfo.mTrackerGroup.get(trckType));
		mAdInfo = adInfo;
	}

	public TrackersTask(String... trackerUrls) {
		mTrackerUrls = trackerUrls;
		mTrackJonsString = new JSONStringer();
	}

	public TrackersTask(int trckType, List<String> trackerUrlList) {
		mTrckType = trckType;
		mTrackerUrls = trackerUrlList.toArray(new String[trackerUrlList.size()]);
		mTrackJonsString = new JSONStringer();
	}

	public TrackersTask(int trckType, String... trackerUrls) {
		mTrckType = trckType;
		mTrackerUrls = trackerUrls;
		mTrackJonsString = new JSONStringer();
	}

	public void setTrackerListener(TrackerTaskListener trackerListener) {
		mTrackerListener = trackerListener;
	}

	@Override
	public LaunchMode getLaunchMode() {
		return LaunchMode.ADD_NEW;
	}

	@Override
	public void run() {
		try {
			if (mTrackerUrls != null && mTrackerUrls.length > 0) {
				if (doTracker()) {
					if (mTrackerListener != null) {
						mTrackerListener.onTrackersRetrun(mAdInfo, mTrckType, ConstantPool.STATE_OK);
					}
				} else {
					if (mTrackerListener != null) {
						mTrackerListener.onTrackersRetrun(mAdInfo, mTrckType, mTrackJonsString.toString());
					}
				}
			} else {
				if (mTrackerListener != null) {
					mTrackerListener.onTrackersRetrun(mAdInfo, mTrckType, "TrackerUrls is null");
				}
			}
		} catch (JSONException e) {
			if (mTrackerListener != null) {
				mTrackerListener.onTrackersRetrun(mAdInfo, mTrckType, e.toString());
			}
			AdLogUtils.w(e);
		}
	}

	/**
	 * Builds JSON such as {"track_type":2,"details":{"0":"1","1":"httpcode:404,..."}}, with one
	 * key per URL index. For [a, b, c] where only b fails, a and c are dropped from trackList, so
	 * [b] is saved and false is returned.
	 */
	private boolean doTracker() throws JSONException {
		boolean succes = true;
		mTrackJonsString.object();
		mTrackJonsString.key("track_type").value(mTrckType);
		mTrackJonsString.key("details").object();
	
		List<String> trackList = new ArrayList<String>(Arrays.asList(mTrackerUrls));
		for (int i = 0; i < mTrackerUrls.length; i++) {
			String url = mTrackerUrls[i];
			AdLogUtils.d(url);
			String resultMsg = reprotTracker(url);
			boolean isOk = resultMsg.equals("1");
			if (isOk) {
				// remove drops only the first equal entry, so a URL listed twice stays in the list
				// once if only one copy is delivered.
				trackList.remove(mTrackerUrls[i]);
			}
			succes &= isOk;
			mTrackJonsString.key(i + "").value(resultMsg);
		}
		mTrackJonsString.endObject();
		mTrackJonsString.endObject();
		if (!succes) {
			AdLogUtils.d(" doTracker fail !!!");
			AdLogUtils.i("kkkkkk:addTracker");
			new TrackerDao().addTracker(trackList);
		}
		return succes;
	}

	/**
	 * Being static and synchronized, two calls of this method never run at the same time.
	 */
	public static synchronized void reprotTrackerCache() {
		TrackerDao trackerDao = new TrackerDao();
		Map<String, String> caches = trackerDao.getTrackerCaches();

		if (caches != null && !caches.isEmpty()) {

			Set<String> ids = caches.keySet();

			// Removing through the iterator also removes the entry from caches, because ids is its
			// key view. Afterward ids holds only the delivered rows; failed rows stay stored until
			// they expire.
			for (Iterator<String> iterator = ids.iterator(); iterator.hasNext();) {
				String id = iterator.next();
				String msg = reprotTracker(caches.get(id));
				if (!msg.equals("1")) {
					iterator.remove();
				}
			}
			trackerDao.removeTrackerCaches(ids);
		}
	}

	/**
	 * Returns "1" on success and an error text otherwise; an empty URL gives "", which callers
	 * count as a failure.
	 */
	private static String reprotTracker(String url) {
		HttpHelper.HttpResult result = null;
		if (TextUtils.isEmpty(url)) {
			return "";
		} else {
			try {
				// Fills the ${User-Agent} placeholder with the URL-encoded user agent saved in
				// shared preferences, or with an empty string when none is saved.
				url = url.replace("${User-Agent}", URLEncoder.encode(UIUtils.getSp().getString(Config.UA_KEY, ""), "utf-8"));
				AdLogUtils.d("监播Url： ");
				AdLogUtils.d(url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				result = HttpHelper.get(url);
				if (result != null) {
					int code = result.getCode();
					// Any 2xx or 3xx code counts as delivered: 302 gives "1", while 404 gives the
					// error text with the URL.
					if (code >= 200 && code < 400) {
						return "1";
					} else {
						return "httpcode:" + code + ",Msg:" + HttpHelper.HttpResult.getMsgByEorroCode(code) + ",url--->" + url;
					}
				} else {
					return "HttpResult is null ;Net Exception--->" + url;
				}
			} finally {
				if (result != null) {
					result.close();
				}
			}

		}
	}

	@Override
	public String getName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

}
