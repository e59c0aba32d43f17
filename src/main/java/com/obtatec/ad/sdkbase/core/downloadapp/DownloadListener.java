/*
 * Callbacks DownloadProcessor fires over one download's life: start, throttled progress, finish,
 * stop, and error with code and message.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

public interface DownloadListener {

    void onStart(DownloadItem downItem);

    void onProcessing(DownloadItem downItem);

    void onFinish(DownloadItem downItem);

    void onStop(DownloadItem downItem);

    void onError(DownloadItem downItem, int errorCode, String errorMsg);

}
