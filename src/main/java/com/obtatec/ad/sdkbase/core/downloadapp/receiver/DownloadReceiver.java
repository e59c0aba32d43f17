package com.obtatec.ad.sdkbase.core.downloadapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";
    private static DownloadReceiver mReceiver = new DownloadReceiver();
    private static IntentFilter mPackageIntentFilter;
    private static IntentFilter mDownloadIntentFilter;

    private static IntentFilter mNetWorkChangeIntentFilter;

    public static final String ACTION_DOWNLOAD_PUSE = "com.base.download.action.ACTION_DOWNLOAD_PUSE";
    public static final String ACTION_DOWNLOAD_CONTINUE = "com.base.download.action.ACTION_DOWNLOAD_CONTINUE";
    public static final String ACTION_DOWNLOAD_INSTALL = "com.base.download.action.ACTION_DOWNLOAD_INSTALL";
    public static final String ACTION_DOWNLOAD_OPEN = "com.base.download.action.ACTION_DOWNLOAD_OPEN";

    public static final String ACTION_CANCEL_DOWNLOAD = "com.base.download.action.ACTION_CANCEL_DOWNLOAD";

    public static final String DOWNLOAD_URL = "download_url";
    public static final String PACKAGE_NAME = "package_name";
    public static final String DEEP_LINK = "deeplink";
    public static final String NOTIFICATION_ID = "notification_id";

    public static synchronized void registerReceiver(Context context) {
        try {
            if (mPackageIntentFilter == null) {
                mPackageIntentFilter = new IntentFilter();
                mPackageIntentFilter.addDataScheme("package");
                mPackageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                context.registerReceiver(mReceiver, mPackageIntentFilter);
            }
            if (mDownloadIntentFilter == null) {
                mDownloadIntentFilter = new IntentFilter();
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_PUSE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_CONTINUE);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_INSTALL);
                mDownloadIntentFilter.addAction(ACTION_DOWNLOAD_OPEN);
                mDownloadIntentFilter.addAction(ACTION_CANCEL_DOWNLOAD);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(mReceiver, mDownloadIntentFilter);
                }
            }
            //监听网络变化
            if (mNetWorkChangeIntentFilter == null) {
                mNetWorkChangeIntentFilter = new IntentFilter();
                mNetWorkChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(mReceiver, mNetWorkChangeIntentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void unregisterReceiver(Context context) {
        try {
            if (mPackageIntentFilter != null) {
                mPackageIntentFilter = null;
            }

            if (mDownloadIntentFilter != null) {
                mDownloadIntentFilter = null;
            }
            if (mNetWorkChangeIntentFilter != null) {
                mNetWorkChangeIntentFilter = null;
            }
            context.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String action = intent.getAction();
                String packageName = "";
                String downloadUrl = intent.getStringExtra(DOWNLOAD_URL);
                DownloadItem item = DownLoadManager.getInstance(context).getDownloadItem(downloadUrl);
                switch (action) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        packageName = intent.getData().getSchemeSpecificPart();
                        DownLoadManager.getInstance(context).installedApp(packageName);

                        break;
                    case ACTION_CANCEL_DOWNLOAD:
                        DownLoadManager.getInstance(context).cancelDownload(item);
                        if (item != null && item.getListener() != null) {
                            item.getListener().onDownloadError(item, 0, "File Size Cannot Match !");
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
                        int notification_id = intent.getIntExtra(NOTIFICATION_ID, -1);
                        DownLoadManager.getInstance(context).openApp(deeplink, pakName, notification_id);
                        DownLoadManager.getInstance(context).onDownloadState(item, "launch_tracker");
                        break;
                    case ACTION_DOWNLOAD_PUSE:
                        DownLoadManager.getInstance(context).puseDownload(item);
                        break;
                    case ConnectivityManager.CONNECTIVITY_ACTION:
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
