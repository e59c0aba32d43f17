/*
 * Single hook through which an ad view passes its Canvas.
 */
package com.obtatec.ad.sdkbase.common.listeners;

import android.graphics.Canvas;

/**
 * 广告内部View绘制回调，用于在广告上绘制关闭按钮、广告标识等
 */
public interface AdInnerViewOnDrawListener {
	void onAdDraw(Canvas canvas);
}
