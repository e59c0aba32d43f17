/*
 * Requests a native ad for the native slot and checks three things: the ad content AdServerStub
 * returns, that the listener ran on the main thread, and that the request went to /v1.1/getad with
 * reqjson.
 */
package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Test
    public void theListenerGetsTheNativeAdsOnTheUiThread() {
        Application app = TestSupport.initSdk();
        Recorder listener = new Recorder();
        AdManager.reqNativeAd(new NativeAd(app, "native"), listener);

        assertTrue(TestSupport.waitFor(() -> listener.nativeAds != null));
        AbsAd.Ad.Nativ nativ = listener.nativeAds.get(0).mNativ;
        assertEquals("Demo App", nativ.title);
        assertEquals("A native ad", nativ.subTitle);
        assertEquals(2, nativ.imgurl.length);
        assertTrue(nativ.imgurl[1].endsWith("/img/ad.gif"));
        // onMainThread stays true only if every Recorder callback so far ran on the main looper.
        assertTrue(listener.onMainThread);
        assertTrue(TestSupport.received("GET /v1.1/getad?reqjson="));
    }
}
