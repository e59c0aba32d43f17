/*
 * Holds one frame's bitmap and display delay; mNextFrame stays null on the last frame.
 */
package com.obtatec.ad.sdkbase.common.gifView;

import android.graphics.Bitmap;

/**
 * Gif图片类，用于存放解码出来的每帧图片，并组成链表
 */
public class GifFrame {
    public GifFrame(Bitmap image, int delay) {
        mImage = image;
        mDelay = delay;
    }
    public Bitmap mImage;
    public int mDelay;
    public GifFrame mNextFrame = null;
}
