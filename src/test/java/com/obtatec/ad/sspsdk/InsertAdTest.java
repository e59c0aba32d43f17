/*
 * Tests the interstitial ad. showInsertAdView puts the ad in a Dialog and reports display and
 * close through Recorder, while loadAd only fetches the ad and reports ready. Each test gets a
 * fresh activity after initSdk, and a new listener because JUnit creates a new instance per test.
 */
package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sspsdk.normalAd.AbsAdNormal;
import com.obtatec.ad.sspsdk.normalAd.InsertAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InsertAdTest {
    private Activity activity;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void showsTheAdInADialogThatTheCloseButtonCloses() {
        AdManager.showInsertAdView(activity, "insert", listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")
                && TestSupport.received("/track/imptrackers?slot=insert")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // "×" is drawn 12/640 of the screen width in from the top right corner
        AbsAdNormal.AbsAdView view = TestSupport.find(dialog.getWindow().getDecorView(), AbsAdNormal.AbsAdView.class, null);
        // The margin uses integer division: on a 640-pixel-wide screen it is 12 pixels, and on a
        // 1080-pixel screen it is 1080*12/640 = 20.
        int margin = activity.getResources().getDisplayMetrics().widthPixels * 12 / 640;
        // Drawing lays out the close image first, so the tap that follows can hit it.
        Ui.draw(view, 0, 0);
        // Taps 2 pixels inside the margin from the top right, which lands on the close mark.
        Ui.tap(view, view.getWidth() - margin - 2, margin + 2);
        assertTrue(TestSupport.waitFor(() -> !dialog.isShowing()));
        // Exactly one display and one close of type 2, and the tap on the close mark counts as no
        // click.
        assertEquals("[display, close:2]", listener.events.toString());
    }

    @Test
    public void loadAdLeadsToOnAdReadyWithoutShowing() {
        InsertAd ad = new InsertAd(activity, "insert");
        ad.setInsertAdListener(listener);
        ad.loadAd();
        assertTrue(TestSupport.waitFor(() -> listener.has("ready")));
        assertTrue(ad.isAdReady());
        // loadAd must not show the ad, so ready is the only callback.
        assertEquals("[ready]", listener.events.toString());
    }
}
