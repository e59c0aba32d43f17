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
import android.view.ViewGroup;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sspsdk.normalAd.AbsAdNormal;
import com.obtatec.ad.sspsdk.normalAd.SplashAd;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean targetStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && Target.class.getName().equals(next.getComponent().getClassName());
    }

    private boolean adViewShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AbsAdNormal.AbsAdView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheAdForItsTimeThenOpensTheTarget() {
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        assertTrue(TestSupport.waitFor(() -> listener.has("display")
                && TestSupport.received("/track/imptrackers?slot=splash")));
        assertTrue(adViewShown());

        // force 2 s + skip 3 s
        advance(4900);
        assertFalse(listener.has("close:0"));
        advance(200);
        assertTrue(listener.has("close:0"));
        assertTrue(targetStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesByItselfWhenNoAdShowsWithinThreeSeconds() {
        AdManager.showSplashAd(activity, Target.class, "splash", listener);
        advance(3000);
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
        advance(5300);
        assertFalse(listener.has("close:0"));
        advance(300);
        assertTrue(listener.has("close:0"));
        assertTrue(targetStarted());
    }

    @Test
    public void anEmptySlotGivesBadArgumentsAndTheTargetOpensAfterTwoSeconds() {
        AdManager.showSplashAd(activity, Target.class, "", listener);
        assertEquals("[error:-1281]", listener.events.toString());
        advance(1900);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        advance(200);
        assertTrue(targetStarted());
    }
}
