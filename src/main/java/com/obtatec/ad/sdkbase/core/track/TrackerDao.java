/*
 * Keeps tracking URLs that failed to be delivered in an SQLite table, along with the time each was
 * stored, so they can be retried later. Each method works inside a lock on the DatabaseManager
 * class and opens and closes the shared database itself, so calls from different threads run one
 * after another. Reading first purges rows older than Config.sExpirationTime, then returns the
 * remaining rows keyed by row id; removeTrackerCaches later deletes rows by those same ids.
 */
package com.obtatec.ad.sdkbase.core.track;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.core.db.DatabaseManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackerDao {

	public static final String TABLE = "trackers";
	public static final String COLUMN_TRACK_URL = "url";
	public static final String COLUMN_TRACK_TIME = "last_reque_time";

	private DatabaseManager mDatabaseManager;
	{
		mDatabaseManager = DatabaseManager.getInstance();
	}

	public Map<String, String> getTrackerCaches() {
		Map<String, String> trackerCaches = new HashMap<String, String>();
		// The expiration is subtracted from System.currentTimeMillis, so it is in milliseconds;
		// with 3600000, a row stored 3700000 ms ago falls below the cutoff.
		long validTime = System.currentTimeMillis() - Config.sExpirationTime;

		Cursor cursor = null;
		synchronized (DatabaseManager.class) {
			try {
				SQLiteDatabase db = mDatabaseManager.openDatabase();
				db.delete(TABLE, "last_reque_time < ?", new String[] { (System.currentTimeMillis() - Config.sExpirationTime) + "" });
				cursor = db.query(TABLE, new String[] { "_id", COLUMN_TRACK_URL }, "last_reque_time >= ?", new String[] { validTime + "" }, null, null,
						COLUMN_TRACK_TIME);

				if (cursor.moveToFirst()) {
					trackerCaches = new HashMap<String, String>();
					while (!cursor.isAfterLast()) {
						// Column 0 is the row id as text and column 1 is the URL.
						trackerCaches.put(cursor.getString(0), cursor.getString(1));
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				// Errors are only printed; the caller gets whatever was collected so far, possibly
				// an empty map.
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				mDatabaseManager.closeDatabase();
			}
		}
		return trackerCaches;
	}

	public void removeTrackerCaches(Set<String> _ids) {
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = null;
			try {
				if (_ids == null || _ids.isEmpty()) {
					return;
				}

				db = mDatabaseManager.openDatabase();
				// All deletes run in one transaction: an exception skips setTransactionSuccessful,
				// so endTransaction rolls every delete back.
				db.beginTransaction();

				for (String _id : _ids) {
					db.delete(TABLE, "_id = ? ", new String[] { _id });
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					if (db.inTransaction()) {
						db.endTransaction();
					}
					mDatabaseManager.closeDatabase();
				}
			}
		}
	}

	public void addTracker(List<String> trackerUrls) {
		synchronized (DatabaseManager.class) {
			SQLiteDatabase db = null;
			try {
				if (trackerUrls == null || trackerUrls.isEmpty()) {
					return;
				}

				db = mDatabaseManager.openDatabase();
				// Inserts follow the same pattern: if any URL fails to insert, none of the list is
				// stored.
				db.beginTransaction();

				for (String track : trackerUrls) {
					AdLogUtils.d("track  : ");
					AdLogUtils.d(track);
					ContentValues contentValues = new ContentValues();
					contentValues.put(COLUMN_TRACK_URL, track);
					contentValues.put(COLUMN_TRACK_TIME, System.currentTimeMillis());
					db.insert(TABLE, null, contentValues);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					if (db.inTransaction()) {
						db.endTransaction();
					}
					mDatabaseManager.closeDatabase();
				}
			}
		}
	}
}
