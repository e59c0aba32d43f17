/*
 * Holds the mutable state of one app download: source URL, save path, tracker strings, expected
 * and written byte counts, ETag, state code and callbacks. One instance is shared by several
 * parties. DownloadTask reads the byte counts to build its Range header, and DownloadProcessor
 * updates counts, ETag and state while it writes the file. Outside code can also change the state.
 * Beyond plain getters and setters, it derives the package name from the saved file on demand and
 * compares items by download URL.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;

public class DownloadItem {

    /**
     * Download State Define
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_PUSE = 3;
    public static final int STATE_INTERRUPT = 4;
    public static final int STATE_FINISH = 5;
    public static final int STATE_INSTALLED = 6;
    public static final int STATE_CANCEL = 7;
    public static final int STATE_INSTALLING = 8;

    private String mDownLoadUrl;
    private String mDescription;
    private String mSavePath;
    private String mDownloadedTracker;
    private String mDownloaded4gTracker;
    private String mDownloadedOrderTracker;
    private String mInstalledTracker;
    private String mOpenTracker;
    private String mStartDownloadTracker;
    private String mStart4gDownloadTracker;
    private String mStartOrderDownloadTracker;
    private String mName;
    private String mClickTracker;
    private String mLaunchTrackers;

    // expiration time ,default one day.
    private long mExpirationTime = 24 * 3600 * 1000;

    private String mPackageName;

    private Notification.Builder mBuilder;

    private int mReTryTime;

    /**
     * Bytes already written to the save file. DownloadTask refreshes it from the file length
     * before a resume, and DownloadProcessor advances it by each chunk it writes. It is reset to 0
     * whenever the download must restart.
     */
    private long mLocalFileSize;
    /**
     * Total expected size, where 0 means unknown. At 0, DownloadProcessor takes the length of the
     * next response and DownloadTask skips reading the file length. A download only finishes when
     * this is non-zero and equals mLocalFileSize, for example 10,000 and 10,000.
     */
    private long mCurrentFileSize;
    private int mHasReTryTime;
    /**
     * DownloadProcessor's copy loop checks this after every read. Setting PUSE, INTERRUPT or
     * CANCEL from elsewhere therefore stops the copy and leads to onStop; the processor itself
     * sets DOWNLOADING, FINISH and INTERRUPT.
     */
    private int mCurrentState;
    private int mNetType = 2;
    /**
     * Expected MD5 in hex. When non-empty, the finished file must match it, ignoring case and
     * surrounding spaces.
     */
    private String mFileMd5;

    /**
     * ETag from the first response, or the download URL when the server sent none. A different
     * value on a later response makes DownloadProcessor restart from byte 0.
     */
    private String mETag;
    private DownloadStateListener mDownloadStateListener;
    private int mStartDownloadType;

    private String mDeeplink;

    public String getDeeplink() {
        return mDeeplink;
    }

    public void setDeeplink(String deeplink) {
        this.mDeeplink = deeplink;
    }

    public int getStartDownloadType() {
        return mStartDownloadType;
    }

    public void setStartDownloadType(int startDownloadType) {
        this.mStartDownloadType = startDownloadType;
    }

    public String getFileMd5() {
        return mFileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.mFileMd5 = fileMd5;
    }

    public DownloadStateListener getListener() {
        return mDownloadStateListener;
    }

    public void setListener(DownloadStateListener listener) {
        this.mDownloadStateListener = listener;
    }

    public int getNetType() {
        return mNetType;
    }

    public void setNetType(int netType) {
        this.mNetType = netType;
    }

    /**
     * Lazily fills the package name from the archive at mSavePath. An empty result is stored as
     * is, so each later call parses the file again until it yields a name.
     */
    public String getPackageName(Context context) {
        if (TextUtils.isEmpty(mPackageName)) {
            setPackageName(getPackageName4File(context, mSavePath));
        }
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStartDownloadTracker() {
        return mStartDownloadTracker;
    }

    public String getStart4gDownloadTracker() {
        return mStart4gDownloadTracker;
    }

    public String getStartOrderDownloadTracker() {
        return mStartOrderDownloadTracker;
    }

    public void setStartDownloadTracker(String startDownloadTracker) {
        this.mStartDownloadTracker = startDownloadTracker;
    }

    public void setStart4gDownloadTracker(String start4gDownloadTracker) {
        this.mStart4gDownloadTracker = start4gDownloadTracker;
    }

    public void setStartOrderDownloadTracker(String startOrderDownloadTracker) {
        this.mStartOrderDownloadTracker = startOrderDownloadTracker;
    }

    public void setDownloadedTracker(String downloadedTracker) {
        this.mDownloadedTracker = downloadedTracker;
    }

    public void setDownloaded4gTracker(String downloaded4gTracker) {
        this.mDownloaded4gTracker = downloaded4gTracker;
    }

    public void setDownloadedOrderTracker(String downloadedOrderTracker) {
        this.mDownloadedOrderTracker = downloadedOrderTracker;
    }

    public void setInstalledTracker(String installedTracker) {
        this.mInstalledTracker = installedTracker;
    }

    public void setExpirationTime(long expirationTime) {
        this.mExpirationTime = expirationTime;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }

    public void setOpenTracker(String openTracker) {
        this.mOpenTracker = openTracker;
    }

    public void setClickTracker(String clickTracker) {
        this.mClickTracker = clickTracker;
    }

    public void setBuilder(Notification.Builder builder) {
        this.mBuilder = builder;
    }

    public String getDownloadedTracker() {
        return mDownloadedTracker;
    }

    public String getDownloaded4gTracker() {
        return mDownloaded4gTracker;
    }

    public String getDownloadedOrderTracker() {
        return mDownloadedOrderTracker;
    }

    public String getInstalledTracker() {
        return mInstalledTracker;
    }

    public String getOpenTracker() {
        return mOpenTracker;
    }

    public String getClickTracker() {
        return mClickTracker;
    }

    public String getName() {
        return mName;
    }

    public Notification.Builder getBuilder() {
        return mBuilder;
    }

    public String getDownLoadUrl() {
        return mDownLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.mDownLoadUrl = downLoadUrl;
    }

    public String getLaunchTrackers() {
        return mLaunchTrackers;
    }

    public void setLaunchTrackers(String launchTrackers) {
        this.mLaunchTrackers = launchTrackers;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String savePath) {
        this.mSavePath = savePath;
    }

    public int getReTryTime() {
        return mReTryTime;
    }

    public void setReTryTime(int reTryTime) {
        this.mReTryTime = reTryTime;
    }

    public long getLocalFileSize() {
        return mLocalFileSize;
    }

    public void setLocalFileSize(long localFileSize) {
        this.mLocalFileSize = localFileSize;
    }

    public int getHasReTryTime() {
        return mHasReTryTime;
    }

    public void setHasReTryTime(int hasReTryTime) {
        this.mHasReTryTime = hasReTryTime;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(int currentState) {
        this.mCurrentState = currentState;
    }

    public long getCurrentFileSize() {
        return mCurrentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.mCurrentFileSize = currentFileSize;
    }

    public String geteTag() {
        return mETag;
    }

    public void seteTag(String eTag) {
        this.mETag = eTag;
    }

    /**
     * Asks PackageManager to parse the archive at filePath. getPackageArchiveInfo gives null when
     * the file is missing or cannot be parsed, and this method then returns an empty string
     * instead of null.
     */
    public String getPackageName4File(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.applicationInfo.packageName;
        }
        return "";
    }

    @Override
    public String toString() {
        // Leaves out the start, launch and MD5 fields, the net and start types, the deeplink and
        // the listener.
        return "DownloadItem{" +
                "downLoadUrl='" + mDownLoadUrl + '\'' +
                ", description='" + mDescription + '\'' +
                ", savePath='" + mSavePath + '\'' +
                ", downloadedTracker='" + mDownloadedTracker + '\'' +
                ", mDownloaded4gTracker='" + mDownloaded4gTracker + '\'' +
                ", mDownloadedOrderTracker='" + mDownloadedOrderTracker + '\'' +
                ", installedTracker='" + mInstalledTracker + '\'' +
                ", openTracker='" + mOpenTracker + '\'' +
                ", name='" + mName + '\'' +
                ", clickTracker='" + mClickTracker + '\'' +
                ", expirationTime=" + mExpirationTime +
                ", packageName='" + mPackageName + '\'' +
                ", builder=" + mBuilder +
                ", reTryTime=" + mReTryTime +
                ", localFileSize=" + mLocalFileSize +
                ", currentFileSize=" + mCurrentFileSize +
                ", hasReTryTime=" + mHasReTryTime +
                ", currentState=" + mCurrentState +
                ", eTag='" + mETag + '\'' +
                '}';
    }

    /**
     * Two items are equal when their download URLs are equal. o must be a DownloadItem and this
     * item's URL must be set, or the cast or the call throws.
     */
    @Override
    public boolean equals(Object o) {
        return getDownLoadUrl().equals(((DownloadItem) o).getDownLoadUrl());
    }
}
