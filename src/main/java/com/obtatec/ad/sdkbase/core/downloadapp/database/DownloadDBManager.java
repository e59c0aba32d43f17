/*
 * Persists download records through one shared DownloadDBHelper and returns them to callers as
 * DownloadItem objects. A single instance per process comes from getInstance. Every operation
 * brackets its work with openDatabase and closeDatabase, whose reference count keeps one
 * SQLiteDatabase open while any call is active. Records are written whole, stamped with the
 * current time as start time, so that reading can first drop rows older than their own expiration
 * span. Later changes are partial updates or deletes matched on the download URL, the table's
 * primary key.
 */
package com.obtatec.ad.sdkbase.core.downloadapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载数据库的交互
 */
public class DownloadDBManager {

    private static final String TAG = "DownloadDBManager";
    /**
     * The open database while mOpenCounter is above zero. After the last close it still refers to
     * the closed instance until the next first open replaces it.
     */
    private SQLiteDatabase mDatabase;
    private SQLiteOpenHelper mDatabaseHelper;
    /**
     * Reference count shared by all methods. Only the first open gets the database and only the
     * last close closes it. Every openDatabase that returns must be paired with exactly one
     * closeDatabase, or the database stays open or is closed while another call still uses it.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();
    /**
     * Process-wide instance, built with the Context of the first getInstance call.
     */
    private static DownloadDBManager sInstance;

    private DownloadDBManager(Context context) {
        mDatabaseHelper = new DownloadDBHelper(context);
    }

    /**
     * Synchronized on the class so concurrent first calls still build a single helper; contexts
     * passed after the first call are ignored.
     */
    public synchronized static DownloadDBManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadDBManager(context);
        }
        return sInstance;
    }

    /**
     * Writes every persisted field of info with REPLACE, so an existing row with the same URL is
     * overwritten and its start time reset to now. Exceptions propagate to the caller, but the
     * finally still balances the open count.
     */
    public synchronized void add(DownloadItem info) throws Exception {
        SQLiteDatabase db = openDatabase();
        try {
            // Argument order must match the column list of ADD_SQL one for one. The twentieth
            // value, the current time in milliseconds, becomes start_time, which is what the
            // expiry check in query measures from.
            db.execSQL(DownloadDBHelper.ADD_SQL,
                    new Object[] { info.getName(), info.getCurrentFileSize(), info.getDescription(), info.getDownLoadUrl(),
                            info.getStartDownloadTracker(), info.getStart4gDownloadTracker(), info.getStartOrderDownloadTracker(),
                            info.getDownloadedTracker(), info.getDownloaded4gTracker(), info.getDownloadedOrderTracker(),
                            info.getStartDownloadType(), info.getInstalledTracker(), info.getOpenTracker(), info.getClickTracker(),
                            info.getLaunchTrackers(), info.getSavePath(), info.getDeeplink(), info.getCurrentState(),
                            info.getExpirationTime(), System.currentTimeMillis(), info.getNetType(), info.geteTag() });
        } finally {
            closeDatabase();
        }
    }

    /**
     * Returns the rows left after purging expired ones, as new DownloadItem objects. An empty
     * table gives an empty list, never null, and a read failure returns the rows gathered before
     * it.
     */
    public synchronized ArrayList<DownloadItem> query() {
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            database.beginTransaction();
            // 删除已过期的记录
            database.delete(DownloadDBHelper.TABLE_NAME, " ? - " + DownloadDBHelper.START_TIME + " > " + DownloadDBHelper.EXPIRATION_TIME,
                    new String[] { System.currentTimeMillis() + "" });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Purge failures are only printed, and the read below runs regardless. database stays
            // null only when openDatabase threw, and that failed open was not counted, so skipping
            // closeDatabase keeps the count balanced. Without setTransactionSuccessful,
            // endTransaction rolls the purge back.
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                closeDatabase();
            }
        }

        Cursor cursor = null;
        ArrayList<DownloadItem> downloadInfos = new ArrayList<DownloadItem>();
        try {
            // Second, separate open; the purge above has already released its own.
            SQLiteDatabase db = openDatabase();
            cursor = db.query(DownloadDBHelper.TABLE_NAME,
                    new String[] { DownloadDBHelper.FILE_DESC, DownloadDBHelper.FILE_SIZE, DownloadDBHelper.FILE_DOWN_PATH,
                            DownloadDBHelper.FILE_DOWN_URL, DownloadDBHelper.E_TAG, DownloadDBHelper.FILE_STATE,
                            DownloadDBHelper.EXPIRATION_TIME, DownloadDBHelper.FILE_NAME, DownloadDBHelper.START_DOWNLOAD_TRACKER,
                            DownloadDBHelper.START_4G_DOWNLOAD_TRACKER, DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER,
                            DownloadDBHelper.DOWNLOADED_TRACKER, DownloadDBHelper.DOWNLOADED_4G_TRACKER,
                            DownloadDBHelper.DOWNLOADED_ORDER_TRACKER, DownloadDBHelper.START_DOWNLOAD_TYPE,
                            DownloadDBHelper.OPEN_TRACKER, DownloadDBHelper.INSTALLED_TRACKER, DownloadDBHelper.CLICK_TRACKER,
                            DownloadDBHelper.LAUNCH_TRACKER, DownloadDBHelper.NET_TYPE, DownloadDBHelper.DEEP_LINK }, null, null,
                    null, null, null);
            // Columns are looked up by name, so the order of the projection above does not matter.
            // start_time, app_icon, app_version and the reserve columns are not read back.
            if (cursor.moveToFirst()) {
                do {
                    DownloadItem info = new DownloadItem();
                    info.setDescription(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DESC)));
                    info.setCurrentFileSize(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.FILE_SIZE)));
                    info.setSavePath(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DOWN_PATH)));
                    info.setDownLoadUrl((cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_DOWN_URL))));
                    info.seteTag((cursor.getString(cursor.getColumnIndex(DownloadDBHelper.E_TAG))));
                    info.setCurrentState((cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.FILE_STATE))));
                    info.setExpirationTime((cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.EXPIRATION_TIME))));
                    info.setName(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.FILE_NAME)));
                    info.setStartDownloadTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.START_DOWNLOAD_TRACKER)));
                    info.setStart4gDownloadTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.START_4G_DOWNLOAD_TRACKER)));
                    info.setStartOrderDownloadTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER)));
                    info.setStartDownloadType(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.START_DOWNLOAD_TYPE)));
                    info.setDownloadedTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.DOWNLOADED_TRACKER)));
                    info.setDownloaded4gTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.DOWNLOADED_4G_TRACKER)));
                    info.setDownloadedOrderTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.DOWNLOADED_ORDER_TRACKER)));
                    info.setOpenTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.OPEN_TRACKER)));
                    info.setInstalledTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.INSTALLED_TRACKER)));
                    info.setClickTracker(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.CLICK_TRACKER)));
                    info.setLaunchTrackers(cursor.getString(cursor.getColumnIndex(DownloadDBHelper.LAUNCH_TRACKER)));
                    info.setNetType(cursor.getInt(cursor.getColumnIndex(DownloadDBHelper.NET_TYPE)));
                    info.setDeeplink((cursor.getString(cursor.getColumnIndex(DownloadDBHelper.DEEP_LINK))));
                    downloadInfos.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return downloadInfos;
    }

    /**
     * Deletes the row for the URL of info, then the file at its save path; a null info does
     * nothing. The file is removed even if the row delete failed, since that failure is only
     * printed.
     */
    public synchronized void delete(DownloadItem info) {
        if (info == null) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            database.beginTransaction();
            database.delete(DownloadDBHelper.TABLE_NAME, DownloadDBHelper.FILE_DOWN_URL + " = ? ", new String[] { info.getDownLoadUrl() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
        // A null or empty save path skips file removal, and the result of File.delete is not
        // checked.
        if (!TextUtils.isEmpty(info.getSavePath())) {
            File saveFile = new File(info.getSavePath());
            if (saveFile != null && saveFile.exists()) {
                saveFile.delete();
            }
        }
    }

    /**
     * Rewrites only the tracker columns, start type, eTag, size, network type and, for two states,
     * file_state. Name, description, save path, deep link, expiration and start_time keep their
     * stored values. No row is created for an unknown URL; the update then changes zero rows.
     */
    public synchronized void update(DownloadItem info) {
        if (info == null) {
            return;
        }
        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(DownloadDBHelper.START_DOWNLOAD_TRACKER, info.getStartDownloadTracker());
            values.put(DownloadDBHelper.START_4G_DOWNLOAD_TRACKER, info.getStart4gDownloadTracker());
            values.put(DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER, info.getStartOrderDownloadTracker());
            values.put(DownloadDBHelper.START_DOWNLOAD_TYPE, info.getStartDownloadType());
            values.put(DownloadDBHelper.DOWNLOADED_TRACKER, info.getDownloadedTracker());
            values.put(DownloadDBHelper.DOWNLOADED_4G_TRACKER, info.getDownloaded4gTracker());
            values.put(DownloadDBHelper.DOWNLOADED_ORDER_TRACKER, info.getDownloadedOrderTracker());
            values.put(DownloadDBHelper.INSTALLED_TRACKER, info.getInstalledTracker());
            values.put(DownloadDBHelper.OPEN_TRACKER, info.getOpenTracker());
            values.put(DownloadDBHelper.CLICK_TRACKER, info.getClickTracker());
            values.put(DownloadDBHelper.LAUNCH_TRACKER, info.getLaunchTrackers());

            // 只有状态为6或5时才保存状态
            if (info.getCurrentState() == DownloadItem.STATE_INSTALLED || info.getCurrentState() == DownloadItem.STATE_FINISH) {
                values.put(DownloadDBHelper.FILE_STATE, info.getCurrentState());
            }
            values.put(DownloadDBHelper.E_TAG, info.geteTag());
            values.put(DownloadDBHelper.FILE_SIZE, info.getCurrentFileSize());
            values.put(DownloadDBHelper.NET_TYPE, info.getNetType());

            // Matches on the primary key, so at most one row changes.
            database.update(DownloadDBHelper.TABLE_NAME, values, DownloadDBHelper.FILE_DOWN_URL + " = ? ", new String[] { info.getDownLoadUrl() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                closeDatabase();
            }
        }
    }

    /**
     * Synchronized with closeDatabase so the count and the handle change together. Every caller
     * gets the same SQLiteDatabase while the count is positive.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                mDatabase = mDatabaseHelper.getWritableDatabase();
            } catch (RuntimeException e) {
                // A failed open is not counted, so the next open tries again.
                mOpenCounter.decrementAndGet();
                throw e;
            }
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {

        // Only the call that brings the count back to zero closes the handle; earlier closes just
        // decrement, leaving it open for the other holders.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            if (mDatabase != null) {
                mDatabase.close();
            }
        }
    }

    /**
     * trackerColumn is used verbatim as a column name, so it must be one of the DownloadDBHelper
     * tracker constants. Clears the tracker both on the item and in its row.
     */
    public void deleteTracker(DownloadItem item, String trackerColumn) {
        if (item == null) {
            return;
        }

        // Blanks the matching field on item so it agrees with the row. A column name not listed
        // here leaves item as it is, but the update below still blanks that column in the row. A
        // null trackerColumn throws NullPointerException from the switch before any database work.
        switch (trackerColumn) {
            case DownloadDBHelper.START_DOWNLOAD_TRACKER:
                item.setStartDownloadTracker("");
                break;
            case DownloadDBHelper.START_4G_DOWNLOAD_TRACKER:
                item.setStart4gDownloadTracker("");
                break;
            case DownloadDBHelper.START_ORDER_DOWNLOAD_TRACKER:
                item.setStartOrderDownloadTracker("");
                break;
            case DownloadDBHelper.DOWNLOADED_TRACKER:
                item.setDownloadedTracker("");
                break;
            case DownloadDBHelper.DOWNLOADED_4G_TRACKER:
                item.setDownloaded4gTracker("");
                break;
            case DownloadDBHelper.DOWNLOADED_ORDER_TRACKER:
                item.setDownloadedOrderTracker("");
                break;
            case DownloadDBHelper.OPEN_TRACKER:
                item.setOpenTracker("");
                break;
            case DownloadDBHelper.INSTALLED_TRACKER:
                item.setInstalledTracker("");
                break;
            case DownloadDBHelper.CLICK_TRACKER:
                item.setClickTracker("");
                break;
            case DownloadDBHelper.LAUNCH_TRACKER:
                item.setLaunchTrackers("");
                break;

            default:
                break;
        }

        SQLiteDatabase database = null;
        try {
            database = openDatabase();
            database.beginTransaction();
            ContentValues values = new ContentValues();
            // The tracker becomes the empty string, not NULL, only on the row whose URL matches
            // the item.
            values.put(trackerColumn, "");

            database.update(DownloadDBHelper.TABLE_NAME, values, DownloadDBHelper.FILE_DOWN_URL + " = ? ", new String[] { item.getDownLoadUrl() });
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                closeDatabase();
            }
        }

    }

}
