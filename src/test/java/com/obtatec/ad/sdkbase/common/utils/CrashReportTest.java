package com.obtatec.ad.sdkbase.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.core.downloadapp.ClickFlow;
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
        List<AbsAd.Ad> ads = new CopyOnWriteArrayList<>();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        ClickFlow.request(UIUtils.getContext(), slot, ads, errors);
        assertTrue(TestSupport.waitFor(() -> !ads.isEmpty()));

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
