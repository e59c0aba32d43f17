package com.obtatec.ad;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.BaseConfig;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sspsdk.AdManager;
import com.obtatec.ad.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/** Starts the ad server stand-in and the SDK for one test; Robolectric keeps statics between tests. */
public final class TestSupport {
    private static final String[][] STATICS = {
        {"com.obtatec.ad.sdkbase.common.utils.UIUtils", "sContext"},
        {"com.obtatec.ad.sdkbase.common.utils.UIUtils", "sUiHandler"},
        {"com.obtatec.ad.sdkbase.common.utils.TopActivityHelper", "sInstance"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "sPackageIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "sDownloadIntentFilter"},
        {"com.obtatec.ad.sdkbase.core.downloadapp.receiver.DownloadReceiver", "sNetWorkChangeIntentFilter"},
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
        // init loads Config on another thread: wait for it, or the next test's reset takes its context away
        assertNotNull(Config.CUID);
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
        return count(part) > 0;
    }

    /** How many requests the stand-in got whose line contains part. */
    public static long count(String part) {
        return count(line -> line.contains(part));
    }

    /** How many ad requests for the slot the stand-in got. */
    public static long getads(String slot) {
        return count(line -> line.startsWith("GET /v1.1/getad?") && line.contains("\"adslot_id\":\"" + slot + "\""));
    }

    private static long count(Predicate<String> line) {
        synchronized (AdServerStub.received) {
            return AdServerStub.received.stream().filter(line).count();
        }
    }

    /** The first view of the type under root; with text, only one showing that text (or tagged with it). */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(
                root instanceof TextView ? ((TextView) root).getText() : root.getTag())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
