package com.obtatec.ad.sdkbase.core.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtatec.ad.sdkbase.common.utils.UIUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQLHelper(trackers、eroChache表)的唯一入口。openDatabase与closeDatabase须成对调用：
 * 第一次open时打开数据库，最后一次close时关闭。调用方(TrackerDao、ReportEroTask)在DatabaseManager.class上加锁。
 */
public class DatabaseManager {
	private static DatabaseManager sInstance;
	private SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private DatabaseManager() {
		mDatabaseHelper = new SQLHelper(UIUtils.getContext());
	}

	public synchronized static DatabaseManager getInstance() {
		if (sInstance == null) {
			sInstance = new DatabaseManager();
		}
		return sInstance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			if (mDatabase != null) {
				mDatabase.close();
			}
		}
	}
}
