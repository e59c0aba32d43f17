/*
 * Holds image bytes in an in-process LRU map keyed by the MD5 of the URL. The map is limited by
 * total byte count to one eighth of the VM's maximum heap, and the least recently used entries are
 * evicted when it is full.
 */
package com.obtatec.ad.sdkbase.core.imageloader.cache;

import android.util.LruCache;

import com.obtatec.ad.sdkbase.common.utils.KeyUtil;

public class MemoryCache implements ImageCache {
    private LruCache<String, byte[]> mMemoryCache;

    public MemoryCache() {
        // For example, a maximum heap of 268,435,456 bytes (256 MB) gives a limit of 33,554,432
        // bytes.
        final int cacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
        mMemoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // Counting each entry by its byte length makes the limit a number of bytes, not a
                // number of entries.
                return value.length;
            }
        };
    }

    @Override
    public byte[] getCache(String url) {
        return mMemoryCache.get(getCacheKey(url));
    }

    @Override
    public void putCache(String url, byte[] value) {
        mMemoryCache.put(getCacheKey(url), value);
    }

    private String getCacheKey(String url) {
        return KeyUtil.getMD5(url);
    }

    @Override
    public void cleaer() {
        mMemoryCache.evictAll();
    }

}
