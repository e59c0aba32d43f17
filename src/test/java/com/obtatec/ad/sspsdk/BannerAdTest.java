package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.gifView.GifView;
import com.obtatec.ad.sdkbase.core.imageloader.ImageLoader;
import com.obtatec.ad.sspsdk.normalAd.AbsAdNormal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerAdTest {
    private ActivityController<Activity> controller;
    private View content;

    @Before
    public void setUp() {
        TestSupport.initSdk();
        controller = Robolectric.buildActivity(Activity.class).setup();
        content = controller.get().findViewById(android.R.id.content);
    }

    private int banners() {
        int n = 0;
        for (int i = 0; i < ((android.view.ViewGroup) content).getChildCount(); i++) {
            n += ((android.view.ViewGroup) content).getChildAt(i) instanceof AbsAdNormal.AbsAdView ? 1 : 0;
        }
        return n;
    }

    @Test
    public void showsTheGifPlaysItRefreshesAfterTheServerIntervalAndClosesOnTheCloseImage() throws Exception {
        Recorder listener = new Recorder();
        AdManager.showBanner(controller.get(), "banner_gif", Gravity.BOTTOM, listener);
        AbsAdNormal.AbsAdView banner = TestSupport.find(content, AbsAdNormal.AbsAdView.class, null);
        assertNotNull(banner);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")
                && TestSupport.received("/track/imptrackers?slot=banner_gif")));

        // the two frames of the stand-in's GIF take turns: green ground, then white ground
        GifView gif = TestSupport.find(banner, GifView.class, null);
        assertTrue(TestSupport.waitFor(() -> Ui.draw(gif, 3, 3) == 0xff2e7d32));
        assertTrue(TestSupport.waitFor(() -> Ui.draw(gif, 3, 3) == Color.WHITE));
        assertNull(ImageLoader.adapterData(gif, new byte[] {'G', 'I'})); // too short for a GIF: decoded, to nothing

        // the server's interval is 30 s from the impression tracker's reply
        Thread.sleep(1000);
        long shown = SystemClock.uptimeMillis();
        Ui.advanceTo(shown + 29000);
        assertEquals(1, TestSupport.getads("banner_gif"));
        Ui.advanceTo(shown + 31000);
        assertTrue(TestSupport.waitFor(() -> TestSupport.getads("banner_gif") == 2));

        // drawing puts the close image at the top right; tapping it closes the banner once
        Ui.draw(banner, 0, 0);
        Ui.tap(banner, banner.getWidth() - 2, 2);
        assertTrue(TestSupport.waitFor(() -> listener.has("close:2") && banner.getParent() == null));
        assertEquals(1, listener.events.stream().filter(e -> e.startsWith("close")).count());
    }

    @Test
    public void aSecondBannerOnASlotStillRequestingIsRefusedAndReloadableErrorsRetry() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        AdManager.showBanner(controller.get(), "no_such_slot", Gravity.BOTTOM, first);
        AdManager.showBanner(controller.get(), "no_such_slot", Gravity.TOP, second);

        // -1282 cannot be reloaded: the second banner closes for the error (type 4, no onCloseAd)
        assertTrue(TestSupport.waitFor(() -> second.has("error:-1282") && banners() == 1));
        assertEquals("[error:-1282]", second.events.toString());

        // no ad (6) can be reloaded: the first banner stays and asks again after 60 s
        assertTrue(TestSupport.waitFor(() -> first.has("error:6")));
        Ui.advanceTo(first.at("error:6") + 59000);
        assertEquals(1, banners());
        assertEquals(1, TestSupport.getads("no_such_slot"));
        Ui.advanceTo(first.at("error:6") + 61000);
        assertTrue(TestSupport.waitFor(() -> TestSupport.getads("no_such_slot") == 2));

        // the activity goes: the banner leaves the window (type 3)
        controller.pause().stop().destroy();
        assertTrue(TestSupport.waitFor(() -> first.has("close:3")));
        assertNull(TestSupport.find(content, GifView.class, null));
    }
}
