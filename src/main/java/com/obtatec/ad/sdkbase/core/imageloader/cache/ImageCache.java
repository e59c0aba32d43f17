/*
 * Contract for caches of image bytes keyed by URL.
 */
package com.obtatec.ad.sdkbase.core.imageloader.cache;

public interface ImageCache {
    public byte[] getCache(String url);

    public void putCache(String url, byte[] data);

    public void cleaer();
}
