/*
 * Runs APK downloads as a process-wide singleton. downloadWithShow and download register
 * DownloadItem records in mDownloadItems and DownloadDBManager, then hand each one to a
 * DownloadProcessor. The processor's callbacks in ItemDownloadListener save state, rebuild the
 * notification and forward to the item's DownloadStateListener. Notification buttons send
 * broadcasts to DownloadReceiver, and onDownloadState fires each stage's tracker URLs through
 * TrackersTask before deleting that column from the record. Membership in the in-memory list gates
 * every notification, so removing an item stops further posts. Installation tries a
 * package-manager install when a SharedPreferences flag allows it, otherwise opens the system
 * installer; installedApp and openApp then report installation and opening.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.CommandInstallUtils;
import com.obtatec.ad.sdkbase.common.utils.KeyUtil;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBHelper;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBManager;
import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;
import com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用下载管理：下载、暂停、继续、取消、安装、打开，通知栏显示下载状态，并按下载方式发送监播
 */
public class DownLoadManager {

    /**
     * Every download notification uses this channel on API 26 and above. Its low importance keeps
     * progress updates silent.
     */
    private static final String CHANNEL_ID = "ad_sdk_download";
    private static final String DOWNLOAD_DIR = "download";
    private static final String CANCEL = "取消";

    private static DownLoadManager sInstance;

    private Context mContext;
    private NotificationManager mNotificationManager;
    private DownloadDBManager mDBManager;
    /**
     * Copy-on-write lets download threads and UI callers iterate the list while others add or
     * remove items, without ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<DownloadItem> mDownloadItems = new CopyOnWriteArrayList<DownloadItem>();

    private DownLoadManager(Context context) {
        // Keeps the application context, because this singleton outlives whatever component first
        // called getInstance.
        mContext = UIUtils.getApplicationContext(context);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mDBManager = DownloadDBManager.getInstance(mContext);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, StringConstant.DOWNLOADING,
                    NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(channel);
        }
        // Runs last so the notification manager and database are ready before stored records are
        // loaded.
        init(false);
    }

    /**
     * Only the first call's context is used. Later calls get the existing instance whatever they
     * pass.
     */
    public synchronized static DownLoadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownLoadManager(context);
        }
        return sInstance;
    }

    /**
     * @param isNetChange false 时从数据库载入下载记录（进程中断的下载记为中断）；每次在wifi下开始等待中的预约下载
     */
    public void init(boolean isNetChange) {
        if (!isNetChange) {
            for (DownloadItem item : mDBManager.query()) {
                // A record saved as downloading cannot still be running in a new process. It is
                // marked interrupted, which later shows continue and cancel actions.
                if (item.getCurrentState() == DownloadItem.STATE_DOWNLOADING) {
                    item.setCurrentState(DownloadItem.STATE_INTERRUPT);
                }
                if (!mDownloadItems.contains(item)) {
                    mDownloadItems.add(item);
                }
            }
        }
        // Also runs with true on network changes, so waiting order-downloads start once Wi-Fi is
        // back.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NET_WIFI) {
            for (DownloadItem item : mDownloadItems) {
                if (item.getCurrentState() == DownloadItem.STATE_WAITING) {
                    AdLogUtils.i("wifi, start ordered download:" + item.getDownLoadUrl());
                    // download sets the state to downloading, which stops the same item from being
                    // restarted.
                    download(item, false);
                }
            }
        }
    }

    public boolean isAppInstalled(String packageName) {
        return !TextUtils.isEmpty(packageName) && UIUtils.getAppVersionInfo(packageName.trim()) != null;
    }

    public DownloadItem getDownloadItem(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (DownloadItem item : mDownloadItems) {
            // The argument is trimmed but stored URLs are compared as they are. downloadWithShow
            // trims URLs before storing them.
            if (url.trim().equals(item.getDownLoadUrl())) {
                return item;
            }
        }
        return null;
    }

    /**
     * 开始一个带通知栏显示的下载。同一地址已有下载时沿用已有的记录（已发送的监播不再发送）
     */
    public void downloadWithShow(DownloadItem newItem) {
        if (newItem == null || TextUtils.isEmpty(newItem.getDownLoadUrl())) {
            return;
        }
        // Trimmed first so the lookup and the stored record use the same key.
        newItem.setDownLoadUrl(newItem.getDownLoadUrl().trim());
        DownloadItem item = getDownloadItem(newItem.getDownLoadUrl());
        if (item == null) {
            item = newItem;
            // For a new item the file name comes from the URL hash, so a later request for the
            // same URL finds the same file.
            item.setSavePath(getSavePath(item.getDownLoadUrl()));
            mDownloadItems.add(item);
        } else {
            // For an existing record, only the listener, MD5 and start type are taken from the new
            // request.
            if (newItem.getListener() != null) {
                item.setListener(newItem.getListener());
            }
            if (!TextUtils.isEmpty(newItem.getFileMd5())) {
                item.setFileMd5(newItem.getFileMd5());
            }
            int state = item.getCurrentState();
            // A running download is left alone, and the user only gets a toast.
            if (state == DownloadItem.STATE_DOWNLOADING) {
                UIUtils.showToastSafe(StringConstant.DOWNLOADING);
                return;
            }
            // A finished or installed record whose file still exists goes straight to
            // installation. If the file is gone, the code falls through and downloads again.
            if ((state == DownloadItem.STATE_FINISH || state == DownloadItem.STATE_INSTALLED)
                    && new File(item.getSavePath()).exists()) {
                installApp(item);
                return;
            }
            item.setStartDownloadType(newItem.getStartDownloadType());
        }
        // Order-type downloads are parked as waiting when not on Wi-Fi, and init(true) starts them
        // later.
        boolean isWaiting = item.getStartDownloadType() == ConstantPool.DownloadType.START_DOWNLOAD_ORDER
                && NetworkUtils.getNetworkType() != NetworkUtils.NET_WIFI;
        if (isWaiting) {
            item.setCurrentState(DownloadItem.STATE_WAITING);
        }
        try {
            // The record is saved before onDownloadState runs, because each tracker send deletes
            // that tracker's column from the stored record. A save failure is only printed, and
            // the download still proceeds.
            mDBManager.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The start tracker column follows the download type; for example, a 4G start sends
        // START_4G_DOWNLOAD_TRACKER. The click tracker is sent next.
        onDownloadState(item, getStartTrackerColumn(item.getStartDownloadType()));
        onDownloadState(item, DownloadDBHelper.CLICK_TRACKER);
        if (isWaiting) {
            showNotification(item);
            UIUtils.showToastSafe(StringConstant.ORDER_WIFI_SUCCESS);
        } else if (UIUtils.isUseSystemDownloadManage()) {
            // 系统下载管理器下载，完成后由 SystemDownloadReceiver 安装
            long downloadId = SystemDownloadManagerUtil.startSystemDownload(mContext, item.getDownLoadUrl(),
                    new File(item.getSavePath()).getName());
            // Stores the system download id against the URL so the completion can be matched back
            // to this download.
            UIUtils.putDownloadIdAndUrl(item.getDownLoadUrl(), downloadId);
        } else {
            download(item, false);
        }
    }

    /**
     * @param isContinue true 为暂停或失败后继续下载（通知栏显示继续下载），false 为开始下载
     */
    public void download(DownloadItem item, boolean isContinue) {
        // Ignoring items that are already downloading keeps two processors from writing the same
        // file.
        if (item == null || item.getCurrentState() == DownloadItem.STATE_DOWNLOADING) {
            return;
        }
        if (!mDownloadItems.contains(item)) {
            mDownloadItems.add(item);
        }
        if (TextUtils.isEmpty(item.getSavePath())) {
            item.setSavePath(getSavePath(item.getDownLoadUrl()));
        }
        // Example: if the total size is 5,000,000 and the file already has 5,000,000 bytes, both
        // counters reset to 0 and the download starts from the beginning.
        if (item.getCurrentFileSize() > 0 && new File(item.getSavePath()).length() >= item.getCurrentFileSize()) {
            // 文件已完整，Range 续传无内容可取（416），从头下载
            item.setCurrentFileSize(0);
            item.setLocalFileSize(0);
        }
        // The state is set before showNotification, so the notification is built with pause and
        // cancel actions and a progress bar.
        item.setCurrentState(DownloadItem.STATE_DOWNLOADING);
        item.setDescription(isContinue ? StringConstant.CONTINUE_DOWNLOAD : StringConstant.READY_DOWNLOAD);
        showNotification(item);
        DownloadProcessor processor = new DownloadProcessor(item);
        processor.setListener(new ItemDownloadListener());
        // Progress, stop, error and finish then arrive through ItemDownloadListener.
        processor.process(false);
    }

    public void puseDownload(DownloadItem item) {
        if (item == null) {
            return;
        }
        int state = item.getCurrentState();
        // Only the flag changes here. The record and notification are updated in onStop once the
        // worker stops.
        if (state == DownloadItem.STATE_DOWNLOADING) {
            // 下载线程读到暂停状态后停止，由 onStop 更新通知与监听
            item.setCurrentState(DownloadItem.STATE_PUSE);
        } else if (state == DownloadItem.STATE_WAITING) {
            // A waiting item has no worker thread, so its record, notification and listener are
            // updated here directly.
            item.setCurrentState(DownloadItem.STATE_PUSE);
            mDBManager.update(item);
            showNotification(item);
            if (item.getListener() != null) {
                item.getListener().onDownloadStop(item);
            }
        }
    }

    /**
     * 取消下载：删除记录、文件和通知
     */
    public void cancelDownload(DownloadItem item) {
        if (item == null) {
            return;
        }
        // Setting cancel first makes showNotification, notify and onStop return early for this
        // item. Removing it from the list blocks notifications as well.
        item.setCurrentState(DownloadItem.STATE_CANCEL);
        mDownloadItems.remove(item);
        mDBManager.delete(item);
        // Uses the same URL-derived id that was used when posting.
        mNotificationManager.cancel(getNotificationId(item));
    }

    public void installApp(DownloadItem item) {
        if (item == null || TextUtils.isEmpty(item.getSavePath())) {
            return;
        }
        File apk = new File(item.getSavePath());
        if (!apk.exists()) {
            UIUtils.showToastSafe(StringConstant.INSTALL_ERROR);
            return;
        }
        // Silent install runs only when the flag is exactly 1; the default 0 goes straight to the
        // system installer.
        if (UIUtils.getSp().getInt(ConstantPool.SILENT_INSTALL, 0) == 1) {
            item.setCurrentState(DownloadItem.STATE_INSTALLING);
            // On success the method returns with the state left at installing, and installedApp
            // moves it to installed once the install is reported.
            if (CommandInstallUtils.installByPackageManager(apk.getAbsolutePath())) {
                return;
            }
            // On failure the state goes back to finished and the installer screen is opened
            // instead.
            item.setCurrentState(DownloadItem.STATE_FINISH);
        }
        commonInstall(apk);
    }

    /**
     * 调起系统安装界面
     */
    public void commonInstall(File apk) {
        if (apk == null || !apk.exists()) {
            AdLogUtils.w(StringConstant.LAUNCH_INSTALL_FAIL + ":" + apk);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // NEW_TASK is required to start an activity from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
        } catch (Exception e) {
            AdLogUtils.w(StringConstant.LAUNCH_INSTALL_FAIL);
            AdLogUtils.w(e);
        }
    }

    /**
     * 收到应用安装广播：下载得到该包的记录记为已安装，发送安装监播，通知栏改为打开应用
     */
    public void installedApp(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        for (DownloadItem item : mDownloadItems) {
            // Only records in finished, installing or installed state can match. Their package
            // name is read through getPackageName(mContext).
            if (item.getCurrentState() != DownloadItem.STATE_FINISH
                    && item.getCurrentState() != DownloadItem.STATE_INSTALLING
                    && item.getCurrentState() != DownloadItem.STATE_INSTALLED) {
                continue;
            }
            if (!packageName.equals(item.getPackageName(mContext))) {
                continue;
            }
            // Every matching record is updated, so several downloads of the same package all
            // become installed.
            item.setCurrentState(DownloadItem.STATE_INSTALLED);
            mDBManager.update(item);
            // Sends the installed tracker; onDownloadState then removes that column from the
            // stored record.
            onDownloadState(item, DownloadDBHelper.INSTALLED_TRACKER);
            showNotification(item);
            if (item.getListener() != null) {
                item.getListener().onInstalled(item);
            }
        }
    }

    /**
     * 打开应用：深度链接能打开时用深度链接，否则用包的启动页
     *
     * @param notificationId 要取消的通知，-1 表示没有
     * @return 是否打开了
     */
    public boolean openApp(String deeplink, String packageName, int notificationId) {
        boolean isOpened = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            if (!TextUtils.isEmpty(deeplink)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink.trim()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity checks that some app handles the link before starting it. An
                // unhandled deeplink falls back to the launch intent instead of throwing.
                if (pm.resolveActivity(intent, 0) != null) {
                    mContext.startActivity(intent);
                    isOpened = true;
                }
            }
            if (!isOpened && !TextUtils.isEmpty(packageName)) {
                // getLaunchIntentForPackage returns null when the package is missing or has no
                // launcher activity, and isOpened then stays false.
                Intent intent = pm.getLaunchIntentForPackage(packageName.trim());
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    isOpened = true;
                }
            }
        } catch (Exception e) {
            AdLogUtils.w(e);
        }
        // The notification is cancelled even when nothing was opened.
        if (notificationId != -1) {
            mNotificationManager.cancel(notificationId);
        }
        if (isOpened && !TextUtils.isEmpty(packageName)) {
            for (DownloadItem item : mDownloadItems) {
                // Listeners get onOpened only for installed records of this package.
                if (item.getCurrentState() == DownloadItem.STATE_INSTALLED
                        && packageName.trim().equals(item.getPackageName(mContext)) && item.getListener() != null) {
                    item.getListener().onOpened(item);
                }
            }
        }
        AdLogUtils.i(StringConstant.OPPEN_APP + packageName + " " + isOpened);
        return isOpened;
    }

    /**
     * 发送该列中保存的监播，然后从记录中删除，每个监播只发送一次
     *
     * @param trackerColumn DownloadDBHelper 中的监播列名
     */
    public void onDownloadState(DownloadItem item, String trackerColumn) {
        if (item == null || TextUtils.isEmpty(trackerColumn)) {
            return;
        }
        String tracker;
        int trackerType;
        // Maps each column to the item's stored tracker string and a numeric type for
        // TrackersTask. Unknown columns return without sending anything.
        switch (trackerColumn) {
            case DownloadDBHelper.CLICK_TRACKER:
                tracker = item.getClickTracker();
                trackerType = 1;
                break;
            case DownloadDBHelper.START_DOWNLOAD_TRACKER:
                tracker = item.getStartDownloadTracker();
                trackerType = 2;
                break;
            case DownloadDBHelper.START_4G_DOWNLOAD_TRACKER:
                tracker = item.getStart4gDownloadTracker();
                trackerType = 8;
                break;
            case DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER:
                tracker = item.getStartOrderDownloadTracker();
                trackerType = 9;
                break;
            case DownloadDBHelper.DOWNLOADED_TRACKER:
                tracker = item.getDownloadedTracker();
                trackerType = 3;
                break;
            case DownloadDBHelper.DOWNLOADED_4G_TRACKER:
                tracker = item.getDownloaded4gTracker();
                trackerType = 16;
                break;
            case DownloadDBHelper.DOWNLOADED_ORDER_TRACKER:
                tracker = item.getDownloadedOrderTracker();
                trackerType = 17;
                break;
            case DownloadDBHelper.INSTALLED_TRACKER:
                tracker = item.getInstalledTracker();
                trackerType = 4;
                break;
            case DownloadDBHelper.OPEN_TRACKER:
                tracker = item.getOpenTracker();
                trackerType = 5;
                break;
            case DownloadDBHelper.LAUNCH_TRACKER:
                tracker = item.getLaunchTrackers();
                trackerType = 7;
                break;
            default:
                return;
        }
        String[] urls = toUrls(tracker);
        // With nothing to send, the column stays in the stored record.
        if (urls.length == 0) {
            AdLogUtils.d(StringConstant.TRACKER_URL_NULL + ":" + trackerColumn);
            return;
        }
        // The send is queued on an IO thread, and the column is deleted right after queuing,
        // without waiting for the requests.
        MultipleExecutor.executeIOTask(new TrackersTask(trackerType, urls));
        mDBManager.deleteTracker(item, trackerColumn);
    }

    /**
     * "[a, b]"（Arrays.toString 的格式）或 "a,b" 转为地址数组，"null"、空项不算
     */
    private static String[] toUrls(String tracker) {
        if (TextUtils.isEmpty(tracker)) {
            return new String[0];
        }
        // Example: "[a, null, , b]" loses its brackets and splits into "a", " null", " ", " b".
        // Trimming and skipping "null" and blank entries leaves {"a", "b"}, which are moved to the
        // front of parts.
        String[] parts = tracker.replace("[", "").replace("]", "").split(",");
        int count = 0;
        for (int i = 0; i < parts.length; i++) {
            String url = parts[i].trim();
            if (!TextUtils.isEmpty(url) && !"null".equals(url)) {
                parts[count++] = url;
            }
        }
        String[] urls = new String[count];
        System.arraycopy(parts, 0, urls, 0, count);
        return urls;
    }

    /**
     * Any type other than 4G or order uses the plain start column.
     */
    private static String getStartTrackerColumn(int startDownloadType) {
        switch (startDownloadType) {
            case ConstantPool.DownloadType.START_DOWNLOAD_4G:
                return DownloadDBHelper.START_4G_DOWNLOAD_TRACKER;
            case ConstantPool.DownloadType.START_DOWNLOAD_ORDER:
                return DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER;
            default:
                return DownloadDBHelper.START_DOWNLOAD_TRACKER;
        }
    }

    private static String getFinishTrackerColumn(int startDownloadType) {
        switch (startDownloadType) {
            case ConstantPool.DownloadType.START_DOWNLOAD_4G:
                return DownloadDBHelper.DOWNLOADED_4G_TRACKER;
            case ConstantPool.DownloadType.START_DOWNLOAD_ORDER:
                return DownloadDBHelper.DOWNLOADED_ORDER_TRACKER;
            default:
                return DownloadDBHelper.DOWNLOADED_TRACKER;
        }
    }

    private String getSavePath(String url) {
        // Prefers the app-specific external Downloads directory. When external storage is
        // unavailable, it uses files/download in internal storage.
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(mContext.getFilesDir(), DOWNLOAD_DIR);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Each URL maps to "<md5 of url>.apk", so repeat requests for one URL reuse the same file.
        return new File(dir, KeyUtil.getMD5(url) + ".apk").getAbsolutePath();
    }

    private static int getNotificationId(DownloadItem item) {
        // Clearing the sign bit keeps the id non-negative. Different URLs can still share an id if
        // their hash codes collide.
        return item.getDownLoadUrl().hashCode() & 0x7fffffff;
    }

    private PendingIntent createBroadcast(DownloadItem item, String action, int requestCode) {
        Intent intent = new Intent(action);
        // The explicit package keeps the broadcast inside this app.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(DownloadReceiver.DOWNLOAD_URL, item.getDownLoadUrl());
        // Only the open action carries the package name and deeplink that openApp needs.
        if (DownloadReceiver.ACTION_DOWNLOAD_OPEN.equals(action)) {
            intent.putExtra(DownloadReceiver.PACKAGE_NAME, item.getPackageName(mContext));
            intent.putExtra(DownloadReceiver.DEEP_LINK, item.getDeeplink());
        }
        intent.putExtra(DownloadReceiver.NOTIFICATION_ID, getNotificationId(item));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code. FLAG_IMMUTABLE is added where the platform supports it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(mContext, requestCode, intent, flags);
    }

    @SuppressWarnings("deprecation")
    private void addAction(Notification.Builder builder, DownloadItem item, String title, String action, int index) {
        // The request code combines the notification id and the action slot, so each action of
        // each item gets its own PendingIntent. The int product may wrap, which still gives a
        // usable code.
        PendingIntent pendingIntent = createBroadcast(item, action, getNotificationId(item) * 5 + index);
        if (Build.VERSION.SDK_INT >= 16) {
            builder.addAction(0, title, pendingIntent);
        }
        // Slot 0 is the main action and also handles taps on the notification body.
        if (index == 0) {
            builder.setContentIntent(pendingIntent);
        }
    }

    /**
     * 按下载状态显示通知；状态变化时重建 Builder（带对应的操作），下载进度只更新保存在下载项中的 Builder
     */
    @SuppressWarnings("deprecation")
    private synchronized void showNotification(DownloadItem item) {
        int state = item.getCurrentState();
        // Cancelled or removed items get no notification, so a late callback cannot post one
        // again.
        if (state == DownloadItem.STATE_CANCEL || !mDownloadItems.contains(item)) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(mContext, CHANNEL_ID)
                : new Notification.Builder(mContext);
        builder.setContentTitle(item.getName()).setWhen(System.currentTimeMillis()).setAutoCancel(false);
        // Only the first post alerts; later updates replace it silently.
        builder.setOnlyAlertOnce(true);
        switch (state) {
            case DownloadItem.STATE_DOWNLOADING:
                builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true);
                builder.setContentText(TextUtils.isEmpty(item.getDescription()) ? StringConstant.DOWNLOADING : item.getDescription());
                setProgress(builder, item);
                addAction(builder, item, StringConstant.PAUSE_DOWNLOAD, DownloadReceiver.ACTION_DOWNLOAD_PUSE, 0);
                addAction(builder, item, CANCEL, DownloadReceiver.ACTION_CANCEL_DOWNLOAD, 1);
                break;
            case DownloadItem.STATE_WAITING:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(StringConstant.WAITING);
                addAction(builder, item, CANCEL, DownloadReceiver.ACTION_CANCEL_DOWNLOAD, 1);
                break;
            case DownloadItem.STATE_PUSE:
            case DownloadItem.STATE_INTERRUPT:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(StringConstant.CLICK_CONTINUE_DOWNLOAD);
                setProgress(builder, item);
                addAction(builder, item, StringConstant.CONTINUE_DOWNLOAD, DownloadReceiver.ACTION_DOWNLOAD_CONTINUE, 0);
                addAction(builder, item, CANCEL, DownloadReceiver.ACTION_CANCEL_DOWNLOAD, 1);
                break;
            case DownloadItem.STATE_FINISH:
            case DownloadItem.STATE_INSTALLING:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(StringConstant.DOWNLOADED);
                addAction(builder, item, StringConstant.CLICK_INSTALL, DownloadReceiver.ACTION_DOWNLOAD_INSTALL, 0);
                addAction(builder, item, CANCEL, DownloadReceiver.ACTION_CANCEL_DOWNLOAD, 1);
                break;
            case DownloadItem.STATE_INSTALLED:
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText(StringConstant.APK_INSTALLED);
                // Auto-cancel is set only here, so tapping the installed notification opens the
                // app and dismisses the notification.
                builder.setAutoCancel(true);
                addAction(builder, item, StringConstant.CLICK_OPEN_APK, DownloadReceiver.ACTION_DOWNLOAD_OPEN, 0);
                break;
            // Any other state posts nothing and keeps the previous builder.
            default:
                return;
        }
        // The builder is stored so onProcessing can update progress without rebuilding the
        // actions.
        item.setBuilder(builder);
        notify(item, builder);
    }

    private static void setProgress(Notification.Builder builder, DownloadItem item) {
        long total = item.getCurrentFileSize();
        // Computes a percentage; for example, 30,000,000 of 120,000,000 bytes gives 25. The long
        // product avoids int overflow on large files.
        int progress = total > 0 ? (int) (item.getLocalFileSize() * 100 / total) : 0;
        // The bar is indeterminate only while downloading with an unknown total. A paused item
        // with an unknown total shows an empty bar.
        builder.setProgress(100, progress, total <= 0 && item.getCurrentState() == DownloadItem.STATE_DOWNLOADING);
    }

    @SuppressWarnings("deprecation")
    private synchronized void notify(DownloadItem item, Notification.Builder builder) {
        // The state and list are checked again because onProcessing calls this directly from the
        // download thread, possibly after a cancel.
        if (item.getCurrentState() == DownloadItem.STATE_CANCEL || !mDownloadItems.contains(item)) {
            return;
        }
        try {
            // Exceptions from posting are logged so the calling download thread keeps going.
            mNotificationManager.notify(getNotificationId(item), builder.getNotification());
        } catch (Exception e) {
            AdLogUtils.w(e);
        }
    }

    /**
     * 下载线程的回调：更新状态、数据库、通知和下载项的监听
     */
    private class ItemDownloadListener implements DownloadListener {

        @Override
        public void onStart(DownloadItem item) {
            // Resets the state and text when the worker starts so the notification shows
            // downloading.
            item.setCurrentState(DownloadItem.STATE_DOWNLOADING);
            item.setDescription(StringConstant.DOWNLOADING);
            mDBManager.update(item);
            showNotification(item);
            DownloadStateListener listener = item.getListener();
            if (listener != null) {
                listener.onDownloadStart(item);
            }
        }

        @Override
        public void onProcessing(DownloadItem item) {
            // Progress reuses the builder from the last showNotification. Without one, only the
            // listener is told.
            Notification.Builder builder = item.getBuilder();
            if (builder != null) {
                setProgress(builder, item);
                DownLoadManager.this.notify(item, builder);
            }
            DownloadStateListener listener = item.getListener();
            if (listener != null) {
                listener.onDownloading(item);
            }
        }

        @Override
        public void onFinish(DownloadItem item) {
            // Clears the stored package name before the record is saved. installedApp and openApp
            // later get the name through getPackageName(mContext).
            item.setPackageName(null);
            mDBManager.update(item);
            showNotification(item);
            DownloadStateListener listener = item.getListener();
            if (listener != null) {
                listener.onDownloaded(item);
            }
            // The finish tracker matches the start type, like the start tracker, and is sent
            // before installation begins.
            onDownloadState(item, getFinishTrackerColumn(item.getStartDownloadType()));
            // Installation starts automatically after every finished download.
            installApp(item);
        }

        @Override
        public void onStop(DownloadItem item) {
            // cancelDownload has already deleted the record and the notification, so nothing is
            // saved or shown here.
            if (item.getCurrentState() == DownloadItem.STATE_CANCEL) {
                return;
            }
            mDBManager.update(item);
            showNotification(item);
            DownloadStateListener listener = item.getListener();
            if (listener != null) {
                listener.onDownloadStop(item);
            }
        }

        @Override
        public void onError(DownloadItem item, int errorCode, String errorMsg) {
            // Saves whatever state the worker set and rebuilds the notification from it.
            mDBManager.update(item);
            showNotification(item);
            DownloadStateListener listener = item.getListener();
            if (listener != null) {
                listener.onDownloadError(item, errorCode, errorMsg);
            }
        }
    }
}
