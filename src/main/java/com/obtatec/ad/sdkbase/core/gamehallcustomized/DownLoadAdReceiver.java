/*
 * Listens for ACTION broadcasts from other apps. Each one carries a JSON "source" extra and a
 * download status. Only broadcasts whose JSON appid equals Config.sAppId are used. For the start
 * status, the click trackers and then the start-download trackers are fired. For the complete
 * status, the downloaded trackers are fired. Tracker lists are split into separate URLs in
 * onDownloadState and sent through TrackersTask on the IO executor.
 */
package com.obtatec.ad.sdkbase.core.gamehallcustomized;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;

import org.json.JSONObject;

public class DownLoadAdReceiver extends BroadcastReceiver {

    /**
     * Null until registered, so it also marks whether sReceiver is registered and stops a second
     * registration.
     */
    private static IntentFilter sDownloadIntentFilter;
    private static final String ACTION = "com.hjad.broadcast";
    private static final String KEY_SOURCE = "source";
    /**
     * Key of the status extra, whose value is compared with STATE_START_DOWNLOAD and
     * STATE_COMPLETE_DOWNLOAD.
     */
    private static final String DOWNLOAD_START_STATUS = "dlstatus";
    private static final String STATE_START_DOWNLOAD = "startdl";
    private static final String STATE_COMPLETE_DOWNLOAD = "dlsuc";
    private static DownLoadAdReceiver sReceiver = new DownLoadAdReceiver();

    public static synchronized void registerReceiver(Context context) {
        try {
            if (sDownloadIntentFilter == null) {
                sDownloadIntentFilter = new IntentFilter();
                sDownloadIntentFilter.addAction(ACTION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_EXPORTED is needed on API 33 and above, because this broadcast is
                    // expected from other apps.
                    context.registerReceiver(sReceiver, sDownloadIntentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(sReceiver, sDownloadIntentFilter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void unregisterReceiver(Context context) {
        try {
            if (sDownloadIntentFilter != null) {
                sDownloadIntentFilter = null;
            }
            // Clearing the filter first lets a later registerReceiver register again, even if this
            // call throws.
            context.unregisterReceiver(sReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ACTION)) {
            try {
                // The extra uses the key names from Source, the same shape Source.toJsonObject
                // builds. Bad JSON or a missing key lands in the catch below, and no tracker is
                // fired.
                JSONObject jsonObject = new JSONObject(intent.getStringExtra(KEY_SOURCE));
                String appid = jsonObject.getString(Source.APPID);
                String dlstatus = intent.getStringExtra(DOWNLOAD_START_STATUS);
                AdLogUtils.i(AdLogUtils.BROADCAST_TAG + " receive json:" + jsonObject);
                // Broadcasts meant for other app ids are ignored.
                if(appid.equals(Config.sAppId)) {
                    String url = null;
                    if (STATE_START_DOWNLOAD.equals(dlstatus)) {
                        String clickUrl = jsonObject.getString(Source.CLICK);
                        // The start status fires two tracker batches: the click trackers here, and
                        // the start-download trackers through the shared call below.
                        onDownloadState(clickUrl);
                        url = jsonObject.getString(Source.START_DOWNLOADED_TRACKER);
                    } else if(STATE_COMPLETE_DOWNLOAD.equals(dlstatus)) {
                        url = jsonObject.getString(Source.DOWNLOADED_TRACKER);
                    } 
                    // For any other status, url stays null and onDownloadState returns after
                    // logging.
                    onDownloadState(url);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a list written as text. For example, "[u1,u2]" becomes "u1,u2" once the brackets are
     * removed, and splitting on commas gives {"u1","u2"}. Spaces after commas are kept, so "[u1,
     * u2]" yields " u2".
     */
    public void onDownloadState(String url) {
        if (TextUtils.isEmpty(url) || "[]".equals(url)) {
            AdLogUtils.d(StringConstant.TRACKER_URL_NULL);
            return;
        }else if(url.length()>2){
            url = url.replace("[", "").replace("]", "");
            String[] urls = url.split(",");
            MultipleExecutor.executeIOTask(new TrackersTask(urls));
        }
    }
}
