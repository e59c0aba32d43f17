/*
 * Checks that AdManager.crashTest throws a NullPointerException while the SDK runs in debug mode,
 * and returns normally after init has been run again with debug set to false.
 */
package com.obtatec.ad.sspsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.BaseConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerDebugTest {

    @Test
    public void crashTestCrashesOnlyInDebug() {
        Application app = TestSupport.initSdk();
        assertTrue(AdManager.isDebug(app));
        assertFalse(AdManager.isMonkeyTest(app));
        assertThrows(NullPointerException.class, AdManager::crashTest);

        // the same app started without debug
        BaseConfig.sAppId = "";
        assertTrue(AdManager.init(app, "app1", false));
        assertFalse(AdManager.isDebug(app));
        AdManager.crashTest();
    }
}
