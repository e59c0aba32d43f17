/*
 * Clicks ads of several slots through ClickFlow under Robolectric and checks where each click
 * leads. The destinations covered are the landing page in BrowserActivity and its click tracker,
 * the download button on that page, a deep link into an installed app, a card dialog with download
 * and see-more options, the HALL package opened by an intent action, and broadcasts from that
 * package that send download trackers. A download started by the page's WebView goes to
 * DownLoadManager. Every test begins with start, which sets up the SDK and network and builds a
 * host Activity. Intents the SDK launches are read back one at a time with ClickFlow.nextStarted,
 * and browser turns such an intent into a running BrowserActivity.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import static com.obtatec.ad.TestSupport.find;
import static com.obtatec.ad.TestSupport.received;
import static com.obtatec.ad.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.core.downloadapp.ClickFlow;
import com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager;
import com.obtatec.ad.sdkbase.core.downloadapp.DownloadItem;
import com.obtatec.ad.sdkbase.core.loopweb.BrowserActivity;
import com.obtatec.ad.stub.AdServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 6, 8, 9, 10, 14 and 15: what a click on the stand-in's ads leads to. */
@RunWith(RobolectricTestRunner.class)
public class ClickJobsTest {
    /**
     * Package that installGameHall registers. The click_hall ad opens it by intent only after it
     * is installed, and opens the web page before that.
     */
    private static final String HALL = "gn.com.android.gamehall";

    /**
     * Host activity that receives the clicks. Each call to start builds a new one.
     */
    private Activity activity;

    /**
     * Sets up the SDK and makes the active network wifi or mobile data, then builds a fresh host
     * activity. Returns the application context that ClickFlow.init gives back.
     */
    private Context start(boolean wifi) {
        Context app = ClickFlow.init(wifi);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return app;
    }

    /**
     * Asserts that the intent targets BrowserActivity, then creates and runs a new activity from
     * it through setup. This is why job 6 can open the same intent twice.
     */
    private static BrowserActivity browser(Intent started) {
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BrowserActivity> c = Robolectric.buildActivity(BrowserActivity.class, started).setup();
        return c.get();
    }

    /**
     * Finds the page's WebView by searching from the window's decor view with TestSupport.find.
     */
    private static WebView webView(Activity page) {
        return find(page.getWindow().getDecorView(), WebView.class, null);
    }

    @Test
    public void job6LandingPageSendsTheClickTrackerWhenLoadedAndClosesOnCloseOrBack() throws Exception {
        start(true);
        ClickFlow.click(activity, "click_page", null);
        Intent started = ClickFlow.nextStarted();
        BrowserActivity page = browser(started);
        WebView web = webView(page);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/page/landing.html"));
        // without the app bar the error image, tapped to reload, still has a size
        assertTrue(find(page.getWindow().getDecorView(), ImageView.class, "hj_error").getLayoutParams().width > 0);
        // The click tracker must wait for onPageFinished. After onPageStarted and a half-second
        // pause no tracker may have been requested, and it appears only once the finish callback
        // is driven by hand.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        // Gives any tracker sent on page start time to arrive, so that the negative check below
        // can fail.
        Thread.sleep(500);
        assertFalse(received("/track/clktrackers?slot=click_page&"));
        client.onPageFinished(web, web.getUrl());
        assertTrue(waitFor(() -> received("/track/clktrackers?slot=click_page&")));
        find(page.getWindow().getDecorView(), View.class, "close").performClick();
        assertTrue(page.isFinishing());

        // Opens the same intent again as a new BrowserActivity to check that the back key also
        // finishes the page.
        BrowserActivity again = browser(started);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    @Test
    public void job6AppBarDownloadsThroughTheManagerAndReadsOpenOnceInstalled() {
        Context app = start(true);
        ClickFlow.click(activity, "click_page_app", null);
        BrowserActivity page = browser(ClickFlow.nextStarted());
        // The click_page_app page has a button labelled 立即下载. Clicking it makes DownLoadManager
        // keep an item under the APK URL, and the wait lasts until that item reaches STATE_FINISH.
        Button button = find(page.getWindow().getDecorView(), Button.class, "立即下载");
        button.performClick();
        DownloadItem item = DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH));
        // Installs the package and broadcasts the install. The same button must then change its
        // label to 立即打开.
        ClickFlow.packageAdded();
        assertTrue(waitFor(() -> "立即打开".equals(button.getText().toString())));
    }

    @Test
    public void job8OpensTheAppByItsDeepLinkElseTheH5Page() {
        start(true);
        ClickFlow.click(activity, "click_open", null);
        assertEquals(BrowserActivity.class.getName(), ClickFlow.nextStarted().getComponent().getClassName());

        ClickFlow.installDemoApp();
        ClickFlow.click(activity, "click_open", null);
        Intent open = ClickFlow.nextStarted();
        assertEquals("demoapp://open", open.getDataString());
        assertTrue(waitFor(() -> received("/track/launchtrackers?slot=click_open")));
    }

    @Test
    public void job9CardDialogDownloadsNowOrShowsMore() {
        // Runs on mobile data. The card in the latest AlertDialog shows the app name, an order
        // option and a DownloadView labelled for 4G. Clicking that view closes the dialog, and the
        // download must finish with the 4G download tracker.
        Context app = start(false);
        List<AbsAd.Ad> ads = new CopyOnWriteArrayList<>();
        AdController controller = ClickFlow.request(activity, "click_card", ads, new CopyOnWriteArrayList<>());
        assertTrue(waitFor(() -> ads.size() == 1));
        controller.clickAd(ads.get(0), null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View card = ClickFlow.content(dialog);
        assertNotNull(find(card, TextView.class, "Demo App"));
        assertNotNull(find(card, TextView.class, "预约wifi下载"));
        find(card, DownloadView.class, "立即下载(4G)").performClick();
        assertFalse(dialog.isShowing());
        DownloadItem item = DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK);
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_FINISH
                && received("/track/dwnltrackers_4g?slot=click_card")));

        // the controller's next ad gets its own card: see more opens that ad's page
        controller.requestAd(1, new int[] {320, 50}, false);
        assertTrue(waitFor(() -> ads.size() == 2));
        controller.clickAd(ads.get(1), null);
        card = ClickFlow.content(ShadowAlertDialog.getLatestAlertDialog());
        find(card, TextView.class, "查看更多").performClick();
        Intent page = ClickFlow.nextStarted();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        // The first URL in the ad's tracker group 1 has a rid= part. The page's ad_data extra must
        // contain it, which ties the page to the second ad and not the first.
        String clk = ads.get(1).mTrackerGroup.get(1)[0];
        assertTrue(page.getStringExtra("ad_data").contains(clk.substring(clk.indexOf("rid="))));
    }

    /**
     * Registers the HALL package with a fixed versionCode and a Detail activity. That activity
     * answers the com.obtatec.gamehall.DETAIL action in the default category, so an intent with
     * that action resolves to it.
     */
    private static void installGameHall(Context app) {
        PackageInfo hall = new PackageInfo();
        hall.packageName = HALL;
        hall.versionCode = 1020003007;
        shadowOf(app.getPackageManager()).installPackage(hall);
        ComponentName detail = new ComponentName(HALL, HALL + ".Detail");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(detail);
        try {
            IntentFilter filter = new IntentFilter("com.obtatec.gamehall.DETAIL");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(detail, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void job10OpensTheGameHallElseTheWebPage() {
        Context app = start(true);
        ClickFlow.click(activity, "click_hall", null);
        assertEquals(BrowserActivity.class.getName(), ClickFlow.nextStarted().getComponent().getClassName());

        installGameHall(app);
        // Keeps the first group-1 tracker URL of this second click. The wait below looks for its
        // path from /track/ on, which separates it from the first click that went to the browser.
        String clk = ClickFlow.click(activity, "click_hall", null).mTrackerGroup.get(1)[0];
        Intent hall = ClickFlow.nextStarted();
        assertEquals("com.obtatec.gamehall.DETAIL", hall.getAction());
        assertEquals(ClickFlow.PKG, hall.getStringExtra("packageName"));
        assertTrue(hall.getStringExtra("source").contains("clktrackers"));
        assertTrue(waitFor(() -> received(clk.substring(clk.indexOf("/track/"))))); // this click's, not the first's
    }

    @Test
    public void job14GameHallBroadcastSendsTheDownloadTrackers() {
        Context app = start(true);
        installGameHall(app);
        ClickFlow.click(activity, "click_hall", null);
        // The source extra given to the HALL package is sent back in its broadcasts. The dlstatus
        // value startdl leads to the download start tracker, and dlsuc leads to the download
        // tracker.
        String source = ClickFlow.nextStarted().getStringExtra("source");

        Intent started = new Intent("com.hjad.broadcast").putExtra("source", source).putExtra("dlstatus", "startdl");
        app.sendBroadcast(started);
        assertTrue(waitFor(() -> received("/track/dwnlst?slot=click_hall")));
        app.sendBroadcast(new Intent("com.hjad.broadcast").putExtra("source", source).putExtra("dlstatus", "dlsuc"));
        assertTrue(waitFor(() -> received("/track/dwnltrackers?slot=click_hall")));
    }

    @Test
    public void job15ADownloadStartedByThePageGoesToTheManager() {
        Context app = start(true);
        ClickFlow.click(activity, "click_page_app", null);
        BrowserActivity page = browser(ClickFlow.nextStarted());
        DownloadListener web = shadowOf(webView(page)).getDownloadListener();
        // The first fetch of the APK fails, so the item stops in STATE_INTERRUPT. The poll below
        // calls onDownloadStart again until the state moves on, and the finished download then
        // starts an installer intent of the APK MIME type.
        AdServerStub.failNext("/app/demo.apk");
        // The arguments follow DownloadListener: URL, user agent, content disposition, MIME type
        // and content length.
        web.onDownloadStart(ClickFlow.APK, "ua", "", "application/vnd.android.package-archive", 982);
        DownloadItem item = DownLoadManager.getInstance(app).getDownloadItem(ClickFlow.APK);
        assertNotNull(item);
        // after the failed download the page may start it again
        assertTrue(waitFor(() -> item.getCurrentState() == DownloadItem.STATE_INTERRUPT));
        assertTrue(waitFor(() -> {
            web.onDownloadStart(ClickFlow.APK, "ua", "", "application/vnd.android.package-archive", 982);
            return item.getCurrentState() != DownloadItem.STATE_INTERRUPT;
        }));
        // A one-element array lets the lambda hand out the intent it polled, because locals
        // captured by a lambda must be effectively final.
        Intent[] installer = new Intent[1];
        assertTrue(waitFor(() -> (installer[0] = ClickFlow.nextStarted()) != null));
        assertEquals(DownloadItem.STATE_FINISH, item.getCurrentState());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
    }
}
