/*
 * Wraps the Android system DownloadManager. A download is enqueued with a URL and a file name, and
 * the id it returns is the key for every later call. Progress and status, the local file path and
 * removal each look the task up by that id, using a cursor filtered to it that is closed before
 * returning. A task that matches no row gives default values rather than an error: the array -1,
 * -1, 0 or a null path.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * 调用系统下载工具下载
 */
public class SystemDownloadManagerUtil {
    /**
     * Subdirectory of the shared external storage root that receives every file, resolved by
     * setDestinationInExternalPublicDir.
     */
    private static final String DOWNOLAD_DIR = "sdk_download";

    private static DownloadManager getSystemDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Enqueues one download of url into sdk_download/filename on external storage, titled with
     * filename, with a notification visible while running and after completion. The returned id is
     * what getBytesAndStatus, getLocalPath and removeDownloadHistory take. A url the Request
     * constructor rejects, because its scheme is not http or https, throws from here.
     */
    @SuppressLint("NewApi")
    public static long startSystemDownload(Context context, String url, String filename) {
        Uri uri = Uri.parse(url);
        Request request = new Request(uri);
        // 创建request的各种属性
        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(filename);
        // 这个路径是sdcard上
        request.setDestinationInExternalPublicDir(DOWNOLAD_DIR, filename);
        // 获取DownloadManager
        DownloadManager downloadManager = getSystemDownloadManager(context);
        // 启动下载，把request用进去获取到id
        long downloadId = downloadManager.enqueue(request);
        return downloadId;
    }

    /**
     * 查询系统下载管理器中一条任务的下载状态和已下载大小
     * 
     * @param context
     * @param downloadId
     */
    @SuppressLint("NewApi")
    public static int[] getBytesAndStatus(Context context, long downloadId) {
        // 已下载字节数,总字节数,下载状态
        int[] bytesAndStatus = new int[] { -1, -1, 0 };

        Cursor c = null;
        try {
            c = getCusor(context, downloadId);
            // Filtering on one id gives at most one row, so only the first is read.
            if (c != null && c.moveToFirst()) {
                // 已下载字节数,总字节数,下载状态
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // Read as it stands; the manager reports -1 for total size until it is known.
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return bytesAndStatus;

    }

    /**
     * Builds a DownloadManager query filtered to the single id and returns its cursor; callers own
     * the cursor and must close it.
     */
    @SuppressLint("NewApi")
    private static Cursor getCusor(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Query query = new Query();
        query.setFilterById(downloadId);
        return downloadManager.query(query);
    }

    /**
     * 从系统获取下载路径
     * 
     * @param context
     * @param downloadId
     * @return
     */
    public static String getLocalPath(Context context, long downloadId) {
        Cursor cursor = null;
        String downloadPath = null;
        try {
            cursor = getCusor(context, downloadId);
            // A null cursor makes this call throw; the catch below turns that, like any other
            // failure, into a null result.
            if (cursor.moveToFirst()) {
                downloadPath = getDownloadPath(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return downloadPath;
    }

    private static String getDownloadPath(Cursor cursor) {
        String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        if (localPath != null) {
            File targetPath = new File(Uri.parse(localPath).getPath());
            if (targetPath.exists()) {
                return targetPath.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 删除系统下载记录
     * 
     * @param context
     * @param downloadId
     */
    @SuppressLint("NewApi")
    public static void removeDownloadHistory(Context context, long downloadId) {
        // Any exception from the lookup or the removal is printed and swallowed, so callers get no
        // signal of failure.
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
