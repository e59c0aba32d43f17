/*
 * Puts a memory cache in front of a disk cache. Reads try memory first, then disk, and copy disk
 * hits into memory so the next read skips the disk. Writes and clears go to both layers.
 */
package com.obtatec.ad.sdkbase.core.imageloader.cache;

public class DoubleCache implements ImageCache {
    private MemoryCache mMemoryCache;
    private DiskCache mDiskCache;

    public DoubleCache() {
        mMemoryCache = new MemoryCache();
        mDiskCache = new DiskCache();
    }

    @Override
    public byte[] getCache(String url) {
        byte[] data = mMemoryCache.getCache(url);
        // Only a null from memory falls back to disk.
        if (data == null) {
            data = mDiskCache.getCache(url);
            if (data != null) {
                mMemoryCache.putCache(url, data);
            }
        }
        return data;
    }

    @Override
    public void putCache(String url, byte[] data) {
    	mMemoryCache.putCache(url, data);
        mDiskCache.putCache(url, data);
    }

    @Override
    public void cleaer() {
        mMemoryCache.cleaer();
        mDiskCache.cleaer();
    }

}
