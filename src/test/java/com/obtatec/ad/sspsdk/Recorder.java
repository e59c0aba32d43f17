/*
 * Every listener method goes through add. add appends an event string, keeps the first time each
 * string was seen, and tracks whether every call came on the main looper. Tests poll has from
 * their own thread and use at as the base for advancing the main looper's clock.
 */
package com.obtatec.ad.sspsdk;

import android.os.Looper;
import android.os.SystemClock;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sspsdk.listener.InsertAdListener;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An app's listener that writes down each callback ("display", "close:2", "error:-1281", ...). */
class Recorder implements InsertAdListener, NativeAdListener {
    /**
     * A synchronized list, because the test thread reads it while callbacks add to it.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    volatile List<AbsAd.Ad> nativeAds;
    volatile boolean onMainThread = true;
    /** The main looper's clock at each callback's first call. */
    private final Map<String, Long> times = new ConcurrentHashMap<>();

    private void add(String event) {
        // The AND makes the flag sticky: a single callback off the main looper turns it false for
        // good.
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        // putIfAbsent keeps the first time, so a repeated event such as a second error:6 does not
        // move the base that at returns.
        times.putIfAbsent(event, SystemClock.uptimeMillis());
        events.add(event);
    }

    long at(String event) {
        // Unboxes the stored time, so asking for an event that was never recorded throws
        // NullPointerException.
        return times.get(event);
    }

    boolean has(String event) {
        return events.contains(event);
    }

    @Override
    public void onAdError(String msg, int code) {
        add("error:" + code);
    }

    @Override
    public void onDisplayAd() {
        add("display");
    }

    @Override
    public void onCloseAd(int closeType) {
        add("close:" + closeType);
    }

    @Override
    public void onClickAd(int interactionType) {
        add("click:" + interactionType);
    }

    @Override
    public void onAdReady() {
        add("ready");
    }

    @Override
    public void onNativeAdReach(List<AbsAd.Ad> ads) {
        // Keeps the list itself for content checks, while the event string records only its size.
        nativeAds = ads;
        add("native:" + ads.size());
    }
}
