/*
 * Handles the system DownloadManager's broadcast for a download id. It maps the id back to the
 * SDK's URL and download item, then reads the saved file path. It drops the id mapping, cancels
 * the SDK-side download, starts installing the file and finally removes the system download
 * record.
 */
package com.obtatec.ad.sdkbase.core.downloadapp.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.downloadapp.SystemDownloadManagerUtil;

import java.io.File;

public class SystemDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AdLogUtils.i("kkkkkk:context:" + context);
        if (context == null || intent == null) {
            return;
        }
        // 0 is used when the broadcast carries no download id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        AdLogUtils.i("kkkkkk:id:" + id);
        String url = UIUtils.getDownloadUrl(id);
        DownloadItem item = DownLoadManager.getInstance(context).getDownloadItem(url);
        AdLogUtils.i("kkkkkk:onReceive:" + item);
        // The path is read while the system record still exists; removeDownloadHistory runs only
        // after the install has been started from that path.
        String savePath = SystemDownloadManagerUtil.getLocalPath(context, id);
        UIUtils.removeDownloadItem(id, url);
        AdLogUtils.i("kkkkkk:savePath:" + savePath);
        DownLoadManager.getInstance(context).cancelDownload(item);
        DownLoadManager.getInstance(context).commonInstall(new File(savePath));

        SystemDownloadManagerUtil.removeDownloadHistory(context, id);
    }
}
