/*
 * Sends one error report as a GET request from a background task, and stores the JSON of failed
 * sends in a local SQLite table for reProtHisEros to resend later. send URL-encodes the JSON into
 * REPORT_ERO, appends the common parameters for the app id and counts any 2xx or 3xx status as
 * delivered. Resending is throttled by a timestamp kept in shared preferences. Every database
 * helper locks on DatabaseManager.class and pairs openDatabase with closeDatabase, and a cached
 * row is deleted only after its own resend succeeds, so rows that fail again wait for the next
 * round.
 */
package com.obtatec.ad.sdkbase.core.reporterro;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ParameterInfoProducer;
import com.obtatec.ad.sdkbase.common.schedule.BaseTask;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.db.DatabaseManager;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.sdkbase.core.net.http.HttpUrlSetting;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 在IO线程上报一条错误；发送失败的存入eroChache表，由reProtHisEros补报(30分钟内最多一次)
 */
public class ReportEroTask implements BaseTask {
	private static final String TABLE = "eroChache";
	private static final String COLUMN_ERO_MSG = "ero_msg";
	/** 上次补报错误缓存的时间 */
	private static final String LAST_REPORT_HIS_ERO_TIME = "last_report_his_ero_time";
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms between resend rounds.
	 */
	private static final long HIS_ERO_INTERVAL = 30 * 60 * 1000L;

	private EroMsg mEroMsg;

	public ReportEroTask(EroMsg eroMsg) {
		mEroMsg = eroMsg;
	}

	@Override
	public String getName() {
		return "reportEro";
	}

	@Override
	public LaunchMode getLaunchMode() {
		return LaunchMode.ADD_NEW;
	}

	@Override
	public void run() {
		String eroJson = mEroMsg.toJson();
		// The JSON text is cached rather than the EroMsg, so a later resend sends exactly the same
		// body.
		if (!send(eroJson, mEroMsg.getAppID())) {
			saveEro(eroJson);
		}
	}

	/**
	 * 补报缓存的错误，距上次补报不足30分钟时不发送；发送成功的从表中删除
	 */
	public static synchronized void reProtHisEros() {
		long lastTime = UIUtils.getSp().getLong(LAST_REPORT_HIS_ERO_TIME, 0);
		long now = System.currentTimeMillis();
		// Example: last round at 10:00, now 10:20 gives 1,200,000 ms, below the interval, so it
		// returns; at 10:31 it proceeds. If the clock is earlier than the stored time, the first
		// test fails and resending proceeds instead of waiting.
		if (now >= lastTime && now - lastTime < HIS_ERO_INTERVAL) {
			AdLogUtils.d(StringConstant.SEND_ERRPR_TIME_INTERVAL_HINT + EroMsg.formatDate(lastTime));
			return;
		}
		Map<String, String> eros = getEroCaches();
		if (eros.isEmpty()) {
			AdLogUtils.d(StringConstant.NO_FAIL_CACHE);
			return;
		}
		// Stored only when there is something to send, and before sending, so a round in which
		// every send fails still starts the 30-minute wait.
		UIUtils.getSp().edit().putLong(LAST_REPORT_HIS_ERO_TIME, now).commit();
		for (Map.Entry<String, String> ero : eros.entrySet()) {
			// A null app id makes send fall back to Config.sAppId, because a cached row keeps the
			// app id only inside its JSON body.
			if (send(ero.getValue(), null)) {
				removeEro(ero.getKey());
			}
		}
	}

	private static boolean send(String eroJson, String appId) {
		HttpHelper.HttpResult result = null;
		try {
			String url = String.format(HttpUrlSetting.REPORT_ERO, HttpHelper.getEncodeValue(eroJson))
					+ ParameterInfoProducer.appendComParamEvolve(TextUtils.isEmpty(appId) ? Config.sAppId : appId);
			AdLogUtils.i(AdLogUtils.NET_TAG + " reportEro=" + url);
			result = HttpHelper.get(url);
			// A null result, a 1xx status or a 4xx/5xx status counts as failure.
			return result != null && result.getCode() >= 200 && result.getCode() < 400;
		} catch (Exception e) {
			AdLogUtils.w(e);
			return false;
		} finally {
			// Runs on every path, including after the return value is computed, so the response is
			// always released.
			if (result != null) {
				result.close();
			}
		}
	}

	private static void saveEro(String eroJson) {
		// The same class lock is taken by all three database helpers, so their open, use and close
		// steps never interleave with each other.
		synchronized (DatabaseManager.class) {
			DatabaseManager manager = DatabaseManager.getInstance();
			try {
				SQLiteDatabase db = manager.openDatabase();
				ContentValues values = new ContentValues();
				values.put(COLUMN_ERO_MSG, eroJson);
				db.insert(TABLE, null, values);
			} catch (Exception e) {
				AdLogUtils.w(e);
			} finally {
				manager.closeDatabase();
			}
		}
	}

	/** _id → ero_msg */
	private static Map<String, String> getEroCaches() {
		// LinkedHashMap keeps the cursor's _id order, so older errors are resent first.
		Map<String, String> eros = new LinkedHashMap<String, String>();
		synchronized (DatabaseManager.class) {
			DatabaseManager manager = DatabaseManager.getInstance();
			Cursor cursor = null;
			try {
				SQLiteDatabase db = manager.openDatabase();
				cursor = db.query(TABLE, new String[] { "_id", COLUMN_ERO_MSG }, null, null, null, null, "_id");
				while (cursor.moveToNext()) {
					// The _id is read as text and later passed straight back as the delete
					// argument.
					eros.put(cursor.getString(0), cursor.getString(1));
				}
			} catch (Exception e) {
				// A failed query returns whatever rows were read so far, possibly none, which
				// reProtHisEros treats as an empty cache.
				AdLogUtils.w(e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				manager.closeDatabase();
			}
		}
		return eros;
	}

	private static void removeEro(String id) {
		synchronized (DatabaseManager.class) {
			DatabaseManager manager = DatabaseManager.getInstance();
			try {
				manager.openDatabase().delete(TABLE, "_id = ?", new String[] { id });
			} catch (Exception e) {
				AdLogUtils.w(e);
			} finally {
				manager.closeDatabase();
			}
		}
	}
}
