/*
 * Drives AdController through ClickFlow.request against the test server and checks two things:
 * impression and click trackers are sent, with a failed click tracker kept through TrackerDao and
 * resent after a later request; and a second request on the newuser slot ends in error -821
 * instead of an ad. Within a test, every load appends to the same instance lists, so size checks
 * count ads across all requests made so far.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtatec.ad.TestSupport;
import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.downloadapp.ClickFlow;
import com.obtatec.ad.sdkbase.core.track.TrackerDao;
import com.obtatec.ad.stub.AdServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 11 (trackers) and 16 (no_ad_days) through AdController as the ads drive it. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerJobsTest {
    /**
     * Every ad reached by any controller this test loads, in arrival order. Each load is awaited
     * before the next starts, so index 0 is the first slot's ad.
     */
    private final List<AbsAd.Ad> ads = new CopyOnWriteArrayList<>();
    private final List<Integer> errors = new CopyOnWriteArrayList<>();

    /**
     * Only starts the request. The ad or error code arrives later through the listener, so callers
     * wait on the lists with TestSupport.waitFor.
     */
    private AdController load(String slot) {
        return ClickFlow.request(UIUtils.getContext(), slot, ads, errors);
    }

    @Test
    public void trackersAreSentAndFailedOnesResentAfterTheNextRequest() {
        TestSupport.initSdk();
        AdController controller = load("banner_png");
        assertTrue(TestSupport.waitFor(() -> ads.size() == 1));
        load("banner_gif"); // another controller's request
        assertTrue(TestSupport.waitFor(() -> ads.size() == 2));
        // ads.get(0) is the banner_png ad because the first load finished before banner_gif was
        // asked for.
        controller.reportDisplayAd(ads.get(0));
        assertTrue(TestSupport.waitFor(() -> TestSupport.received("GET /track/imptrackers?slot=banner_png")));

        // The next click tracker request fails, so the tracker stays in the TrackerDao cache as
        // its single entry.
        AdServerStub.failNext("/track/clktrackers");
        controller.trackerClickEvent(ads.get(0));
        assertTrue(TestSupport.waitFor(() -> new TrackerDao().getTrackerCaches().size() == 1));
        // the failure is reported with this controller's slot
        assertTrue(TestSupport.waitFor(() -> TestSupport.received("\"adslot_id\":\"banner_png\",\"app_id\"")));

        // A new request on the same slot resends the cached tracker. The wait ends only when the
        // third ad has come and the cache is empty, and the click tracker URL is then counted
        // twice: the failed try and the resend.
        load("banner_png");
        assertTrue(TestSupport.waitFor(() -> ads.size() == 3 && new TrackerDao().getTrackerCaches().isEmpty()));
        assertEquals(2, TestSupport.count("GET /track/clktrackers?slot=banner_png"));
    }

    @Test
    public void noAdDaysKeepLaterRequestsOff() {
        TestSupport.initSdk();
        load("newuser");
        assertTrue(TestSupport.waitFor(() -> ads.size() == 1));
        load("newuser");
        // The second newuser request must report -821, and TestSupport.getads must still count one
        // for the slot.
        assertTrue(TestSupport.waitFor(() -> errors.contains(-821)));
        assertEquals(1, TestSupport.getads("newuser"));
    }
}
