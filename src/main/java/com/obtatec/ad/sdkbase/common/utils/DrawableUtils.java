/*
 * Stateless helpers for ad views: a fade-in animation, enlarged hit areas for shapes drawn on a
 * view, rounded-corner bitmap copies, bundled PNGs loaded from assets, and setting a background
 * across API levels.
 */
package com.obtatec.ad.sdkbase.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.obtatec.ad.sdkbase.core.SDKInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片与动画工具。SDK 自带的图片在 assets/&lt;SDKInfo.TAG&gt;/ 下，调用方只给不带扩展名的名字。
 */
public class DrawableUtils {
	private static final String ASSET_DIR = SDKInfo.TAG + "/";
	private static final String ASSET_EXT = ".png";
	private static final long DISPLAY_ANIM_DURATION = 500;

	/**
	 * 广告出现时的淡入动画。
	 */
	public static Animation getDisplayAnim() {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(DISPLAY_ANIM_DURATION);
		// Fill-after keeps the view at full alpha once the 500 ms fade has ended.
		anim.setFillAfter(true);
		return anim;
	}

	/**
	 * 画在 view 上的 rect 的点击区域：四周各放大 extend 像素，限制在 view 的范围内，
	 * 再换算到 view 父容器的坐标(view 铺满父容器时两者相同)。rect 为 null 时返回 null。
	 */
	public static RectF getArea(View view, RectF rect, int extend) {
		if (rect == null) {
			return null;
		}
		// For rect (10, 10, 30, 30) with extend 5, this gives (5, 5, 35, 35). In a view 32 wide at
		// left 20 and top 40, the right edge is clamped to 32, and the offset then gives (25, 45,
		// 52, 75).
		RectF area = new RectF(rect.left - extend, rect.top - extend, rect.right + extend, rect.bottom + extend);
		if (view != null) {
			// Before layout the width and height are 0, so the measured size is used. If that is
			// also 0, no clamping is done, but the offset still is.
			int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
			int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
			if (width > 0 && height > 0) {
				area.left = Math.max(area.left, 0);
				area.top = Math.max(area.top, 0);
				area.right = Math.min(area.right, width);
				area.bottom = Math.min(area.bottom, height);
			}
			area.offset(view.getLeft(), view.getTop());
		}
		return area;
	}

	/**
	 * 圆角为 radius 像素的新位图；radius <= 0 或 bitmap 为 null 时原样返回。
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null || radius <= 0) {
			return bitmap;
		}
		// A new bitmap is always returned; the input bitmap is left as it is.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rectangle acts as a mask: SRC_IN then keeps bitmap pixels only where the
		// mask was drawn.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 读 assets/&lt;SDKInfo.TAG&gt;/&lt;name&gt;.png。以 ".9" 结尾的名字是点九图：位图带点九数据时
	 * 返回 NinePatchDrawable，否则(assets 里的原始 PNG 不经编译，没有点九数据)返回普通 BitmapDrawable。
	 * 文件不存在时抛 IOException，不是图片时抛 IOException。
	 */
	public static Drawable decodeDrawableFromAsset(Context context, String name) throws IOException {
		InputStream is = null;
		try {
			is = context.getAssets().open(ASSET_DIR + name + ASSET_EXT);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			if (bitmap == null) {
				throw new IOException("not an image: " + name);
			}
			if (name.endsWith(".9")) {
				byte[] chunk = bitmap.getNinePatchChunk();
				// A chunk must exist and pass NinePatch's own check before it is used.
				if (chunk != null && chunk.length > 0 && NinePatch.isNinePatchChunk(chunk)) {
					return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
				}
			}
			return new BitmapDrawable(context.getResources(), bitmap);
		} finally {
			// Runs on every path, including a throw from open, when is is still null and close
			// ignores it.
			AdFileUtils.close(is);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundByVersion(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		// View.setBackground only exists from API 16, so older releases use the deprecated setter.
		if (Build.VERSION.SDK_INT >= 16) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
