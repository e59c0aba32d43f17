/*
 * Reference-counts one SQLiteDatabase from SQLHelper. The first openDatabase opens it, nested
 * opens share it, and the close that brings the count back to zero closes it. Both methods
 * synchronize on the instance, so each count change and its open or close happen together.
 */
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
		// Only the step from 0 to 1 opens the database. For example, three opens followed by two
		// closes leave the count at 1 and the database open.
		if (mOpenCounter.incrementAndGet() == 1) {
			try {
				mDatabase = mDatabaseHelper.getWritableDatabase();
			} catch (RuntimeException e) {
				// 打开失败不计数，下次open重新打开
				mOpenCounter.decrementAndGet();
				throw e;
			}
		}
		return mDatabase;
	}

	/** 在finally中关闭的调用方打开失败后也会关闭：未计数的打开不减计数 */
	public synchronized void closeDatabase() {
		// Checking > 0 first keeps an extra close from pushing the count below zero, which would
		// stop the next open from reaching 1.
		if (mOpenCounter.get() > 0 && mOpenCounter.decrementAndGet() == 0) {
			if (mDatabase != null) {
				mDatabase.close();
			}
		}
	}
}
