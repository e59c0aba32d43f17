package com.obtatec.ad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.SparseArray;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.BaseConfig;
import com.obtatec.ad.sspsdk.AdManager;
import com.obtatec.ad.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Starts the ad server stand-in and the SDK for one test; Robolectric keeps statics between tests. */
public final class TestSupport {
    private static final String[][] STATICS = {
        {"com.obtatec.ad.sdkbase.common.utils.UIUtils", "sContext"},
        {"com.obtatec.ad.sdkbase.common.utils.UIUtils", "sUiHandler"},
        {"com.obtatec.ad.sdkbase.common.utils.TopActivityHelper", "sGetTopActivityHelper"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "mPackageIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "mDownloadIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "mNetWorkChangeIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.gamehallcustomized.DownLoadAdReceiver", "sDownloadIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.DownLoadManager", "sInstance"},
        {"com.obtatec.ad.sdkbase.core.db.DatabaseManager", "sInstance"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.database.DownloadDBManager", "sInstance"},
    };

    private TestSupport() {
    }

    public static Application initSdk() {
        AdServerStub.start(80);
        AdServerStub.clear();
        for (String[] s : STATICS) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException ignored) {
                // not present in this class
            }
        }
        try {
            Field ids = AbsAd.class.getDeclaredField("sRequestAdIds");
            ids.setAccessible(true);
            ((SparseArray<?>) ids.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BaseConfig.sAppId = "";
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(AdManager.init(app, "app1", true));
        return app;
    }

    /** Runs the main looper and waits up to ten seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    public static boolean received(String part) {
        synchronized (AdServerStub.received) {
            for (String line : AdServerStub.received) {
                if (line.contains(part)) {
                    return true;
                }
            }
        }
        return false;
    }
}
