package com.obtatec.ad.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sspsdk.AdManager;
import com.obtatec.ad.sspsdk.NativeAd;
import com.obtatec.ad.sspsdk.listener.AdListener;
import com.obtatec.ad.sspsdk.listener.NativeAdListener;

import java.util.Arrays;
import java.util.List;

/**
 * An app's screen with ads: the SDK started in debug, a splash over this screen, a GIF banner at the
 * bottom, an interstitial once the splash has closed, and native ads whose texts the app would show
 * in its own views. Each callback is logged under the tag "ExampleActivity".
 */
public class ExampleActivity extends Activity {
    static final String TAG = "ExampleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Example app");
        setContentView(text);

        AdManager.init(getApplicationContext(), "app1", true);

        // The splash's target is this screen, so when it closes it only goes away; the interstitial
        // comes after it.
        AdManager.showSplashAd(this, ExampleActivity.class, "splash", new LogListener("splash") {
            @Override
            public void onCloseAd(int closeType) {
                super.onCloseAd(closeType);
                showInterstitial();
            }

            @Override
            public void onAdError(String msg, int code) {
                super.onAdError(msg, code);
                showInterstitial();
            }
        });
        AdManager.showBanner(this, "banner_gif", Gravity.BOTTOM, new LogListener("banner"));
        AdManager.reqNativeAd(new NativeAd(this, "native"), new NativeAdListener() {
            @Override
            public void onNativeAdReach(List<AbsAd.Ad> ads) {
                for (AbsAd.Ad ad : ads) {
                    Log.i(TAG, "native: onNativeAdReach title=" + ad.mNativ.title + ", sub title="
                            + ad.mNativ.subTitle + ", images=" + Arrays.toString(ad.mNativ.imgurl));
                }
            }

            @Override
            public void onAdError(String msg, int code) {
                Log.i(TAG, "native: onAdError(" + msg + ", " + code + ")");
            }
        });
    }

    private void showInterstitial() {
        AdManager.showInsertAdView(this, "insert", new LogListener("interstitial"));
    }

    static class LogListener implements AdListener {
        private final String mName;

        LogListener(String name) {
            mName = name;
        }

        @Override
        public void onAdError(String msg, int code) {
            Log.i(TAG, mName + ": onAdError(" + msg + ", " + code + ")");
        }

        @Override
        public void onDisplayAd() {
            Log.i(TAG, mName + ": onDisplayAd()");
        }

        @Override
        public void onCloseAd(int closeType) {
            Log.i(TAG, mName + ": onCloseAd(" + closeType + ")");
        }

        @Override
        public void onClickAd(int interactionType) {
            Log.i(TAG, mName + ": onClickAd(" + interactionType + ")");
        }
    }
}
