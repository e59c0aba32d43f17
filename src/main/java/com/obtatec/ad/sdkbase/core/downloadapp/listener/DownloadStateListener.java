/*
 * Callbacks that report each stage of one download item's life, from start and progress through
 * error, stop, install and app launch.
 */
package com.obtatec.ad.sdkbase.core.downloadapp.listener;

import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;

//定义DownloadStateListener为接口集合反馈回调。
public interface DownloadStateListener {

    void onDownloaded(DownloadItem downloadItem);

    void onDownloading(DownloadItem downloadItem);

    void onDownloadStart(DownloadItem downloadItem);

    /**
     * DownloadReceiver also calls this when a download is cancelled, passing error code 0 and
     * StringConstant.FILE_DOWNLOAD_ERROR.
     */
    void onDownloadError(DownloadItem downloadItem, int errorCode, String message);

    void onDownloadStop(DownloadItem downloadItem);

    void onDownloadState(String url);

    void onInstalled(DownloadItem downloadItem);

    void onOpened(DownloadItem downloadItem);
}
