/*
 * Decodes an in-memory GIF, on whatever thread calls run, into a singly linked list of full-screen
 * Bitmap frames. decode walks the blocks that follow the header. A graphic control extension sets
 * disposal, transparency and delay for the next image only. Each image is LZW-decoded, drawn onto
 * one persistent int canvas after the previous frame's disposal is undone, and copied into a new
 * frame. Other threads read the list through the synchronized methods, and free sets the volatile
 * mIsFreed to stop the decode loop and any further callbacks.
 */
package com.obtatec.ad.sdkbase.common.gifView;

import android.graphics.Bitmap;

import java.io.EOFException;
import java.io.IOException;

/**
 * GIF 解码器：在调用线程（通常是单独的解码线程）里把 GIF 数据按 LZW 解码成 GifFrame 链表，
 * 每解出一帧回调 GifAction.parseOk(true, 已解出的帧数)，全部解完回调 parseOk(true, -1)，
 * 数据不是 GIF 或一帧也没有解出时回调 parseOk(false, -1)，内存不足时回调 onOOM。
 */
public class GifDecoder implements Runnable {
	/**
	 * GIF codes are at most 12 bits, so the code table never holds more than 4096 entries and
	 * codeSize stops at 12.
	 */
	private static final int MAX_CODES = 4096;

	private final byte[] mData;
	private GifAction mAction;
	/**
	 * Read cursor into mData; read and skip throw EOFException when it would pass the end.
	 */
	private int mPos;
	/**
	 * Volatile because free runs on another thread while decode is looping.
	 */
	private volatile boolean mIsFreed;

	private int mWidth;
	private int mHeight;
	/**
	 * Global color table, or null when the header has none; readColorTable always makes it 256
	 * entries.
	 */
	private int[] mGct;
	private int mBgColor;

	// 图形控制扩展，只作用于紧随其后的一帧
	private int mDispose;
	private boolean mTransparency;
	private int mTransIndex;
	private int mDelay;

	/**
	 * Composited ARGB pixels of the whole logical screen, kept across frames so each image draws
	 * over what came before.
	 */
	private int[] mCanvas;
	/**
	 * Canvas snapshot taken before a disposal-3 frame is drawn, so that frame can be undone.
	 */
	private int[] mSaved;
	/**
	 * Disposal and rectangle of the previous frame, applied by disposeLastFrame just before the
	 * next image is drawn.
	 */
	private int mLastDispose;
	private int mLastX, mLastY, mLastW, mLastH;
	private int mLastBgColor;

	/**
	 * Head of the frame list; mLastFrame is the tail that addFrame appends to, and mCurrentFrame
	 * is the playback cursor used by next.
	 */
	private GifFrame mGifFrame;
	private GifFrame mLastFrame;
	private GifFrame mCurrentFrame;
	private int mFrameCount;

	public GifDecoder(byte[] data, GifAction action) {
		mData = data;
		mAction = action;
	}

	@Override
	public void run() {
		// Read into a local first because free can set mAction to null from another thread.
		GifAction action = mAction;
		boolean ok;
		try {
			ok = decode();
		} catch (OutOfMemoryError e) {
			free();
			if (action != null) {
				action.onOOM(mData);
			}
			return;
		}
		if (!mIsFreed && action != null) {
			action.parseOk(ok, -1);
		}
	}

	private boolean decode() {
		try {
			// Thirteen bytes cover the 6-byte signature and version plus the 7-byte logical screen
			// descriptor; only the first three signature bytes are checked.
			if (mData == null || mData.length < 13 || read() != 'G' || read() != 'I' || read() != 'F') {
				return false;
			}
			mPos = 6;
			mWidth = readShort();
			mHeight = readShort();
			// Bit 7 flags a global color table, and the low three bits give its size.
			int packed = read();
			int bgIndex = read();
			// The pixel aspect ratio byte is read and ignored.
			read();
			if (mWidth <= 0 || mHeight <= 0) {
				return false;
			}
			if ((packed & 0x80) != 0) {
				// The table size is 2 << n, so n = 0 gives 2 colors and n = 7 gives 256; any
				// bgIndex from 0 to 255 fits the 256-entry table.
				mGct = readColorTable(2 << (packed & 7));
				mBgColor = mGct[bgIndex];
			}
			mCanvas = new int[mWidth * mHeight];
			// Dispatch on the standard GIF block introducers: 0x2C image, 0x21 extension, 0x3B
			// trailer; stray 0x00 bytes are skipped.
			while (!mIsFreed) {
				int code = read();
				if (code == 0x2C) {
					readImage();
				} else if (code == 0x21) {
					readExtension();
				} else if (code == 0x3B) {
					break;
				} else if (code != 0x00) {
					// 不认识的块：数据已损坏，保留已解出的帧
					break;
				}
			}
		} catch (IOException e) {
			// 数据被截断：保留已解出的帧
		}
		// Truncated or corrupt data still counts as success if at least one frame was built.
		return mFrameCount > 0;
	}

	private void readExtension() throws IOException {
		int label = read();
		// Graphic control extension: a size byte, the packed byte, the delay, the transparent
		// index and a block terminator; other extensions are skipped sub-block by sub-block.
		if (label == 0xF9) {
			read();
			int packed = read();
			// Disposal method sits in bits 2 to 4.
			mDispose = (packed & 0x1C) >> 2;
			mTransparency = (packed & 1) != 0;
			// 单位是1/100秒
			mDelay = readShort() * 10;
			mTransIndex = read();
			read();
		} else {
			skipBlocks();
		}
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		// A local table from bit 7 wins over the global one; with neither, the IOException ends
		// decoding and keeps earlier frames.
		int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : mGct;
		if (act == null) {
			throw new IOException("no color table");
		}
		int savedColor = 0;
		// The transparent slot is zeroed so drawPixels skips those pixels. It is restored
		// afterwards because act may be the shared global table.
		if (mTransparency && mTransIndex < act.length) {
			savedColor = act[mTransIndex];
			act[mTransIndex] = 0;
		}
		// Pixels are decoded before disposal, so a truncated image leaves the canvas as the last
		// frame showed it.
		byte[] pixels = decodeLzw(iw * ih);

		// The previous frame is disposed first, then the snapshot is taken, so restoring a
		// disposal-3 frame brings back the canvas without it.
		disposeLastFrame();
		if (mDispose == 3) {
			mSaved = mCanvas.clone();
		}
		drawPixels(pixels, act, ix, iy, iw, ih, interlace);
		if (mTransparency && mTransIndex < act.length) {
			act[mTransIndex] = savedColor;
		}

		// Each frame copies the full canvas, costing width × height × 4 bytes; 320 × 50 is 64,000
		// bytes per frame.
		Bitmap image = Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
		addFrame(new GifFrame(image, mDelay));

		mLastDispose = mDispose;
		mLastX = ix;
		mLastY = iy;
		mLastW = iw;
		mLastH = ih;
		// After a transparent frame, disposal 2 clears its rectangle to 0 (fully transparent)
		// rather than to the background color.
		mLastBgColor = mTransparency ? 0 : mBgColor;
		// Reset so an image with no preceding control extension gets disposal 0, no transparency
		// and no delay.
		mDispose = 0;
		mTransparency = false;
		mDelay = 0;

		GifAction action = mAction;
		if (!mIsFreed && action != null) {
			// The running count is passed, so the first frame reports 1.
			action.parseOk(true, mFrameCount);
		}
	}

	private void disposeLastFrame() {
		if (mFrameCount == 0) {
			return;
		}
		if (mLastDispose == 2) {
			// 恢复为背景色
			for (int y = Math.max(mLastY, 0); y < Math.min(mLastY + mLastH, mHeight); y++) {
				for (int x = Math.max(mLastX, 0); x < Math.min(mLastX + mLastW, mWidth); x++) {
					mCanvas[y * mWidth + x] = mLastBgColor;
				}
			}
		} else if (mLastDispose == 3 && mSaved != null) {
			// 恢复为上一帧之前的画面
			System.arraycopy(mSaved, 0, mCanvas, 0, mCanvas.length);
		}
	}

	private void drawPixels(byte[] pixels, int[] act, int ix, int iy, int iw, int ih, boolean interlace) {
		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1. With ih = 10 that gives rows 0, 8, 4, 2, 6, 1, 3, 5, 7,
		// 9.
		int pass = 1;
		int inc = 8;
		int iline = 0;
		for (int i = 0; i < ih; i++) {
			int line = i;
			if (interlace) {
				while (iline >= ih && pass < 4) {
					pass++;
					if (pass == 2) {
						iline = 4;
					} else if (pass == 3) {
						iline = 2;
						inc = 4;
					} else if (pass == 4) {
						iline = 1;
						inc = 2;
					}
				}
				line = iline;
				iline += inc;
			}
			int y = iy + line;
			if (y < 0 || y >= mHeight) {
				continue;
			}
			int src = i * iw;
			for (int x = 0; x < iw; x++) {
				int dx = ix + x;
				if (dx >= mWidth) {
					break;
				}
				int index = pixels[src + x] & 0xff;
				// An index past the table, an empty slot or the transparent slot yields 0, and the
				// canvas pixel underneath stays.
				int color = index < act.length ? act[index] : 0;
				if (color != 0) {
					mCanvas[y * mWidth + dx] = color;
				}
			}
		}
	}

	/**
	 * LZW 解码一帧的像素索引，数据不足时剩下的像素为0
	 */
	private byte[] decodeLzw(int npix) throws IOException {
		int dataSize = read();
		// All sub-blocks are read before dataSize is checked, so the stream stays aligned even
		// when an out-of-range size returns all-zero pixels.
		byte[] data = readBlocks();
		byte[] pixels = new byte[npix];
		if (dataSize < 1 || dataSize > 11) {
			return pixels;
		}
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] pixelStack = new byte[MAX_CODES + 1];
		// For dataSize 8: clear is 256, EOI is 257, the first free code is 258, and codes start at
		// 9 bits.
		int clear = 1 << dataSize;
		int eoi = clear + 1;
		int available = clear + 2;
		int oldCode = -1;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++) {
			suffix[code] = (byte) code;
		}
		int datum = 0;
		int bits = 0;
		int first = 0;
		int top = 0;
		int pi = 0;
		int bi = 0;
		while (pi < npix) {
			if (top == 0) {
				if (bits < codeSize) {
					if (bi >= data.length) {
						break;
					}
					// Bytes feed the bit buffer least-significant bit first.
					datum += (data[bi++] & 0xff) << bits;
					bits += 8;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code > available || code == eoi) {
					break;
				}
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					pixelStack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// A code that is not in the table yet: output the previous string followed by its
				// own first character.
				if (code == available) {
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				// The prefix chain is walked back to a root code, pushing suffixes in reverse; the
				// pops at the bottom of the loop put them in order.
				while (code > clear) {
					pixelStack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				pixelStack[top++] = (byte) first;
				if (available < MAX_CODES) {
					prefix[available] = (short) oldCode;
					suffix[available] = (byte) first;
					available++;
					// Width grows when the next code needs another bit. At 9 bits, available
					// reaching 512 gives 512 & 511 = 0, so codeSize becomes 10 and the mask 1023.
					if ((available & codeMask) == 0 && available < MAX_CODES) {
						codeSize++;
						codeMask += available;
					}
				}
				oldCode = inCode;
			}
			top--;
			pixels[pi++] = pixelStack[top];
		}
		return pixels;
	}

	private int[] readColorTable(int ncolors) throws IOException {
		int[] table = new int[256];
		for (int i = 0; i < ncolors; i++) {
			int r = read();
			int g = read();
			int b = read();
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/**
	 * The first pass checks each length against the end of the data and sums the sizes. The second
	 * pass copies from the recorded start, stopping at the zero terminator.
	 */
	private byte[] readBlocks() throws IOException {
		int total = 0;
		int start = mPos;
		int size;
		while ((size = read()) > 0) {
			skip(size);
			total += size;
		}
		byte[] out = new byte[total];
		int p = start;
		int o = 0;
		while ((size = mData[p++] & 0xff) > 0) {
			System.arraycopy(mData, p, out, o, size);
			p += size;
			o += size;
		}
		return out;
	}

	private void skipBlocks() throws IOException {
		int size;
		while ((size = read()) > 0) {
			skip(size);
		}
	}

	private void skip(int n) throws IOException {
		if (mPos + n > mData.length) {
			throw new EOFException();
		}
		mPos += n;
	}

	private int read() throws IOException {
		if (mPos >= mData.length) {
			throw new EOFException();
		}
		return mData[mPos++] & 0xff;
	}

	/**
	 * Little-endian 16-bit value.
	 */
	private int readShort() throws IOException {
		return read() | (read() << 8);
	}

	/**
	 * Synchronized with the reader methods. A frame finished after free has its bitmap recycled
	 * instead of being kept.
	 */
	private synchronized void addFrame(GifFrame frame) {
		if (mIsFreed) {
			frame.mImage.recycle();
			return;
		}
		if (mGifFrame == null) {
			mGifFrame = frame;
		} else {
			mLastFrame.mNextFrame = frame;
		}
		mLastFrame = frame;
		mFrameCount++;
	}

	public synchronized int getFrameCount() {
		return mFrameCount;
	}

	/**
	 * 第一帧（封面）
	 */
	public synchronized Bitmap getImage() {
		return mGifFrame == null ? null : mGifFrame.mImage;
	}

	/**
	 * 下一帧，到最后一帧后回到第一帧
	 */
	public synchronized GifFrame next() {
		if (mGifFrame == null) {
			return null;
		}
		// Wraps to the head after the tail; the first call returns the head.
		if (mCurrentFrame == null || mCurrentFrame.mNextFrame == null) {
			mCurrentFrame = mGifFrame;
		} else {
			mCurrentFrame = mCurrentFrame.mNextFrame;
		}
		return mCurrentFrame;
	}

	/**
	 * 停止解码、不再回调，并回收所有帧
	 */
	public synchronized void free() {
		// Set under the lock before recycling, so addFrame never adds to a list being cleared.
		mIsFreed = true;
		mAction = null;
		GifFrame frame = mGifFrame;
		while (frame != null) {
			if (frame.mImage != null && !frame.mImage.isRecycled()) {
				frame.mImage.recycle();
			}
			frame.mImage = null;
			frame = frame.mNextFrame;
		}
		mGifFrame = null;
		mLastFrame = null;
		mCurrentFrame = null;
		mFrameCount = 0;
	}
}
