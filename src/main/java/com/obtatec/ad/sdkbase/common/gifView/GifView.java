/*
 * An ImageView that plays GIF bytes. setGifImage starts a daemon decoder thread, which reports
 * back through parseOk and onOOM. When decoding ends with several frames, a second daemon thread
 * steps through decoder.next() and posts redraws, and onDraw paints mCurrentImage. The volatile
 * fields are shared by the UI thread and these two threads. free drops the current decoder and
 * draw thread, and each background loop checks that it is still current, so a replaced one stops
 * by itself.
 */
package com.obtatec.ad.sdkbase.common.gifView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.ImageView;

import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;

/**
 * 可以播放 GIF 的 ImageView：setGifImage 在单独线程里解码，解出的帧按各自的延时循环播放；
 * 普通图片仍用 setImageBitmap 显示。
 */
public class GifView extends ImageView implements GifAction {

	/**
	 * 解码期间的显示方式；未设置时解码完成后才开始显示
	 */
	public enum GifImageType {
		/**
		 * 解出第一帧就作为封面显示，解码完成后开始播放
		 */
		COVER
	}

	/**
	 * GIF 里延时为0的帧按此延时播放（毫秒）
	 */
	private static final int DEFAULT_DELAY = 100;

	private volatile GifDecoder mGifDecoder;
	private volatile Bitmap mCurrentImage;
	private volatile boolean mIsPause;
	private volatile Thread mDrawThread;
	/**
	 * When not COVER, nothing is shown until parseOk reports -1.
	 */
	private GifImageType mAnimationType;
	/**
	 * Null means frames are drawn at bitmap size; otherwise they are stretched into this
	 * rectangle.
	 */
	private Rect mRect;

	public GifView(Context context) {
		super(context);
	}

	public void setGifImageType(GifImageType type) {
		mAnimationType = type;
	}

	/**
	 * GIF 帧绘制的宽高；宽或高不大于0时按图片原尺寸绘制
	 */
	public void setShowDimension(int width, int height) {
		// Non-positive sizes leave any earlier rectangle in place.
		if (width > 0 && height > 0) {
			mRect = new Rect(0, 0, width, height);
		}
	}

	/**
	 * 以 GIF 数据显示，停止之前的解码和播放
	 */
	public void setGifImage(byte[] gif) {
		// Freeing the old decoder also clears its action, so it makes no more callbacks into this
		// view.
		free();
		super.setImageBitmap(null);
		GifDecoder decoder = new GifDecoder(gif, this);
		mGifDecoder = decoder;
		Thread thread = new Thread(decoder, "GifDecoder");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 显示第一帧并暂停播放，直到 showAnimation()
	 */
	public void showCover() {
		// The draw loop keeps running while paused, checking again every 50 ms.
		mIsPause = true;
		GifDecoder decoder = mGifDecoder;
		if (decoder != null && decoder.getImage() != null) {
			mCurrentImage = decoder.getImage();
			invalidate();
		}
	}

	/**
	 * 继续播放
	 */
	public void showAnimation() {
		mIsPause = false;
		invalidate();
	}

	/**
	 * 停止解码和播放，回收所有帧
	 */
	public void free() {
		Thread drawThread = mDrawThread;
		// Cleared before the interrupt so the loop's mDrawThread == this check fails even if the
		// thread is not sleeping.
		mDrawThread = null;
		if (drawThread != null) {
			drawThread.interrupt();
		}
		GifDecoder decoder = mGifDecoder;
		mGifDecoder = null;
		mCurrentImage = null;
		if (decoder != null) {
			decoder.free();
		}
	}

	/**
	 * 普通图片替换正在播放的 GIF
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		free();
		super.setImageBitmap(bm);
	}

	@Override
	public void parseOk(boolean parseStatus, int frameIndex) {
		// Called on the decoder thread, so redraws go through postInvalidate; a null decoder means
		// this view was freed meanwhile.
		GifDecoder decoder = mGifDecoder;
		if (decoder == null) {
			return;
		}
		if (!parseStatus) {
			AdLogUtils.w("GifView 解码失败");
			return;
		}
		if (frameIndex == 1 && mAnimationType == GifImageType.COVER) {
			mCurrentImage = decoder.getImage();
			postInvalidate();
		} else if (frameIndex == -1) {
			// A single frame is shown as a still image, with no draw thread.
			if (decoder.getFrameCount() > 1) {
				startAnimation(decoder);
			} else {
				mCurrentImage = decoder.getImage();
				postInvalidate();
			}
		}
	}

	@Override
	public void onOOM(final byte[] b) {
		AdLogUtils.w("GifView 解码内存不足，只显示第一帧");
		// The fallback decode is posted to the UI thread, at half width and height (inSampleSize
		// 2); setImageBitmap also frees the GIF state.
		UIUtils.post(new Runnable() {
			@Override
			public void run() {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length, options));
				} catch (OutOfMemoryError e) {
					free();
				}
			}
		});
	}

	private void startAnimation(final GifDecoder decoder) {
		Thread thread = new Thread("GifView") {
			@Override
			public void run() {
				// Stops when replaced or freed, when interrupted, or when a frame's bitmap has
				// been cleared by GifDecoder.free.
				while (mDrawThread == this && mGifDecoder == decoder) {
					int delay = 50;
					if (!mIsPause) {
						GifFrame frame = decoder.next();
						if (frame == null || frame.mImage == null) {
							break;
						}
						mCurrentImage = frame.mImage;
						postInvalidate();
						delay = frame.mDelay > 0 ? frame.mDelay : DEFAULT_DELAY;
					}
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		};
		thread.setDaemon(true);
		mDrawThread = thread;
		thread.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap image = mCurrentImage;
		// Without a GIF, or with a recycled frame, normal ImageView drawing is used.
		if (mGifDecoder == null || image == null || image.isRecycled()) {
			super.onDraw(canvas);
			return;
		}
		int saveCount = canvas.save();
		// Frames are drawn at the padding offset, ignoring the ImageView's scale type.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		if (mRect == null) {
			canvas.drawBitmap(image, 0, 0, null);
		} else {
			canvas.drawBitmap(image, null, mRect, null);
		}
		canvas.restoreToCount(saveCount);
	}
}
