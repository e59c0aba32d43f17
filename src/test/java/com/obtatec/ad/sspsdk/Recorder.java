package com.obtatec.ad.sspsdk;

import android.os.Looper;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sspsdk.listener.InsertAdListener;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An app's listener that writes down each callback ("display", "close:2", "error:-1281", ...). */
class Recorder implements InsertAdListener, NativeAdListener {
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    volatile List<AbsAd.Ad> nativeAds;
    volatile boolean onMainThread = true;

    private void add(String event) {
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        events.add(event);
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
        nativeAds = ads;
        add("native:" + ads.size());
    }
}
