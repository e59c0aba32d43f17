/*
 * Runs an app download ad from click to launch, once on mobile data and once on wifi with a
 * failing first fetch. The first test confirms the flow dialog, then waits for the download,
 * install and launch trackers and states. It also uses the notification actions to start the
 * installer again and to open the app. The second test resumes the failed download from the
 * notification, then cancels it, which removes the item, the saved file and the notification.
 */
package com.obtatec.ad.sdkbase.core.downloadapp;

import static com.obtatec.ad.TestSupport.find;
import static com.obtatec.ad.TestSupport.received;
import static com.obtatec.ad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.obtatec.ad.sdkbase.core.adproxy.FlowTipDialogView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: an app download ad clicked on mobile data, through the flow dialog, the notification and install. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    @Test
    public void downloadsFromTheFlowDialogInstallsAndOpensThroughTheNotification() throws Exception {
        Context app = ClickFlow.init(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // State codes from the click's callback. The list is synchronized because the download
        // reports them while the test polls it.
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        ClickFlow.click(activity, "click_download", states);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        FlowTipDialogView flow = find(ClickFlow.content(dialog), FlowTipDialogView.class, null);
        // The first state must be 32, reported before the dialog is confirmed.
        assertEquals(32, (int) states.get(0));
        // Confirming the dialog starts the download, and its item reports start type 1. The wifi
        // click in the second test gives 0, and declining the dialog in DownloadRulesTest gives 2.
        flow.getPositiveView().performClick();

        DownLoadManager manager = DownLoadManager.getInstance(app);
        DownloadItem item = manager.getDownloadItem(ClickFlow.APK);
        assertEquals(1, item.getStartDownloadType());
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH && states.contains(17)
                && received("/track/dwnltrackers_4g?slot=click_download")));
        assertTrue(received("/track/dwnlst_4g?slot=click_download"));
        assertTrue(received("/track/clktrackers?slot=click_download"));
        assertTrue(states.contains(16));
        // The recorded size must equal the saved file's length on disk.
        assertEquals(new File(item.getSavePath()).length(), item.getCurrentFileSize());
        Intent[] installer = new Intent[1];
        assertTrue(waitFor(() -> (installer[0] = ClickFlow.nextStarted()) != null));
        assertEquals("application/vnd.android.package-archive", installer[0].getType());

        // the notification's install action starts the installer again
        assertTrue(ClickFlow.tapAction(ClickFlow.APK, "点击安装"));
        assertTrue(waitFor(() -> {
            Intent next = ClickFlow.nextStarted();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }));

        // Installing and broadcasting the package must move the item to STATE_INSTALLED, send the
        // install tracker and report state 19.
        ClickFlow.packageAdded();
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_INSTALLED
                && received("/track/intltrackers?slot=click_download") && states.contains(19)));

        assertTrue(ClickFlow.tapAction(ClickFlow.APK, "点击打开应用"));
        assertTrue(waitFor(() -> received("/track/launchtrackers?slot=click_download")));
        Intent launch = ClickFlow.nextStarted();
        assertNotNull(launch);
        assertEquals(ClickFlow.PKG, launch.getComponent().getPackageName());
        // After the open action, the notification for this URL must go away.
        assertTrue(waitFor(() -> ClickFlow.notification(ClickFlow.APK) == null));
    }

    @Test
    public void aFailedDownloadContinuesAndCancelRemovesItThroughTheNotification() throws Exception {
        Context app = ClickFlow.init(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first fetch of the APK fails, so the notification offers 继续下载. The tap is retried
        // until that action is present.
        com.obtatec.ad.stub.AdServerStub.failNext("/app/demo.apk");
        ClickFlow.click(activity, "click_download", null);

        DownloadItem item = DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK);
        assertEquals(0, item.getStartDownloadType());
        assertTrue(waitFor(() -> ClickFlow.tapAction(ClickFlow.APK, "继续下载")));
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH
                && received("/track/dwnltrackers?slot=click_download")));

        assertTrue(ClickFlow.tapAction(ClickFlow.APK, "取消"));
        assertTrue(waitFor(() -> DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK) == null
                && ClickFlow.notification(ClickFlow.APK) == null));
        // Cancel also deletes the saved file.
        assertTrue(!new File(item.getSavePath()).exists());
        assertNull(ClickFlow.notification(ClickFlow.APK));
    }
}
