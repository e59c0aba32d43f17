/*
 * Holds the URL and length of one download started from a web page. It resolves the APK's package
 * name through the DownLoadManager record for that URL.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import com.obtatec.ad.sdkbase.common.utils.UIUtils;

/**
 * 网页中发起的一次下载：下载地址和长度，以及下载得到的apk的包名
 */
public class AppInfo {

    private String mDownloadUrl;
    private long mContentLength;

    public AppInfo(String downloadUrl, long contentLength) {
        mDownloadUrl = downloadUrl;
        mContentLength = contentLength;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * 从该地址下载到本地的apk中读出的包名；还没有下载记录或文件时为""
     */
    public String getPackageName() {
        // The record is looked up on every call, so the name becomes available once
        // DownLoadManager knows the URL.
        DownloadItem item = DownLoadManager.getInstance(UIUtils.getContext()).getDownloadItem(mDownloadUrl);
        if (item == null) {
            return "";
        }
        return item.getPackageName(UIUtils.getContext());
    }
}
