/*
 * Receives three groups of broadcasts: package installs, the SDK's own pause, continue, install,
 * open and cancel actions, and network changes. Each group is hand-routed to a matching
 * DownLoadManager call. One static receiver instance is registered under up to three filters by
 * registerReceiver and removed by unregisterReceiver. The filter fields record which groups are
 * registered. onReceive only captures the intent and hands all work to the IO executor, so
 * DownLoadManager calls never run on the thread that delivered the broadcast.
 */
package com.obtatec.ad.sdkbase.core.downloadapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBHelper;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";
    /**
     * The single instance used for every registration; unregisterReceiver depends on it being the
     * same object that was registered.
     */
    private static DownloadReceiver sReceiver = new DownloadReceiver();
    /**
     * Each filter is null until its group is registered, so these fields also serve as "already
     * registered" flags that stop duplicate registration.
     */
    private static IntentFilter sPackageIntentFilter;
    private static IntentFilter sDownloadIntentFilter;

    private static IntentFilter sNetWorkChangeIntentFilter;

    /**
     * Action names the SDK sends to itself; they must match exactly what sDownloadIntentFilter
     * registers.
     */
    public static final String ACTION_DOWNLOAD_PUSE = "com.base.download.action.ACTION_DOWNLOAD_PUSE";
    public static final String ACTION_DOWNLOAD_CONTINUE = "com.base.download.action.ACTION_DOWNLOAD_CONTINUE";
    public static final String ACTION_DOWNLOAD_INSTALL = "com.base.download.action.ACTION_DOWNLOAD_INSTALL";
    public static final String ACTION_DOWNLOAD_OPEN = "com.base.download.action.ACTION_DOWNLOAD_OPEN";

    public static final String ACTION_CANCEL_DOWNLOAD = "com.base.download.action.ACTION_CANCEL_DOWNLOAD";

    /**
     * Intent extra keys read in onReceive; senders must use the same keys.
     */
    public static final String DOWNLOAD_URL = "download_url";
    public static final String PACKAGE_NAME = "package_name";
    public static final String DEEP_LINK = "deeplink";
    public static final String NOTIFICATION_ID = "notification_id";

    /**
     * Safe to call repeatedly, because each filter is created and registered only while its field
     * is still null. Exceptions are printed and swallowed.
     */
    public static synchronized void registerReceiver(Context context) {
        try {
            if (sPackageIntentFilter == null) {
                sPackageIntentFilter = new IntentFilter();
                // ACTION_PACKAGE_ADDED intents carry a "package:" data URI, so the filter must
                // declare that scheme or it will never match.
                sPackageIntentFilter.addDataScheme("package");
                sPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                context.registerReceiver(sReceiver, sPackageIntentFilter);
            }
            if (sDownloadIntentFilter == null) {
                sDownloadIntentFilter = new IntentFilter();
                sDownloadIntentFilter.addAction(ACTION_DOWNLOAD_PUSE);
                sDownloadIntentFilter.addAction(ACTION_DOWNLOAD_CONTINUE);
                sDownloadIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
                sDownloadIntentFilter.addAction(ACTION_DOWNLOAD_OPEN);
                sDownloadIntentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above, RECEIVER_NOT_EXPORTED limits these actions to
                    // broadcasts sent from inside this app.
                    context.registerReceiver(sReceiver, sDownloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(sReceiver, sDownloadIntentFilter);
                }
            }
            //监听网络变化
            if (sNetWorkChangeIntentFilter == null) {
                sNetWorkChangeIntentFilter = new IntentFilter();
                sNetWorkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(sReceiver, sNetWorkChangeIntentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all three filters so the next registerReceiver registers everything again. One
     * unregisterReceiver call removes this receiver from every filter it was registered under.
     */
    public static synchronized void unregisterReceiver(Context context) {
        try {
            if (sPackageIntentFilter != null) {
                sPackageIntentFilter = null;
            }

            if (sDownloadIntentFilter != null) {
                sDownloadIntentFilter = null;
            }
            if (sNetWorkChangeIntentFilter != null) {
                sNetWorkChangeIntentFilter = null;
            }
            context.unregisterReceiver(sReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Returns without doing anything when there is nothing to act on.
        if (context == null || intent == null) {
            return;
        }

        // The context and intent are final so the runnable can use them after onReceive has
        // returned.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                String packageName = "";
                // The URL extra and its item are looked up for every action, including
                // package-added and connectivity broadcasts, which do not use them.
                String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
                DownloadItem item = DownLoadManager.getInstance(context).getDownloadItem(downloadUrl);
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        // For a data URI such as "package:com.example.game", this yields
                        // "com.example.game".
                        packageName = intent.getData().getSchemeSpecificPart();
                        DownLoadManager.getInstance(context).installedApp(packageName);

                        break;
                    case ACTION_CANCEL_DOWNLOAD:
                        DownLoadManager.getInstance(context).cancelDownload(item);
                        // After the cancel, the item's listener is told through the error callback
                        // with code 0.
                        if (item != null && item.getListener() != null) {
                            item.getListener().onDownloadError(item, 0, StringConstant.FILE_DOWNLOAD_ERROR);
                        }
                        break;
                    case ACTION_DOWNLOAD_CONTINUE:
                        DownLoadManager.getInstance(context).download(item, true);
                        break;
                    case ACTION_DOWNLOAD_INSTALL:
                        DownLoadManager.getInstance(context).installApp(item);
                        break;
                    case ACTION_DOWNLOAD_OPEN:
                        String pakName = intent.getStringExtra(PACKAGE_NAME);
                        String deeplink = intent.getStringExtra(DEEP_LINK);
                        // -1 stands for "no notification id" when the extra is missing.
                        int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
                        DownLoadManager.getInstance(context).openApp(deeplink, pakName, notificationId);
                        // After the app is opened, the launch is recorded as a LAUNCH_TRACKER
                        // state for the same item.
                        DownLoadManager.getInstance(context).onDownloadState(item, DownloadDBHelper.LAUNCH_TRACKER);
                        break;
                    case ACTION_DOWNLOAD_PUSE:
                        DownLoadManager.getInstance(context).puseDownload(item);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Any connectivity change re-runs the manager's init with true.
                        DownLoadManager.getInstance(context).init(true);
                        break;
                    default:
                        break;
                }
                AdLogUtils.d("action   :  " + action);
            }
        };

        MultipleExecutor.executeIOTask(runnable);
    }
}
