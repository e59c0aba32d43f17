/*
 * Shows a full-screen, portrait web page built by BrowserPagNative for the URL passed in the
 * intent, with optional ad data passed as a JSON string. It finishes at once when the URL is
 * empty, when the ad SDK is not initialized, or when no page view can be built. Resume, pause and
 * destroy are forwarded to the page. The click tracker is sent at most once per activity, either
 * when the page starts loading or when it finishes, as chosen by the CTOP extra.
 */
package com.obtatec.ad.sdkbase.core.loopweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.obtatec.ad.sdkbase.common.ConstantPool;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.core.track.TrackersTask;
import com.obtatec.ad.sspsdk.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览器页面
 * 
 */
public class BrowserActivity extends Activity implements BrowserPagNative.BrowserPageStateListener {

    private BrowserPagNative mPagNative;
    public static final String URL = "url";
    public static final String AD_DATA = "ad_data";
    public static final String CTOP = "ctop";
    public static final String TO_ACTIVITY = "to_activity";
    /**
     * Set once the click tracker is sent, so repeated start or finish callbacks, for example for
     * redirects or later pages, do not send it again.
     */
    private boolean mIsTrackLoad;
    /**
     * 1 sends the tracker when loading starts; 2, the default, sends it when loading finishes; any
     * other value never sends it.
     */
    private int mClickSendOpportunity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, otherwise the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        mClickSendOpportunity = intent.getIntExtra(CTOP, 2);
        if (!TextUtils.isEmpty(url)) {
            if (!AdManager.isAdInit()) {
                AdLogUtils.i("gionee_adAdManager.init() faile in BrowserActivity");
                finish();
                return;
            }
            JSONObject adDataJsonObject = getAdData(intent);
            mPagNative = new BrowserPagNative(this, this, adDataJsonObject);
            View pag = mPagNative.getWebPage();
            if (pag == null) {
                finish();
                return;
            }
            setContentView(pag);
            mPagNative.loadUrl(url);
        } else {
            finish();
        }
    }

    /**
     * Returns null when the extra is missing or is not valid JSON; BrowserPagNative then gets null
     * ad data.
     */
    private JSONObject getAdData(Intent intent) {
        String adDataStr = intent.getStringExtra(AD_DATA);
        JSONObject adDataJsonObject = null;
        if (!TextUtils.isEmpty(adDataStr)) {
            try {
                adDataJsonObject = new JSONObject(adDataStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return adDataJsonObject;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPagNative != null) {
            mPagNative.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPagNative != null) {
            mPagNative.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mPagNative != null) {
            // The page is released before the activity's own teardown.
            mPagNative.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onCloseBtnClick() {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void onDownLoadChange(int dState, String pkg) {

    }

    @Override
    public void onWebStartLoad() {
        // No tracker is sent while mClickTrckUrl is null, and mIsTrackLoad stays false, so a later
        // callback can still send it.
        if (mClickSendOpportunity == 1 && !mIsTrackLoad) {
            if (mPagNative.mClickTrckUrl != null) {
                mIsTrackLoad = true;
                MultipleExecutor.executeIOTask(new TrackersTask(ConstantPool.TrackerType.CLICK, mPagNative.mClickTrckUrl));
            }
        }
    }

    @Override
    public void onWebLoadFinish() {
        if (mClickSendOpportunity == 2 && !mIsTrackLoad) {
            if (mPagNative.mClickTrckUrl != null) {
                mIsTrackLoad = true;
                MultipleExecutor.executeIOTask(new TrackersTask(ConstantPool.TrackerType.CLICK, mPagNative.mClickTrckUrl));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the whole activity instead of going back in the page history; other keys
        // return false and skip the default key handling.
        boolean hadledBackKey = (keyCode == KeyEvent.KEYCODE_BACK);
        if (hadledBackKey && !isFinishing()) {
            finish();
        }
        return hadledBackKey;
    }

    @Override
    public void finish() {
        super.finish();
    }

}
