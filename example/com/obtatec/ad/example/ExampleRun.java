package com.obtatec.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtatec.ad.stub.AdServerStub;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the ad server stand-in, then ExampleActivity under Robolectric, and lets its main looper
 * run for 15 s with the clock going as a phone's would; prints the app's callbacks and what the
 * stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        AdServerStub.start(80);
        Robolectric.buildActivity(ExampleActivity.class).setup();
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("\n== the app's callbacks");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println(item.msg);
        }
        System.out.println("\n== what the ad server stand-in received");
        synchronized (AdServerStub.received) {
            for (String line : new ArrayList<>(AdServerStub.received)) {
                // an ad request's reqjson is long: its adslot part tells which
                int slot = line.indexOf("\"adslot\":");
                System.out.println(slot < 0 ? line : line.substring(0, line.indexOf('=') + 1) + "{..."
                        + line.substring(slot, line.indexOf('}', slot) + 1) + "...");
            }
        }
    }
}
