/*
 * Checks DownLoadManager's rules on items built by hand instead of from ads. The rules covered are
 * resuming a cut file with a Range header, starting over when the ETag differs, and pausing and
 * continuing through the notification. Also covered are failing on an MD5 mismatch, waiting for
 * wifi when a download is ordered, opening the database after a failed open, and sending a tracker
 * column only once. Items report to a dynamic proxy listener that records each callback.
 * onDownloading can be held on a latch so a test can act while a download is running.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import static com.obtatec.ad.TestSupport.count;
import static com.obtatec.ad.TestSupport.find;
import static com.obtatec.ad.TestSupport.received;
import static com.obtatec.ad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obtatec.ad.sdkbase.core.adproxy.FlowTipDialogView;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBHelper;
import com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBManager;
import com.obtatec.ad.sdkbase.core.downloadapp.listener.DownloadStateListener;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;
import com.obtatec.ad.stub.AdServerStub;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The download manager's rules: Range and ETag on resume, MD5, ordered downloads, trackers once. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Callback names recorded by the proxy listener, each as name or name:thirdArgument.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down by the first onDownloading call, so a test can wait until the download is
     * reading.
     */
    private final CountDownLatch reading = new CountDownLatch(1);
    /**
     * With a count of zero, onDownloading returns at once. A test that sets it to 1 holds each
     * onDownloading call until it counts down, for at most ten seconds per call.
     */
    private CountDownLatch hold = new CountDownLatch(0);
    private DownLoadManager manager;

    /**
     * Builds an item for the demo APK with a launch tracker on slot rule and the recording
     * listener. The md5 is set as given, and most tests pass null.
     */
    private DownloadItem item(String md5) {
        DownloadItem item = new DownloadItem();
        item.setDownLoadUrl(ClickFlow.APK);
        item.setName("Demo App");
        item.setFileMd5(md5);
        item.setLaunchTrackers("[http://ads-test.example/track/launchtrackers?slot=rule]");
        item.setListener((DownloadStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DownloadStateListener.class}, (proxy, method, args) -> {
                    // Only callbacks with more than two arguments add the third one. That is how
                    // the MD5 error text appears in anMd5MismatchFailsTheDownload.
                    calls.add(method.getName() + (args.length > 2 ? ":" + args[2] : ""));
                    if (method.getName().equals("onDownloading")) {
                        reading.countDown();
                        hold.await(10, TimeUnit.SECONDS);
                    }
                    return null;
                }));
        return item;
    }

    /** The apk downloaded in full, then cut to its first half as a stopped download leaves it. */
    private DownloadItem halfDownloaded() throws Exception {
        manager = DownLoadManager.getInstance(ClickFlow.init(true));
        DownloadItem item = item(null);
        manager.downloadWithShow(item);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH));
        // The ETag of the full download, with its quotes removed, becomes the expected MD5 for the
        // resumed file.
        String md5 = item.geteTag().replace("\"", "");
        item.setFileMd5(md5);
        // Cuts the saved file to half the recorded size, for example 1000 bytes down to 500, so a
        // resume has to fetch the rest.
        try (RandomAccessFile file = new RandomAccessFile(item.getSavePath(), "rw")) {
            file.setLength(item.getCurrentFileSize() / 2);
        }
        // Clears the server's record, so the counts in the tests only see requests made after the
        // cut.
        AdServerStub.clear();
        return item;
    }

    @Test
    public void aStoppedDownloadContinuesFromWhereItStoppedByRange() throws Exception {
        DownloadItem item = halfDownloaded();
        long half = item.getCurrentFileSize() / 2;
        // The resume must make exactly one GET with Range bytes=half- and end at the full size.
        // HttpHelper.download from that offset must get 206 Partial Content.
        manager.download(item, true);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH));
        assertEquals(1, count("GET /app/demo.apk"));
        assertTrue(received("GET /app/demo.apk [Range: bytes=" + half + "-]"));
        assertEquals(item.getCurrentFileSize(), new File(item.getSavePath()).length());
        assertEquals(206, HttpHelper.download(ClickFlow.APK, half).getCode());
    }

    @Test
    public void thePauseActionStopsARunningDownloadAndContinueFinishesIt() throws Exception {
        Context app = ClickFlow.init(true);
        DownloadItem item = item(null);
        // Holds onDownloading so the pause action is tapped while the download is mid-read.
        // Releasing the latch lets the worker see the pause and report onDownloadStop.
        hold = new CountDownLatch(1);
        DownLoadManager.getInstance(app).downloadWithShow(item);
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        assertTrue(ClickFlow.tapAction(ClickFlow.APK, "暂停下载"));
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_PUSE));
        hold.countDown();
        // Continue is tapped only after onDownloadStop, and onDownloaded must not have fired
        // before that.
        assertTrue(waitFor(() -> calls.contains("onDownloadStop") && ClickFlow.tapAction(ClickFlow.APK, "继续下载")));
        assertFalse(calls.contains("onDownloaded"));
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH && calls.contains("onDownloaded")));
    }

    @Test
    public void aChangedETagRestartsTheDownload() throws Exception {
        DownloadItem item = halfDownloaded();
        // An ETag different from the server's makes the resume start over: a second GET from
        // bytes=0- and a file of full size.
        item.seteTag("\"an-older-build\"");
        manager.download(item, true);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH));
        assertEquals(2, count("GET /app/demo.apk"));
        assertTrue(received("GET /app/demo.apk [Range: bytes=0-]"));
        assertEquals(item.getCurrentFileSize(), new File(item.getSavePath()).length());
    }

    @Test
    public void anMd5MismatchFailsTheDownload() {
        Context app = ClickFlow.init(true);
        // An MD5 that cannot match the served file must end in onDownloadError with that text and
        // STATE_INTERRUPT. It must send no download tracker and start no installer intent.
        DownloadItem item = item("0123456789abcdef0123456789abcdef");
        item.setDownloadedTracker("[http://ads-test.example/track/dwnltrackers?slot=rule]");
        DownLoadManager.getInstance(app).downloadWithShow(item);
        assertTrue(waitFor(() -> calls.contains("onDownloadError:File Md5 Cannot Match !")));
        assertEquals(DownloadItem.STATE_INTERRUPT, item.getCurrentState());
        assertFalse(calls.contains("onDownloaded"));
        assertFalse(received("/track/dwnltrackers?slot=rule"));
        assertNull(ClickFlow.nextStarted());
    }

    @Test
    public void anOrderedDownloadWaitsForWifi() {
        Context app = ClickFlow.init(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClickFlow.click(activity, "click_download", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Declining the flow dialog orders the download: start type 2, STATE_WAITING, a toast and
        // the order tracker, with the notification text 等待下载中. The item stays waiting while on
        // mobile data.
        find(ClickFlow.content(dialog), FlowTipDialogView.class, null).getNegativeView().performClick();

        DownloadItem item = DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK);
        assertEquals(2, item.getStartDownloadType());
        assertEquals(DownloadItem.STATE_WAITING, item.getCurrentState());
        assertTrue(waitFor(() -> "预约成功".equals(ShadowToast.getTextOfLatestToast())
                && received("/track/dwnlst_order?slot=click_download")));
        assertEquals("等待下载中", ClickFlow.notification(ClickFlow.APK).extras.getString("android.text"));
        assertEquals(DownloadItem.STATE_WAITING, item.getCurrentState());

        // Switching to wifi and broadcasting CONNECTIVITY_ACTION lets the waiting item run to the
        // end and send the order download tracker.
        ClickFlow.network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH
                && received("/track/dwnltrackers_order?slot=click_download")));
    }

    @Test
    public void aDatabaseThatFailsToOpenOnceOpensTheNextTime() throws Exception {
        Context app = ClickFlow.init(true);
        DownloadDBManager db = DownloadDBManager.getInstance(app);
        File file = app.getDatabasePath(DownloadDBHelper.DATABASE_NAME);
        app.deleteDatabase(DownloadDBHelper.DATABASE_NAME);
        // A directory at the database path makes opening fail, so add throws. Once the directory
        // is deleted, the same DownloadDBManager instance opens the database and stores the item.
        assertTrue(file.mkdirs()); // no database can be opened there for now
        assertThrows(Exception.class, () -> db.add(item(null)));
        assertTrue(file.delete());
        db.add(item(null));
        assertEquals(1, db.query().size());
    }

    @Test
    public void aTrackerColumnGoesOnce() throws Exception {
        Context app = ClickFlow.init(true);
        DownloadItem item = item(null);
        DownLoadManager manager = DownLoadManager.getInstance(app);
        manager.downloadWithShow(item);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH));
        // The same tracker column is sent twice, yet the URL must be requested once. The 300 ms
        // pause gives a second send time to show up, and each stored item's launch trackers must
        // be empty afterwards.
        manager.onDownloadState(item, DownloadDBHelper.LAUNCH_TRACKER);
        manager.onDownloadState(item, DownloadDBHelper.LAUNCH_TRACKER);
        assertTrue(waitFor(() -> received("/track/launchtrackers?slot=rule")));
        Thread.sleep(300);
        assertEquals(1, count("/track/launchtrackers?slot=rule"));
        for (DownloadItem stored : DownloadDBManager.getInstance(app).query()) {
            assertEquals("", stored.getLaunchTrackers());
        }
    }
}
