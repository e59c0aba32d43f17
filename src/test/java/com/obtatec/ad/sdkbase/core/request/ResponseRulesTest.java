/*
 * Checks how AdResponse.getBeanFromJson turns a server reply into fields and SharedPreferences
 * entries, and how TrackerDao's cache empties once Config.sExpirationTime is exceeded. The
 * response test parses two replies in order, because the first reply's no_ad_days and new-user
 * state decide what the second one may change.
 */
package com.obtatec.ad.sdkbase.core.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.track.TrackerDao;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of AdResponse parsing and of TrackerDao's expiry. */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

    @Test
    public void aResponseIsParsedAndItsSwitchesStored() throws Exception {
        TestSupport.initSdk();
        AdResponse r = AdResponse.getBeanFromJson("{\"request_id\":\"r1\",\"error_code\":0,\"expiration_time\":60,"
                + "\"get_ad_in_same_view_interval\":0,\"get_ad_in_same_view_times\":2,\"brkdwn\":2,\"dwlconfirm\":0,"
                + "\"no_ad_days\":3,\"adms\":[{\"ad_type\":2,\"interaction_type\":2,\"creative_type\":3,"
                + "\"mix\":{\"title\":\"t\"},\"bundle\":\"p\",\"rqto\":0,\"imptrackers\":[\"u\"]}]}");
        // expiration_time arrives in seconds: 60 becomes 60000 ms.
        assertEquals(60000, r.mExpirationTime);
        assertEquals(60000, r.mGetAdInSameViewInterval); // 0 keeps the default
        AbsAd.Ad ad = r.mAdms.get(0);
        // An rqto of 0 falls back to Config.SPLASHAD_REQUEST_TIME_OUT.
        assertEquals(Config.SPLASHAD_REQUEST_TIME_OUT, ad.mRequestTimeout, 0);
        assertEquals(4, ad.mClickTackerSubmmitOpportunity); // the download default
        assertEquals("t", ad.mMix.title);
        assertArrayEquals(new String[] {"u"}, ad.mTrackerGroup.get(0));
        // The ad sent only imptrackers, so a tracker group it lacks reads as null rather than as
        // an empty array.
        assertNull(ad.mTrackerGroup.get(1));
        SharedPreferences sp = UIUtils.getSp();
        // brkdwn is stored under is_report_crash_log_swith, and a dwlconfirm of 0 is stored as
        // false.
        assertEquals(2, sp.getInt("is_report_crash_log_swith", -1));
        assertFalse(sp.getBoolean("dwlconfirm", true));
        assertEquals(3, UIUtils.getNoAdDays());
        // After this first reply the user no longer counts as new, and that is what stops the next
        // reply from changing no_ad_days.
        assertEquals(0, UIUtils.getIsNewUser());

        // no longer a new user: no_ad_days is not taken again; error_code 6 gives no ads
        r = AdResponse.getBeanFromJson("{\"request_id\":\"r2\",\"error_code\":6,\"expiration_time\":0,"
                + "\"get_ad_in_same_view_interval\":5,\"no_ad_days\":9,\"adms\":[{\"bundle\":\"p\"}]}");
        assertEquals(3, UIUtils.getNoAdDays());
        // A nonzero interval is taken in seconds: 5 becomes 5000 ms.
        assertEquals(5000, r.mGetAdInSameViewInterval);
        // With error_code 6, mAdms stays empty even though the reply lists an ad.
        assertTrue(r.mAdms.isEmpty());
    }

    @Test
    public void expiredTrackersAreDropped() throws Exception {
        TestSupport.initSdk();
        TrackerDao dao = new TrackerDao();
        dao.addTracker(Arrays.asList("http://ads-test.example/track/a"));
        assertTrue(dao.getTrackerCaches().containsValue("http://ads-test.example/track/a"));

        long expiration = Config.sExpirationTime;
        Config.sExpirationTime = 0;
        // The sleep gives the stored tracker an age above zero, so an expiry of 0 makes it stale.
        Thread.sleep(5);
        assertTrue(dao.getTrackerCaches().isEmpty());
        Config.sExpirationTime = expiration;
        // Restoring the expiry does not bring the tracker back, which shows the earlier read
        // deleted it rather than hiding it.
        assertTrue(dao.getTrackerCaches().isEmpty());
    }
}
