package com.obtatec.ad.sdkbase.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.core.adproxy.AdController;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.AdStateChangListener;
import com.obtatec.ad.sspsdk.AdManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: an SDK crash is posted to /RBI/crash when the stored brkdwn allows it, then the app's handler runs. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /** The app's own handler, installed before the SDK's; notes whether the crash was posted before it ran. */
    private static final List<Throwable> APP_HANDLED = new CopyOnWriteArrayList<>();
    private static volatile boolean postedFirst;

    /** Stores the slot's brkdwn switch through an ad request, then crashes inside the SDK on another thread. */
    private static Throwable crashAfterRequest(String slot) throws InterruptedException {
        if (!ExceptionHandler.isInit()) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                postedFirst = TestSupport.received("POST /RBI/crash");
                APP_HANDLED.add(e);
            });
        }
        TestSupport.initSdk();
        List<Boolean> done = new CopyOnWriteArrayList<>();
        new AdController(UIUtils.getContext(), slot, new AdStateChangListener() {
            @Override
            public void onAdReach(List<AbsAd.Ad> ads, boolean sync) {
                done.add(true);
            }

            @Override
            public void onAdError(String msg, int code, boolean sync) {
                done.add(false);
            }

            @Override
            public void onStart() {
            }
        }).requestAd(1, new int[] {320, 50}, false);
        assertTrue(TestSupport.waitFor(() -> !done.isEmpty()));

        int before = APP_HANDLED.size();
        ExceptionHandler.sCrashLog = ""; // the same crash twice is posted once
        Thread crashing = new Thread(AdManager::crashTest);
        crashing.start();
        crashing.join();
        assertTrue(APP_HANDLED.size() == before + 1);
        return APP_HANDLED.get(before);
    }

    @Test
    public void aCrashIsPostedWhenTheSwitchAllowsIt() throws Exception {
        assertTrue(crashAfterRequest("banner_png") instanceof NullPointerException);
        assertTrue(postedFirst);
        assertTrue(TestSupport.received("AdManager.crashTest"));
    }

    @Test
    public void noCrashIsPostedWhenTheSwitchIsOff() throws Exception {
        crashAfterRequest("crash_off");
        assertFalse(TestSupport.received("POST /RBI/crash"));
    }
}
