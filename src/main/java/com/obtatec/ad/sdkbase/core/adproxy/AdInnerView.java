/*
 * Shows one ad inside a FrameLayout and paints small overlays on top of it. renderAdView loads the
 * creative's bytes (and an optional remote logo) into the ad object; showView then builds a
 * GifView or a MixView, inserts it at index 0 of the parent and fills it from those bytes.
 * renderAdView must therefore run first, and the view must already have a ViewGroup parent.
 * drawtext, drawImg and drawAdLogo paint on a canvas they are given and share mPaint; onDraw hands
 * each canvas to the listener so it can call them. Sizes and positions are derived from the width
 * through getSize.
 */
package com.obtatec.ad.sdkbase.core.adproxy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.ad.sdkbase.common.AbsAd;
import com.obtatec.ad.sdkbase.common.Config;
import com.obtatec.ad.sdkbase.common.gifView.GifView;
import com.obtatec.ad.sdkbase.common.interfaces.AdInnerViewInterface;
import com.obtatec.ad.sdkbase.common.listeners.AdInnerViewOnDrawListener;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.DrawableUtils;
import com.obtatec.ad.sdkbase.common.utils.StringConstant;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.imageloader.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

public class AdInnerView extends FrameLayout implements AdInnerViewInterface {
	/**
	 * drawtext checks text against these: text starting with CLO_TEXT reuses cached bounds, and
	 * CLOSE_SIGN is drawn as outlined text even when isCloseBtn is set.
	 */
	public static String CLOSE_SIGN = "×";
	public static String CLO_TEXT = "跳过";
	public static String AD_TEXT = "广告";
	/**
	 * Read once when the class loads; drawAdLogo compares it as a string with "1.3.3", so for
	 * example "1.4.0" counts as greater.
	 */
	private static String BASE_SDK_VR = UIUtils.getSDKbaseVer();

	private AdInnerViewOnDrawListener mOnDrawListener;

	/**
	 * mWidth drives every getSize value; mHeight is only the display size given to a GIF image
	 * creative.
	 */
	private int mHeight;
	private int mWidth;
	private Paint mPaint;
	private GifView mImageView;
	private MixView mMixView;
	/**
	 * Holds either the remote logo loaded in renderAdView or the asset fallback loaded in
	 * drawAdLogo; it is recycled and cleared on detach.
	 */
	private Bitmap mLogo;

	private AbsAd.Ad mAdInfo;
	/**
	 * Bounds of the first CLO_TEXT text measured, kept so texts such as "跳过 5" and "跳过 4" get the
	 * same box instead of resizing each frame.
	 */
	private Rect mCloseTextBound;

	@Override
	public void setOnDrawListener(AdInnerViewOnDrawListener onDrawListener) {
		mOnDrawListener = onDrawListener;
	}

	public AdInnerView(Context context, int screenW) {
		// Default height is 16% of the width, e.g. 1080 gives (int) 172.8 = 172.
		this(context, screenW, (int) (screenW * 0.16));
	}

	public AdInnerView(Context context, int screenW, int screenH) {
		super(context);
		mWidth = screenW;
		mHeight = screenH;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Alpha is 00, so the frame itself is fully transparent and only the children and overlays
		// show.
		setBackgroundColor(Color.parseColor("#00ff0000"));
	}

	@Override
	public boolean renderAdView(AbsAd.Ad adInfo) {
		boolean renderResult = false;
		mAdInfo = adInfo;
		// The remote logo is fetched only when the switch is on, the source is 1 and a URL is set;
		// in every other case drawAdLogo uses the bundled asset.
		if (adInfo != null && adInfo.mLogoSwitch == 1 && adInfo.mLogSource == 1 && !TextUtils.isEmpty(adInfo.mLogoUrl)){
			mLogo = ImageLoader.getBitmap(adInfo.mLogoUrl);
		}
		
		// CREATE_TYPE_IMAGE is a single image and CREATE_TYPE_MIX is icon plus text; any other type, or no ad, renders false.
		switch (adInfo == null ? AbsAd.Ad.CREATE_TYPE_NONE : adInfo.mCreativeType) {
		case AbsAd.Ad.CREATE_TYPE_IMAGE:
			renderResult =  renderImageAd(adInfo);
			break;

		case AbsAd.Ad.CREATE_TYPE_MIX:
			renderResult = rendMixAd(adInfo);
			break;
		}
		return renderResult;
	}

	/**
	 * Stores the downloaded bytes in adInfo.mImgByte for showView to consume; succeeds only when
	 * the array is non-empty.
	 */
	private boolean renderImageAd(AbsAd.Ad adInfo) {
		String imgurl = adInfo.mImgurl;
		long curTime = System.currentTimeMillis();
		adInfo.mImgByte = ImageLoader.getByteArray(imgurl);

		AdLogUtils.i("end call ImageLoader.getByteArray() cast " + (System.currentTimeMillis() - curTime));
		return adInfo.mImgByte != null && adInfo.mImgByte.length > 0 ? true : false;
	}

	/**
	 * Fetches icon bytes from mix.imgurl, and action-icon bytes from mix.acimgurl or, when that is
	 * empty, from the asset ac_N.png. N is the interaction type, except that 3 or higher maps to 1
	 * (type 2 gives ac_2.png, type 5 gives ac_1.png). An IOException is only printed, leaving
	 * acicon unset.
	 */
	private boolean rendMixAd(AbsAd.Ad adInfo) {
		InputStream is = null;
		AbsAd.Ad.Mix mix = adInfo.mMix;

		try {
			mix.icon = ImageLoader.getByteArray(mix.imgurl);
			if (TextUtils.isEmpty(mix.acimgurl)) {
				is = getContext().getAssets().open(
						String.format("gionee_ad/ac_%s.png",
								adInfo.mInteractionType >= 3 ? 1 : adInfo.mInteractionType));
				if (is != null) {
					mix.acicon = AdFileUtils.getByteFromStream(is);
				}
			} else {
				mix.acicon = ImageLoader.getByteArray(mix.acimgurl);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			AdFileUtils.close(is);
		}
		// The action icon is optional: success needs only a non-empty icon and a non-empty title.
		return mix.icon == null || mix.icon.length <= 0 || TextUtils.isEmpty(mix.title) ? false : true;
	}

	@Override
	public boolean showView() {
		boolean isShow = false;
		ViewGroup parent = (ViewGroup) getParent();
		// mAdInfo is set by renderAdView and must not be null here; parent must also be non-null
		// because the new child is added to it.
		int creative_type = mAdInfo.mCreativeType;

		switch (creative_type) {
		case AbsAd.Ad.CREATE_TYPE_IMAGE: {
			Bitmap bitmap = null;
			if (mImageView == null) {
				mImageView = new GifView(getContext());
				mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Created once and reused; index 0 puts it beneath the parent's other children.
				parent.addView(mImageView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}

			byte[] imagByte = mAdInfo.mImgByte;
			// A non-null bitmap is shown directly; null sends the same bytes to the GifView as a
			// GIF sized mWidth by mHeight.
			bitmap = ImageLoader.adapterData(mImageView, imagByte);
			if (bitmap == null) {
				mImageView.setGifImageType(GifView.GifImageType.COVER);
				AdLogUtils.i(StringConstant.GIF_PIC_WIDTH + mWidth);
				AdLogUtils.i(StringConstant.GIF_PIC_HEIGHT + mHeight);
				mImageView.setShowDimension(mWidth, mHeight);
				mImageView.setGifImage(imagByte);

				AdLogUtils.i(StringConstant.GIF_PIC);
			} else {
				AdLogUtils.i(StringConstant.COMMON_PIC);
				mImageView.setImageBitmap(bitmap);
			}

			// The bytes are dropped once handed over. A second showView without a fresh
			// renderAdView therefore sees null and reports false.
			mAdInfo.mImgByte = null;
			isShow = imagByte != null;
			break;
		}
		case AbsAd.Ad.CREATE_TYPE_MIX: {
			if (mMixView == null) {
				mMixView = new MixView(getContext());
				parent.addView(mMixView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
			}

			isShow = mMixView.showMix(mAdInfo.mMix);

			break;
		}
		// An unknown creative type returns false without changing any visibility.
		default:
			return isShow;
		}

		// Only the child for the current type is visible; the other stays INVISIBLE, which keeps
		// its place in layout.
		if (mImageView != null) mImageView.setVisibility(creative_type == AbsAd.Ad.CREATE_TYPE_IMAGE ? View.VISIBLE : View.INVISIBLE);
		if (mMixView != null) mMixView.setVisibility(creative_type == AbsAd.Ad.CREATE_TYPE_MIX ? View.VISIBLE : View.INVISIBLE);
		parent.setVisibility(View.VISIBLE);
		return isShow;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases the logo bitmap and the GIF. With mLogo null, a later drawAdLogo reloads the
		// asset logo.
		super.onDetachedFromWindow();
		if (mLogo != null && !mLogo.isRecycled()) {
			mLogo.recycle();
			mLogo = null;
		}
		if (mImageView != null) mImageView.free();
		System.gc();
	}

	@Override
	public RectF drawtext(Canvas canvas, String text, int textSize, int marginLeft, int marginRight, int marginTop,
			int marginButtom, int padding, int grave, boolean isCloseBtn) {
		// Builds a box of text bounds plus padding on each side, placed by the horizontal (low 4
		// bits) and vertical (bits 4 to 7) parts of grave. For Gravity.RIGHT|Gravity.TOP on a
		// 1080-wide view, with marginRight 20, text width 60 and padding 10, the box runs from
		// left 980 to right 1060. Unmatched gravity leaves those edges at 0.
		RectF textRectF = new RectF();
		Rect textBound = new Rect();

		mPaint.setTextSize(textSize);

		if (text.startsWith(CLO_TEXT)) {
			if (mCloseTextBound == null) {
				mPaint.getTextBounds(text, 0, text.length(), textBound);
				mCloseTextBound = new Rect();
				mCloseTextBound.set(textBound.left, textBound.top, textBound.right, textBound.bottom);
			} else {
				textBound.set(mCloseTextBound);
			}
		} else {
			mPaint.getTextBounds(text, 0, text.length(), textBound);
		}

		int x = grave & 0xf;
		if (x == Gravity.LEFT) {
			textRectF.left = marginLeft;
			textRectF.right = textRectF.left + textBound.width() + 2 * padding;

		} else if (x == Gravity.RIGHT) {
			textRectF.right = getMeasuredWidth() - marginRight;
			textRectF.left = textRectF.right - textBound.width() - 2 * padding;
		}

		int y = grave & 0xf0;
		if (y == Gravity.TOP) {
			textRectF.top = marginTop;
			textRectF.bottom = textRectF.top + textBound.height() + 2 * padding;
		} else if (y == Gravity.BOTTOM) {
			textRectF.bottom = getHeight() - marginButtom;
			textRectF.top = textRectF.bottom - textBound.height() - 2 * padding;
		}

		// Close-button text other than CLOSE_SIGN gets a translucent background box; any other
		// text gets a grey-shadowed outline pass first.
		if (isCloseBtn && !CLOSE_SIGN.equals(text)) {
			mPaint.setColor(Color.parseColor("#50000000"));
			canvas.drawRect(textRectF, mPaint);
		} else {
			// The shadow layer is cleared right after the outline, so it does not carry into later
			// draws with the shared paint.
			mPaint.setShadowLayer(25F, 0, 0, Color.GRAY);
			mPaint.setColor(Color.parseColor("#4d000000"));
			mPaint.setStrokeWidth(2);

			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawText(text, textRectF.left + padding, textRectF.bottom - padding - 2, mPaint);
			mPaint.clearShadowLayer();
		}

		// The white fill pass always runs last, on the same baseline as the outline: box bottom
		// minus padding minus 2.
		mPaint.setColor(Color.parseColor("#ddfefefe"));
		mPaint.setStrokeWidth(3);
		mPaint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, textRectF.left + padding, textRectF.bottom - padding - 2, mPaint);

		// The returned rect comes from DrawableUtils.getArea with an extra of getSize(0.35), e.g.
		// 52 for a width of 1080.
		return DrawableUtils.getArea(this, textRectF, getSize(0.35));
	}

	@Override
	public RectF drawImg(Canvas canvas, Bitmap bitmap, int marginLeft, int marginRight, int marginTop, int marginButtom,
			int grave) {
		// A null bitmap draws nothing and returns null. Placement otherwise follows drawtext
		// without padding, and the bitmap is drawn at its own size.
		if (bitmap == null) return null;
		RectF imgRectF = new RectF();
		int imgWidth = bitmap.getWidth();
		int imgHeight = bitmap.getHeight();

		int gravity = grave & 0xf;
		if (gravity == Gravity.LEFT) {
			imgRectF.left = marginLeft;
			imgRectF.right = imgRectF.left + imgWidth;

		} else if (gravity == Gravity.RIGHT) {
			imgRectF.right = getMeasuredWidth() - marginRight;
			imgRectF.left = imgRectF.right - imgWidth;
		}

		int y = grave & 0xf0;
		if (y == Gravity.TOP) {
			imgRectF.top = marginTop;
			imgRectF.bottom = imgRectF.top + imgHeight;

		} else if (y == Gravity.BOTTOM) {
			imgRectF.bottom = getHeight() - marginButtom;
			imgRectF.top = imgRectF.bottom - imgHeight;
		}

		canvas.drawBitmap(bitmap, imgRectF.left, imgRectF.top, mPaint);
		return DrawableUtils.getArea(this, imgRectF, 0);
	}
	
	/**
	 * Inner class, so it uses the outer getSize and mWidth. Its four fixed ids link the
	 * RelativeLayout rules and the lookups in showMix.
	 */
	public class MixView extends RelativeLayout {
		public MixView(Context context) {
			super(context);
			init();
		}

		private void init() {
			setBackgroundColor(Color.parseColor("#333333"));
			initIcon();
			initAcIcon();
			initTitle();
			initSubTitle();
		}

		private static final int ICON_ID = 0x10;
		private static final int AC_ICON_ID = 0x11;
		private static final int TITLE_ID = 0x12;
		private static final int SUB_TITLE_ID = 0x13;

		private void initIcon() {
			GifView icon = new GifView(getContext());
			icon.setScaleType(ImageView.ScaleType.FIT_XY);
			icon.setId(ICON_ID);
			// Square icon, e.g. (int)(1080 * 0.14 * 0.74) = 111 pixels a side, vertically centred.
			RelativeLayout.LayoutParams rl_Params = new RelativeLayout.LayoutParams(getSize(0.74), getSize(0.74));
			rl_Params.leftMargin = getSize(0.20);
			rl_Params.addRule(RelativeLayout.CENTER_VERTICAL);
			icon.setLayoutParams(rl_Params);
			addView(icon, rl_Params);
		}

		private void initAcIcon() {
			GifView ac_icon = new GifView(getContext());
			ac_icon.setScaleType(ImageView.ScaleType.FIT_XY);
			ac_icon.setId(AC_ICON_ID);
			// The action icon is pinned to the right edge; title and subtitle sit between it and
			// the icon through RIGHT_OF and LEFT_OF.
			RelativeLayout.LayoutParams rl_Params = new RelativeLayout.LayoutParams(getSize(0.54), getSize(0.44));
			rl_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl_Params.addRule(RelativeLayout.CENTER_VERTICAL);
			rl_Params.rightMargin = getSize(0.54);
			ac_icon.setLayoutParams(rl_Params);
			addView(ac_icon, rl_Params);
		}

		private void initTitle() {
			TextView title = new TextView(getContext());
			title.setIncludeFontPadding(false);
			title.setId(TITLE_ID);
			title.setSingleLine();
			title.setTextColor(Color.parseColor("#ffffff"));
			// COMPLEX_UNIT_PX takes the size as raw pixels, matching the pixel sizes from getSize.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(0.24));

			RelativeLayout.LayoutParams rl_Params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, getSize(0.28));
			rl_Params.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			rl_Params.addRule(RelativeLayout.ALIGN_TOP, ICON_ID);
			rl_Params.addRule(RelativeLayout.LEFT_OF, AC_ICON_ID);
			rl_Params.leftMargin = getSize(0.18);
			rl_Params.rightMargin = getSize(0.40);

			title.setLayoutParams(rl_Params);
			addView(title, rl_Params);
		}

		private void initSubTitle() {
			TextView subtitle = new TextView(getContext());
			subtitle.setIncludeFontPadding(false);
			subtitle.setId(SUB_TITLE_ID);
			subtitle.setGravity(Gravity.CENTER_VERTICAL);
			subtitle.setMaxLines(2);
			// Placeholder text; showMix replaces it with mix.subTitle.
			subtitle.setText("副标题");
			subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(0.16));
			subtitle.setTextColor(Color.parseColor("#80ffffff"));
			subtitle.setTextColor(Color.WHITE);
			LayoutParams rlParams = new LayoutParams(LayoutParams.WRAP_CONTENT, getSize(0.4));
			rlParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			rlParams.addRule(RelativeLayout.LEFT_OF, AC_ICON_ID);
			rlParams.addRule(RelativeLayout.BELOW, TITLE_ID);
			rlParams.topMargin = getSize(0.1);
			rlParams.leftMargin = getSize(0.18);
			rlParams.rightMargin = getSize(0.40);
			subtitle.setLayoutParams(rlParams);
			addView(subtitle, rlParams);
		}

		/**
		 * Colours come as hex without "#". The subtitle prefixes "80" for half alpha, e.g.
		 * "ffffff" becomes "#80ffffff". A colour that fails to parse is only logged and the
		 * current colours remain. Each byte array is cleared after use, and the method returns
		 * false only when an exception escapes.
		 */
		private boolean showMix(AbsAd.Ad.Mix mix) {
			try {
				TextView tvTitle = findViewById(TITLE_ID);
				TextView tvSubTitle = findViewById(SUB_TITLE_ID);

				tvTitle.setText(mix.title);
				tvSubTitle.setText(mix.subTitle);
				try {
					tvTitle.setTextColor(Color.parseColor("#" + mix.textColor));
					tvSubTitle.setTextColor(Color.parseColor("#80" + mix.textColor));
					setBackgroundColor(Color.parseColor("#" + mix.bgColor));
				} catch (Exception e) {
					AdLogUtils.w(StringConstant.COLOR_FORMATTER_ERROR);
				}
				if (mix.icon != null && mix.icon.length != 0) {
					GifView iv_icon = findViewById(ICON_ID);
					Bitmap icon = ImageLoader.adapterData(iv_icon, mix.icon);
					if (icon != null) {
						// A decoded icon gets rounded corners of radius getSize(0.08); undecodable
						// bytes are shown as an animated GIF instead.
						icon = DrawableUtils.getRoundedCornerBitmap(icon, getSize(0.08));
						iv_icon.setImageBitmap(icon);
					} else {
						iv_icon.setGifImageType(GifView.GifImageType.COVER);
						iv_icon.setShowDimension(getSize(0.74), getSize(0.74));
						iv_icon.showCover();
						iv_icon.setGifImage(mix.icon);
						iv_icon.showAnimation();
					}
					mix.icon = null;
				}

				if (mix.acicon != null && mix.acicon.length != 0) {
					GifView ivAcIcon = findViewById(AC_ICON_ID);
					Bitmap acicon = ImageLoader.adapterData(ivAcIcon, mix.acicon);
					if (acicon != null) {
						acicon = DrawableUtils.getRoundedCornerBitmap(acicon, getSize(0.04));
						ivAcIcon.setImageBitmap(acicon);
					} else {
						ivAcIcon.setGifImageType(GifView.GifImageType.COVER);
						ivAcIcon.setShowDimension(getSize(0.54), getSize(0.44));
						ivAcIcon.setGifImage(mix.acicon);
					}

					mix.acicon = null;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Each redraw of the mix view also invalidates both text views.
			findViewById(TITLE_ID).invalidate();
			findViewById(SUB_TITLE_ID).invalidate();
		}
	}

	@Override
	public void drawAdLogo(Canvas canvas, float scale, int extraMarginTop) {
		AdLogUtils.i("getLogo adInfo == null : " + (mAdInfo == null));
		if (mAdInfo != null && mAdInfo.mLogoSwitch == 1) {
			AdLogUtils.i(StringConstant.DISPLAY_LOGO);
			// Falls back to the bundled asset when the remote logo is off, missing, or was never
			// loaded.
			if (mAdInfo.mLogSource != 1 || TextUtils.isEmpty(mAdInfo.mLogoUrl) || mLogo == null) {
				InputStream is = null;
				AdLogUtils.i(StringConstant.DISPLAY_LOCAL_LOGO);
				try {
					is = this.getContext().getAssets().open("gionee_ad/trade_logo.png");
					mLogo = BitmapFactory.decodeStream(is);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					AdFileUtils.close(is);
				}
			}

			if (mLogo != null) {
				Matrix matrix = new Matrix();
				// For a newer base SDK, the scale is also multiplied by Config.DPI / 1.5, e.g.
				// scale 1 with DPI 3 gives 2.
				if (BASE_SDK_VR.compareTo("1.3.3") > 0) {
					matrix.postScale(scale * Config.DPI / 1.5f, scale * Config.DPI / 1.5f);// 长和宽放大缩小的比例
				} else {
					matrix.postScale(scale, scale);
				}
				try {
					// A new scaled bitmap is created on every call and drawn at the bottom-right
					// corner, moved down by extraMarginTop.
					Bitmap dstbmp = Bitmap.createBitmap(mLogo, 0, 0, mLogo.getWidth(), mLogo.getHeight(), matrix, true);
					AdLogUtils.i("getWidth(): " + getWidth());
					AdLogUtils.i("dstbmp.getWidth(): " + dstbmp.getWidth());
					AdLogUtils.i("getHeight(): " + getHeight());
					AdLogUtils.i("dstbmp.getHeight(): " + dstbmp.getHeight());
					canvas.drawBitmap(dstbmp, getWidth() - dstbmp.getWidth(),
							getHeight() - dstbmp.getHeight() + extraMarginTop, null);
				} catch (Exception e) {
					e.printStackTrace();
					AdLogUtils.i("展示Logo失败");
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Overlay drawing is delegated to the listener after the frame's own drawing.
		if (mOnDrawListener != null) {
			mOnDrawListener.onAdDraw(canvas);
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Fraction of 14% of the width, e.g. a width of 1080 and d = 0.24 give (int) 36.288 = 36.
	 */
	private int getSize(double d) {
		return (int) (mWidth * 0.14 * d);
	}
}
