/*
 * Loads image bytes for a URL and shows them in a view, or returns them directly. It checks a
 * shared static cache first (memory, then disk, by default) and otherwise downloads over HTTP,
 * putting the downloaded bytes back into the cache. load tags the view with its URL, downloads on
 * an IO thread, decodes, and then applies the result on the main thread. A result is dropped if
 * the view's tag has since changed to another URL, so a reused view keeps only its latest image.
 * getBitmap and getByteArray are synchronous and block on the network when the URL is not cached.
 */
package com.obtatec.ad.sdkbase.core.imageloader;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.obtatec.ad.sdkbase.common.gifView.GifView;
import com.obtatec.ad.sdkbase.common.schedule.MultipleExecutor;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.AdLogUtils;
import com.obtatec.ad.sdkbase.common.utils.KeyUtil;
import com.obtatec.ad.sdkbase.common.utils.UIUtils;
import com.obtatec.ad.sdkbase.core.imageloader.cache.DoubleCache;
import com.obtatec.ad.sdkbase.core.imageloader.cache.ImageCache;
import com.obtatec.ad.sdkbase.core.net.http.HttpHelper;

import java.io.InputStream;

public class ImageLoader {
    /**
     * Shared by every call; setImageCache swaps it for later calls, and entries held by the
     * previous cache are no longer consulted.
     */
    private static ImageCache sImageCache;
    /**
     * Decode options used only by adapterData; getBitmap decodes with default options.
     */
    private static BitmapFactory.Options sOptions = new BitmapFactory.Options();
    static {
        sImageCache = new DoubleCache();
        sOptions.inDither = false;
        sOptions.inPurgeable = true;
        sOptions.inInputShareable = true;
    }

    public static void setImageCache(ImageCache imageCache) {
        sImageCache = imageCache;
    }

    public static void load(View view, String url) {
        if (null == view || TextUtils.isEmpty(url)) {
            return;
        }
        // The tag is set before the lookup so setImageSafe can tell that this request is the
        // latest one for the view; a later load on the same view overwrites it and makes this
        // result stale.
        view.setTag(url);
        // A cache hit is still decoded on the calling thread and then posted to the main thread,
        // like a download.
        byte[] data = sImageCache.getCache(url);
        if (data != null) {
            setImageSafe(view, url, data);
        } else {
            asyncLoad(view, url);
        }
    }

    /**
     * A null or empty download is ignored, leaving whatever the view already shows.
     */
    private static void asyncLoad(final View view, final String url) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                byte[] data = loadFromNet(url);
                if (data == null || data.length == 0) {
                    return;
                }
                setImageSafe(view, url, data);
            }
        };
        MultipleExecutor.executeIOTask(runnable);
    }

    /**
     * Blocks on the network when the URL is uncached; returns null when there are no bytes or they
     * cannot be decoded.
     */
    public static Bitmap getBitmap(String url) {
        byte[] data = getByteArray(url);
        Bitmap bitmap = null;
        if (data != null && data.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bitmap;
    }

    /**
     * Returns an empty array for an empty URL; if an error is thrown after the cache lookup
     * returned null, the result is null.
     */
    public static byte[] getByteArray(String url) {
        byte[] data = new byte[0];
        try {
            if (TextUtils.isEmpty(url)) {
                return data;
            }
            data = sImageCache.getCache(url);
            if (data == null || data.length <= 0) {
                data = loadFromNet(url);
            }
        } catch (OutOfMemoryError err) {
            // Frees memory after an OutOfMemoryError; with DoubleCache only the memory layer is
            // emptied, because DiskCache.cleaer does nothing.
            sImageCache.cleaer();
            err.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns an empty array when there is no response or no stream, and caches only non-empty
     * bytes; the two logs give the connect time and the read time in milliseconds.
     */
    private static byte[] loadFromNet(String url) {
        byte[] data = new byte[]{};
        long time = System.currentTimeMillis();
        HttpHelper.HttpResult httpResult = HttpHelper.download(url);
        AdLogUtils.i("connet cast " + (System.currentTimeMillis() - time));
        InputStream is = null;
        if (httpResult != null && (is = httpResult.getInputStream()) != null) {
            time = System.currentTimeMillis();
            data = AdFileUtils.getByteFromStream(is);
            AdLogUtils.i("loadImagDate cast " + (System.currentTimeMillis() - time));
            httpResult.close();
            if (data != null && data.length > 0) {
                sImageCache.putCache(url, data);
            }
        }
        return data;
    }

    /**
     * Data shorter than four bytes is not GIF data. Returns null only for GIF data in a view whose
     * class is exactly GifView; subclasses still get a decoded bitmap.
     */
    public static Bitmap adapterData(View view, byte[] data) {
        Bitmap bitmap = null;
        byte[] buf = new byte[4];
        // data must be non-null; with fewer than four bytes the remaining slots of buf stay zero.
        System.arraycopy(data, 0, buf, 0, Math.min(4, data.length));
        String value = KeyUtil.bytesToHexString(buf);
        // GIF data shown in a GifView is not decoded into a bitmap
        if (!value.equalsIgnoreCase("47494638") || view.getClass() != GifView.class) {
            // Returns null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, sOptions);
        }
        return bitmap;
    }

    @SuppressLint("NewApi")
    private static void setImageSafe(final View view, final String url, final byte[] data) {
        // A view with no tag was not set up by load, so it is skipped.
        if (view == null || view.getTag() == null) {
            return;
        }
        if (TextUtils.isEmpty(url) || data == null || data.length == 0) {
            return;
        }
        final Bitmap bitmap = adapterData(view, data);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again on the main thread, because another load may have retagged the
                // view between the decode and this run.
                Object tag = view.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }
                if (TextUtils.equals((String) tag, url)) {
                    // A null bitmap reaches a GifView only when adapterData skipped decoding GIF
                    // data; other views with a null bitmap are left unchanged.
                    if (bitmap != null) {
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageBitmap(bitmap);
                        } else {
                            // setBackground exists only from API 16 (JELLY_BEAN), so older devices
                            // use setBackgroundDrawable.
                            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                            } else {
                                view.setBackground(new BitmapDrawable(bitmap));
                            }
                        }
                    } else if (view instanceof GifView) {
                        GifView gif = (GifView) view;
                        // Uses the current measured size, which is 0 by 0 if the view has not been
                        // measured yet.
                        gif.setShowDimension(gif.getMeasuredWidth(), gif.getMeasuredHeight());
                        gif.setGifImage(data);
                    }
                }
            }
        };
        UIUtils.runInMainThread(runnable);
    }
}
