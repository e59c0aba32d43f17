/*
 * Callbacks from AbsNetTask.run: onStart comes first, then a data, HTTP-error or network-failure
 * callback, each given the task's sync flag.
 */
package com.obtatec.ad.sdkbase.core.net;

import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;

public interface INetTaskListener {
    public void onStart();

    public void onDataReceived(HttpHelper.HttpResult result, boolean isSync) throws Exception;

    public void onErrorReceived(String msg, int errorCode, boolean isSync);

    public void onNetworkError(boolean isSync);
}
