/*
 * Covers AdManager.init, the device id kept by CuidUtils, and the reqjson parameter of the getad
 * request as it reaches AdServerStub. Each test starts from TestSupport.initSdk, which leaves the
 * SDK set up with app id app1. The id test wipes both the in-memory sCuid field and the cuid_cache
 * preferences to show that the id survives through external storage alone. The request test takes
 * the first getad line from the stub's log and parses its JSON.
 */
package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.BaseConfig;
import com.obtatec.ad.sdkbase.common.utils.CuidUtils;
import com.obtatec.ad.sdkbase.common.utils.ExceptionHandler;
import com.obtatec.ad.sdkbase.common.utils.NetworkUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.stub.AdServerStub;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 (init) and the ad request's reqjson. */
@RunWith(RobolectricTestRunner.class)
public class AdRequestJobTest {

    @Test
    public void initSucceedsOnceAndInstallsTheCrashHandler() {
        Application app = TestSupport.initSdk();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        // A second init while the SDK is already set up returns false.
        assertFalse(AdManager.init(app, "app1", true));
        BaseConfig.sAppId = ""; // as before the first init
        // Even with sAppId cleared, an empty app id or a null context is refused, and these
        // failures leave isAdInit false.
        assertFalse(AdManager.init(app, "", true));
        assertFalse(AdManager.init(null, "app1", true));
        assertFalse(AdManager.isAdInit());
    }

    @Test
    public void theIdIsBackedUpOnExternalStorageAndReadBackFromIt() throws Exception {
        Application app = TestSupport.initSdk();
        // Marks external storage as mounted, because preferences and field are both wiped and the
        // id must be found on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // sCuid is private, so reflection is used to clear the cached id.
        Field cuid = CuidUtils.class.getDeclaredField("sCuid");
        cuid.setAccessible(true);
        SharedPreferences sp = app.getSharedPreferences("cuid_cache", Context.MODE_PRIVATE);
        // With no cached id and empty preferences, the first getCuid has to create and store a
        // fresh id.
        cuid.set(null, null);
        sp.edit().clear().commit();
        String id = CuidUtils.getCuid();
        cuid.set(null, null); // as after the app's data is cleared
        sp.edit().clear().commit();
        // The same id comes back while the field and the preferences are empty, so it must come
        // from the external copy.
        assertEquals(id, CuidUtils.getCuid());
    }

    @Test
    public void theRequestCarriesSlotSizeAppDeviceAndNetwork() throws Exception {
        Application app = TestSupport.initSdk();
        Recorder listener = new Recorder();
        NativeAd ad = new NativeAd(app, "native");
        new NativeAd(app, "no_such_slot"); // another ad made later; the request still asks for "native"
        AdManager.reqNativeAd(ad, listener);
        assertTrue(TestSupport.waitFor(() -> listener.nativeAds != null));

        String line;
        // Streams the stub's log while holding its monitor, so lines added in the meantime cannot
        // disturb the scan.
        synchronized (AdServerStub.received) {
            line = AdServerStub.received.stream().filter(l -> l.startsWith("GET /v1.1/getad?")).findFirst().get();
        }
        // Parses from just after "reqjson=", which is 8 characters long; nextValue stops at the
        // object's closing brace, so the parameters after it, such as svr, do not disturb it.
        JSONObject req = (JSONObject) new JSONTokener(line.substring(line.indexOf("reqjson=") + 8)).nextValue();
        JSONObject slot = req.getJSONObject("adslot");
        assertEquals("native", slot.getString("adslot_id"));
        // Slot width and height are expected to match the screen size from
        // UIUtils.getScreenSize(true).
        assertEquals(UIUtils.getScreenSize(true)[0], slot.getInt("adslot_w"));
        assertEquals(UIUtils.getScreenSize(true)[1], slot.getInt("adslot_h"));
        assertEquals("app1", req.getJSONObject("app").getString("app_id"));
        assertEquals(app.getPackageName(), req.getJSONObject("app").getString("package_name"));
        assertEquals(Build.MODEL, req.getJSONObject("device").getString("model"));
        assertEquals(NetworkUtils.getNetworkType(), req.getJSONObject("network").getInt("connect_type"));
        assertTrue(req.getJSONObject("network").has("stbif"));
        // The first request after initSdk comes from a new user, so is_new_user is 1.
        assertEquals(1, req.getInt("is_new_user"));
        assertTrue(line.contains("&svr="));
    }

    @Test
    public void aSplashAndANativeAdAskedTogetherBothArrive() {
        TestSupport.initSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder splash = new Recorder();
        Recorder nativ = new Recorder();
        // Both requests go out before either reply, so they are in flight together; the wait
        // passes only when the splash displays and the native ads arrive.
        AdManager.showSplashAd(activity, SplashAdTest.Target.class, "splash", splash);
        AdManager.reqNativeAd(new NativeAd(activity, "native"), nativ);
        assertTrue(TestSupport.waitFor(() -> splash.has("display") && nativ.nativeAds != null));
    }
}
