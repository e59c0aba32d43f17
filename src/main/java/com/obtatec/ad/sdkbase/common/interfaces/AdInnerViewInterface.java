package com.obtatec.ad.sdkbase.common.interfaces;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.listeners.AdInnerViewOnDrawListener;

/**
 * An ad view plus the helpers that paint its text, images and logo on a Canvas; both draw helpers
 * return a RectF.
 */
public interface AdInnerViewInterface {

	boolean renderAdView(AbsAd.Ad ad);

	boolean showView();

	void setOnDrawListener(AdInnerViewOnDrawListener listener);

	View getView();
	RectF drawtext(Canvas canvas, String text, int position, int startx,
            int starty, int maxWidth, int maxHeight, int textSize,
            int textColor, boolean isSingle);
	RectF drawImg(Canvas canvas, Bitmap bitmap, int align, int startx,
            int starty, int maxWidth, int maxHeight);
    public void drawAdLogo(Canvas canvas, float x, int y);
}
