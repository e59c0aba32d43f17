/*
 * Describes the GET request for one DownloadItem: its URL, an empty body, and headers that resume
 * from the bytes already on disk.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.net.AbsNetTask;

import java.io.File;
import java.util.HashMap;

public class DownloadTask extends AbsNetTask {

    private static final String TAG = "downloadTask";

    private DownloadItem mDownloadItem;

    public DownloadTask(DownloadItem downloadItem) {
        super(ReqType.GET, false);
        this.mDownloadItem = downloadItem;
    }

    @Override
    public BaseTask.LaunchMode getLaunchMode() {
        return BaseTask.LaunchMode.ADD_NEW;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected byte[] getEntity() {
        return new byte[0];
    }

    @Override
    protected String getUrl() throws Exception {
        return mDownloadItem.getDownLoadUrl();
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        // When a total is known, the written count is re-read from the actual file so Range starts
        // where the disk ends, or at 0 if the file is gone. With 10,000 total and a 4,000-byte
        // file this sends "bytes=4000-". When the total is 0, the stored count is used as is.
        if (mDownloadItem.getCurrentFileSize() != 0) {
            File saveFile = new File(mDownloadItem.getSavePath());
            if (saveFile.exists()) {
                mDownloadItem.setLocalFileSize(saveFile.length());
            } else {
                mDownloadItem.setLocalFileSize(0);
            }
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", UIUtils.getSp().getString(Config.UA_KEY, ""));
        headers.put("Range", "bytes=" + mDownloadItem.getLocalFileSize() + "-");
        return headers;
    }

}
