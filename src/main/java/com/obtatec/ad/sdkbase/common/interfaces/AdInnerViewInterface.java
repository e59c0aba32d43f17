/*
 * Contract for a view that renders an AbsAd.Ad. renderAdView and showView return booleans. getView
 * exposes the Android View. drawtext, drawImg and drawAdLogo draw onto a Canvas, with drawtext and
 * drawImg taking margins and a gravity and returning a RectF.
 */
package com.obtatec.ad.sdkbase.common.interfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.AdInnerViewOnDrawListener;

public interface AdInnerViewInterface {

	boolean renderAdView(AbsAd.Ad ad);

	boolean showView();

	void setOnDrawListener(AdInnerViewOnDrawListener listener);

	View getView();
	RectF drawtext(Canvas canvas, String text, int textSize, int marginLeft,
            int marginRight, int marginTop, int marginBottom, int padding,
            int gravity, boolean isCloseBtn);
	RectF drawImg(Canvas canvas, Bitmap bitmap, int marginLeft, int marginRight,
            int marginTop, int marginBottom, int gravity);
    public void drawAdLogo(Canvas canvas, float scale, int extraMarginTop);
}
