/*
 * Exercises error reporting against AdServerStub: a native request for an unknown slot yields
 * error 6, which is sent as a GET to /RBI/error, and a report whose send fails is kept as a row in
 * the eroChache table. kept counts those rows, failingError adds exactly one, and closeAd sets off
 * the resend by closing a banner along with its activity. The second test calls
 * ReportEroTask.reProtHisEros directly and moves the stored last_report_his_ero_time back to
 * reopen the thirty-minute window. The third test checks the threshold used by
 * EroMsg.canReportEro.
 */
package com.obtatec.ad.sdkbase.core.reporterro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.view.Gravity;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.ConstantPool.EroType;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.db.DatabaseManager;
import com.obtatec.ad.sspsdk.AdManager;
import com.obtatec.ad.sspsdk.NativeAd;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;
import com.obtatec.ad.stub.AdServerStub;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 12: ad errors reach /RBI/error; failed sends are kept and re-sent on ad close, once per 30 minutes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    /**
     * A listener that ignores every callback, for requests whose outcome is checked only through
     * the server's log and the cache table.
     */
    private static final NativeAdListener APP = new NativeAdListener() {
        @Override
        public void onNativeAdReach(List<AbsAd.Ad> ads) {
        }

        @Override
        public void onAdError(String msg, int code) {
        }
    };

    private static long kept() {
        // Holds the DatabaseManager class lock and closes in finally, so every openDatabase here
        // is matched by closeDatabase even when the query throws.
        synchronized (DatabaseManager.class) {
            DatabaseManager manager = DatabaseManager.getInstance();
            try {
                return DatabaseUtils.queryNumEntries(manager.openDatabase(), "eroChache");
            } finally {
                manager.closeDatabase();
            }
        }
    }

    /** An unknown slot's error 6, its report failing on purpose. */
    private static void failingError(Application app) {
        // Arms the stub to fail the next /RBI/error request, so this error's report cannot be
        // delivered and must be cached.
        AdServerStub.failNext("/RBI/error");
        // Counts the rows first, so the wait checks for exactly one new cached report whatever
        // earlier steps left behind.
        long before = kept();
        AdManager.reqNativeAd(new NativeAd(app, "no_such_slot"), APP);
        assertTrue(TestSupport.waitFor(() -> kept() == before + 1));
    }

    /** A banner shown, then closed with its activity. */
    private static void closeAd() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        AdManager.showBanner(activity.get(), "banner_png", Gravity.BOTTOM);
        // Waits for the impression tracker so the banner has really been shown before the activity
        // is torn down.
        assertTrue(TestSupport.waitFor(() -> TestSupport.received("/track/imptrackers?slot=banner_png")));
        // Destroying the activity closes the banner, and that close is the event that resends
        // cached errors.
        activity.pause().stop().destroy();
    }

    @Test
    public void anAdErrorIsReportedAndAFailedReportIsResentOnClose() {
        Application app = TestSupport.initSdk();
        AdManager.reqNativeAd(new NativeAd(app, "no_such_slot"), APP);
        assertTrue(TestSupport.waitFor(() -> TestSupport.received("\"ero_code\":6")));
        assertTrue(TestSupport.received("\"adslot_id\":\"no_such_slot\""));

        failingError(app);
        closeAd();
        // Three reports in all: the first delivered, the second failed at the stub, and the third
        // the cached one resent after the close; kept() returning to 0 shows the resend emptied
        // the table.
        assertTrue(TestSupport.waitFor(() -> kept() == 0));
        assertEquals(3, TestSupport.count("GET /RBI/error?"));
    }

    @Test
    public void keptReportsAreResentAtMostOnceInThirtyMinutes() {
        Application app = TestSupport.initSdk();
        failingError(app);
        // No batch resend has run yet in this test, so this call sends the cached report and the
        // table empties.
        ReportEroTask.reProtHisEros();
        assertEquals(0, kept());

        failingError(app);
        // Called again within thirty minutes of the last resend, so the newly cached report stays.
        ReportEroTask.reProtHisEros();
        assertEquals(1, kept());

        long last = UIUtils.getSp().getLong("last_report_his_ero_time", 0);
        // Moves the stored time back by 1,800,001 ms, thirty minutes plus 1, so the window has
        // passed and the next call resends.
        UIUtils.getSp().edit().putLong("last_report_his_ero_time", last - 30 * 60 * 1000L - 1).commit();
        ReportEroTask.reProtHisEros();
        assertEquals(0, kept());
    }

    @Test
    public void codesAtOrBelowNeedReportStayLocal() {
        // Codes up to and including EroType.NEED_REPORT are expected to stay local, WITHOUT_NET
        // and INVALID_ID among them; NEED_REPORT + 1, NEW_USER_NO_AD_FAILD and 6 are expected to
        // be reported.
        assertFalse(EroMsg.canReportEro(EroType.NEED_REPORT));
        assertFalse(EroMsg.canReportEro(EroType.WITHOUT_NET));
        assertFalse(EroMsg.canReportEro(EroType.INVALID_ID));
        assertTrue(EroMsg.canReportEro(EroType.NEED_REPORT + 1));
        assertTrue(EroMsg.canReportEro(EroType.NEW_USER_NO_AD_FAILD));
        assertTrue(EroMsg.canReportEro(6));
    }
}
