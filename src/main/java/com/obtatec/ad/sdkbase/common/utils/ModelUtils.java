/*
 * Builds a Source for an ad from a fixed marker, the configured app id and three of the ad's
 * tracker groups, each turned into text with Arrays.toString.
 */
package com.obtatec.ad.sdkbase.common.utils;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.core.gamehallcustomized.Source;

import java.util.Arrays;

public final class ModelUtils {
    private static final String GN_AD = "gn_ad";

    private ModelUtils() {
    }

    /**
     * Each group from ad.mTrackerGroup is stored as a bracketed, comma-separated string. A group
     * that comes back null becomes the text "null" rather than throwing, while a null ad throws on
     * field access.
     */
    public static Source getSourceStr(final AbsAd.Ad ad) {
        Source source = new Source();
        source.setGnAd(GN_AD);
        source.setAppid(Config.sAppId);
        // tracker groups: 1 click, 2 download started, 3 download finished
        source.setClickTracker(Arrays.toString(ad.mTrackerGroup.get(ConstantPool.TrackerType.CLICK)));
        source.setStartloadedTracker(Arrays.toString(ad.mTrackerGroup.get(ConstantPool.TrackerType.S_DOWNLOAD)));
        source.setDownloadedTracker(Arrays.toString(ad.mTrackerGroup.get(ConstantPool.TrackerType.DOWNLOADED)));
        return source;
    }
}
