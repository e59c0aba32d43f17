/*
 * Defines the SQLite schema for persisted download records: one table keyed by download URL, whose
 * column names are shared as constants with the code that reads and writes it. CREATE_TABLE builds
 * the full current schema on a fresh install. ADD_SQL is the parameterised upsert, bound in the
 * order of its column list. onUpgrade brings older databases forward by appending columns with
 * ALTER TABLE, choosing the extra columns by the old version number.
 */
package com.obtatec.ad.sdkbase.core.downloadapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;

/**
 * 下载DBHelper
 */
public class DownloadDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DownloadDBHelper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases with the
     * stored version as oldVersion. A new column must also be added there, or upgraded installs
     * lack it.
     */
    private static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "download_info.db";
    public static final String TABLE_NAME = "download_info";
    public static final String FILE_NAME = "name";
    public static final String FILE_SIZE = "size";
    public static final String FILE_DESC = "desc";
    public static final String FILE_DOWN_URL = "down_url";
    public static final String FILE_DOWN_PATH = "down_path";
    public static final String E_TAG = "e_tag";
    public static final String FILE_STATE = "file_state";
    public static final String START_TIME = "start_time";
    public static final String START_DOWNLOAD_TRACKER = "start_download_tracker";
    public static final String START_4G_DOWNLOAD_TRACKER = "start_4g_download_tracker";
    public static final String START_ORDER_DOWNLOAD_TRACKER = "start_order_download_tracker";
    public static final String DOWNLOADED_TRACKER = "downloaded_tracker";
    public static final String DOWNLOADED_4G_TRACKER = "downloaded_4g_tracker";
    public static final String DOWNLOADED_ORDER_TRACKER = "downloaded_order_tracker";

    public static final String START_DOWNLOAD_TYPE = "start_download_type";
    public static final String INSTALLED_TRACKER = "installed_tracker";
    public static final String OPEN_TRACKER = "open_tracker";
    public static final String CLICK_TRACKER = "click_tracker";
    public static final String LAUNCH_TRACKER = "launch_tracker";
    public static final String EXPIRATION_TIME = "expiration_time";
    public static final String NET_TYPE = "net_type";

    // 可能用不到
    public static final String APP_ICON = "app_icon";
    public static final String APP_VERSION = "app_version";

    // 可能用不到
    public static final String RESERVE_1 = "reserve_1";
    public static final String RESERVE_2 = "reserve_2";

    public static final String DEEP_LINK = "deep_link";

    /**
     * Holds every column of the current schema, including four that ADD_SQL never writes:
     * app_icon, app_version and both reserve columns. down_url is the primary key, so there is one
     * row per download URL.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " + FILE_NAME + " TEXT , " + FILE_SIZE
            + " INTEGER , " + FILE_DESC + " TEXT , " + FILE_DOWN_URL + " TEXT , " + START_DOWNLOAD_TRACKER + " TEXT , "
            + START_4G_DOWNLOAD_TRACKER + " TEXT , " + START_ORDER_DOWNLOAD_TRACKER + " TEXT , " + DOWNLOADED_TRACKER + " TEXT , "
            + DOWNLOADED_4G_TRACKER + " TEXT , " + DOWNLOADED_ORDER_TRACKER + " TEXT , " + START_DOWNLOAD_TYPE + " INTEGER , "
            + INSTALLED_TRACKER + " TEXT , " + APP_ICON + " TEXT , " + APP_VERSION + " TEXT , " + RESERVE_1 + " TEXT , " + RESERVE_2
            + " TEXT , " + OPEN_TRACKER + " TEXT , " + CLICK_TRACKER + " TEXT , " + LAUNCH_TRACKER + " TEXT , " + FILE_DOWN_PATH
            + " TEXT , " + DEEP_LINK + " TEXT , " + FILE_STATE + " INTEGER , " + EXPIRATION_TIME + " INTEGER , " + START_TIME
            + " INTEGER , " + NET_TYPE + " INTEGER , " + E_TAG + " TEXT ," + "PRIMARY KEY(" + FILE_DOWN_URL + "));";

    /**
     * REPLACE resolves a primary-key clash on down_url by deleting the old row and inserting the
     * new one. Re-adding a URL therefore overwrites the whole record and leaves any column not
     * listed here, such as app_icon or reserve_1, NULL.
     */
    public static final String ADD_SQL = "REPLACE INTO " + TABLE_NAME + "(" + FILE_NAME + " , " + FILE_SIZE + " , " + FILE_DESC
            + " , " + FILE_DOWN_URL + " , " + START_DOWNLOAD_TRACKER + " , " + START_4G_DOWNLOAD_TRACKER + " , "
            + START_ORDER_DOWNLOAD_TRACKER + " , " + DOWNLOADED_TRACKER + " , " + DOWNLOADED_4G_TRACKER + " , "
            + DOWNLOADED_ORDER_TRACKER + " , " + START_DOWNLOAD_TYPE + " , " + INSTALLED_TRACKER + " , " + OPEN_TRACKER + " , "
            + CLICK_TRACKER + " , " + LAUNCH_TRACKER + " , " + FILE_DOWN_PATH + " , " + DEEP_LINK + " , " + FILE_STATE + " , "
            + EXPIRATION_TIME + " , " + START_TIME + " , " + NET_TYPE + " , " + E_TAG + ")" + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public DownloadDBHelper(Context context) {
        // The database file download_info.db is opened lazily by getWritableDatabase, which runs
        // onCreate or onUpgrade as the stored version requires.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AdLogUtils.i("DownloadDBHelper onCreate" + ":oldVersion:" + "");
        // Runs only when the database has no stored version yet, so only fresh installs take this
        // path.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 升级表的时候，升级的方法就直接添加地段到当前表
        AdLogUtils.i("DownloadDBHelper onUpgrade" + ":oldVersion:" + oldVersion + "newVersion:" + newVersion);
        // Old version 1 gains launch_tracker and start_download_tracker, version 2 gains only
        // start_download_tracker, and any other version gains nothing here. Every version then
        // goes on to the six additions below, so upgrading from 2 to 4 adds start_download_tracker
        // followed by those six.
        switch (oldVersion) {
            case 1:
                addColumn(db, LAUNCH_TRACKER);
                addColumn(db, START_DOWNLOAD_TRACKER);
                break;

            case 2:
                addColumn(db, START_DOWNLOAD_TRACKER);
                break;

            default:
                break;
        }
        // These six run after the switch for every old version, so the old schema must lack each
        // of them; SQLite rejects adding a column that already exists.
        addColumn(db, START_4G_DOWNLOAD_TRACKER);
        addColumn(db, START_ORDER_DOWNLOAD_TRACKER);
        addColumn(db, DOWNLOADED_4G_TRACKER);
        addColumn(db, DOWNLOADED_ORDER_TRACKER);
        addColumn(db, START_DOWNLOAD_TYPE);
        addColumn(db, DEEP_LINK);
    }

    /**
     * Every column added here gets TEXT affinity, so numbers bound later are stored as text and
     * Cursor.getInt converts them back when read. columnName goes into the SQL unquoted and must
     * be a plain identifier.
     */
    private void addColumn(SQLiteDatabase db, String columnName) {
        String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " TEXT";
        db.execSQL(sql);
        AdLogUtils.i("DownloadDBHelper addColumn:" + columnName);
    }
}
