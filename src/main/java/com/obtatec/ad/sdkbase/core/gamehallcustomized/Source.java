/*
 * Holds the app id, an ad marker and three tracker strings (click, start-download and downloaded),
 * plus an ad object. toJsonObject writes the text fields under the same key constants that
 * DownLoadAdReceiver reads back from its broadcast. The ad object is kept only in memory and is
 * never written to JSON.
 */
package com.obtatec.ad.sdkbase.core.gamehallcustomized;

import com.obtatec.ad.sdkbase.common.AbsAd;

import org.json.JSONObject;

public class Source {

    /**
     * DownLoadAdReceiver looks fields up under these keys, so renaming one breaks parsing on the
     * receiving side.
     */
    public static final String APPID = "appid";
    public static final String GN_AD = "gn_ad";
    public static final String CLICK = "click";
    public static final String START_DOWNLOADED_TRACKER = "startloadedTracker";
    public static final String DOWNLOADED_TRACKER = "downloadedTracker";

    /**
     * Tracker values are kept as single strings, in the bracketed, comma-separated form that
     * DownLoadAdReceiver.onDownloadState splits.
     */
    private String downloadedTracker ,startloadedTracker ,clickTracker, appid, mGnAd;
    private AbsAd.Ad mAdinfo;

    public String getDownloadedTracker() {
        return downloadedTracker;
    }

    public void setDownloadedTracker(String downloadedTracker) {
        this.downloadedTracker = downloadedTracker;
    }

    public String getStartloadedTracker() {
        return startloadedTracker;
    }

    public void setStartloadedTracker(String startloadedTracker) {
        this.startloadedTracker = startloadedTracker;
    }

    public String getClickTracker() {
        return clickTracker;
    }

    public void setClickTracker(String clickTracker) {
        this.clickTracker = clickTracker;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getGnAd() {
        return mGnAd;
    }

    public void setGnAd(String gnAd) {
        this.mGnAd = gnAd;
    }

    public AbsAd.Ad getAdinfo() {
        return mAdinfo;
    }

    public void setAdinfo(AbsAd.Ad adinfo) {
        mAdinfo = adinfo;
    }

    /**
     * With org.json, putting a null value leaves the key out. So any unset field is missing from
     * the result, and the receiver's getString for it throws.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(APPID, getAppid());
            jsonObject.put(GN_AD, getGnAd());
            jsonObject.put(CLICK, getClickTracker());
            jsonObject.put(START_DOWNLOADED_TRACKER, getStartloadedTracker());
            jsonObject.put(DOWNLOADED_TRACKER, getDownloadedTracker());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Returns the JSON text form, suitable as the "source" extra that DownLoadAdReceiver
        // parses.
        return toJsonObject().toString();
    }
}
