/*
 * Tests a splash ad shown over an activity before the Target activity opens. It covers the display
 * time, the home key, a tap, the timeout when no ad shows, the countdown and an empty slot. Timing
 * is driven by the main looper: advance idles it for a given length, and advanceToShown runs it up
 * to an offset from the display time noted by Recorder. started drains the shadow's queue of
 * started activities, so each call sees only activities started since the previous call.
 */
package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.core.loopweb.BrowserActivity;
import com.obtatec.ad.sspsdk.normalAd.AbsAdNormal;
import com.obtatec.ad.sspsdk.normalAd.SplashAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    /**
     * An empty activity that the splash ad is told to open once it finishes.
     */
    public static class Target extends Activity {
    }

    private Activity activity;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        TestSupport.initSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void advance(long ms) {
        // Runs due main-looper tasks while moving the clock forward by ms milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until ms after the ad was shown. */
    private void advanceToShown(long ms) {
        Ui.advanceTo(listener.at("display") + ms);
    }

    /** The activities started so far, by class name. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends with the queue
        // empty.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private boolean targetStarted() {
        return started().contains(Target.class.getName());
    }

    @Test
    public void showsTheAdForItsTimeThenOpensTheTarget() {
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")
                && TestSupport.received("/track/imptrackers?slot=splash")));
        assertNotNull(TestSupport.find(activity.findViewById(android.R.id.content), AbsAdNormal.AbsAdView.class, null));

        // force 2 s + skip 3 s
        advanceToShown(4900);
        // At 4.9 s the 5 s total has not yet passed; by 5.1 s the ad has closed with type 0, the
        // Target has started and the splash activity is finishing.
        assertFalse(listener.has("close:0"));
        advanceToShown(5100);
        assertTrue(listener.has("close:0"));
        assertTrue(targetStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterHomeTheTargetOpensOnlyWhenTheActivityComesBack() {
        ActivityController<Activity> splashActivity = Robolectric.buildActivity(Activity.class).setup();
        activity = splashActivity.get();
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")));
        Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy(); // another activity of the app
        // Sends the broadcast that pressing home produces, with reason homekey; advance(0) lets
        // the receiver run before the activity stops.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        advance(0);
        splashActivity.pause().stop();

        // The ad still closes on time while the activity is stopped, but the Target is held back
        // until restart.
        advanceToShown(5100);
        assertTrue(listener.has("close:0"));
        assertFalse(targetStarted());
        splashActivity.restart();
        assertTrue(targetStarted());
    }

    @Test
    public void aTapOpensTheLandingPageOverTheTarget() {
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")));
        View splash = TestSupport.find(activity.findViewById(android.R.id.content), AbsAdNormal.AbsAdView.class, null);
        Ui.tap(splash, splash.getWidth() / 2, splash.getHeight() / 2);

        // A tap at the centre counts as a click of interaction type 1; it starts both the Target
        // and the BrowserActivity with the landing page, and then the splash activity finishes.
        assertTrue(listener.has("click:1"));
        List<String> started = started();
        assertTrue(started.contains(Target.class.getName()));
        assertTrue(started.contains(BrowserActivity.class.getName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesByItselfWhenNoAdShowsWithinThreeSeconds() {
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        advance(3000);
        // Without waiting for display, 3000 ms of looper time ends with close:0 as the only event,
        // so no ad was shown in that time.
        assertEquals("[close:0]", listener.events.toString());
        assertTrue(targetStarted());
    }

    @Test
    public void setAutoCloseTimeShortensTheWait() {
        SplashAd splash = new SplashAd(activity, Target.class, "splash");
        // Lowers the 3 s wait to 1 s, so the close comes at 1000 ms.
        splash.setAutoCloseTime(1000);
        AdManager.showSplashAd(activity, splash, listener);
        advance(1000);
        assertEquals("[close:0]", listener.events.toString());
        assertTrue(targetStarted());
    }

    @Test
    public void theCountdownTicksEachSecondAfterOneAndAHalf() {
        SplashAd splash = new SplashAd(activity, Target.class, "splash");
        splash.showCountDown(true);
        AdManager.showSplashAd(activity, splash, listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")));

        // 5 s shown: ticks at 1.5, 2.5, 3.5, 4.5 and 5.5 s, the last one closes
        advanceToShown(5400);
        assertFalse(listener.has("close:0"));
        advanceToShown(5600);
        assertTrue(listener.has("close:0"));
        assertTrue(targetStarted());
    }

    @Test
    public void anEmptySlotGivesBadArgumentsAndTheTargetOpensAfterTwoSeconds() {
        AdManager.showSplashAd(activity, Target.class, "", listener);
        // The error is reported at once, before the call returns and without waiting for any
        // request.
        assertEquals("[error:-1281]", listener.events.toString());
        advance(1900);
        // peekNextStartedActivity looks without removing, so the later targetStarted check still
        // sees the intent that appears between 1.9 s and 2.1 s.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        advance(200);
        assertTrue(targetStarted());
    }
}
