/*
 * Stores image bytes on disk with DiskLruCache in the SDK's icon directory, keyed by the MD5 of
 * the URL, with a 50 MB cap. Before the cache opens, the constructor deletes any file in that
 * directory tree that was last modified more than seven days ago. If the directory path is empty
 * or opening fails, mDiskLruCache stays null; getCache then returns null and putCache writes
 * nothing, because the resulting exceptions are caught.
 */
package com.obtatec.ad.sdkbase.core.imageloader.cache;

import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;
import com.obtatec.ad.sdkbase.common.utils.AdFileUtils;
import com.obtatec.ad.sdkbase.common.utils.KeyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DiskCache implements ImageCache {
    /**
     * 1024 * 1024 * 50 = 52,428,800 bytes.
     */
    public static final long DISK_CACHE_SIZE = 1024 * 1024 * 50L;
    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which is seven days.
     */
    public static final long CACHE_EXCEED_TIME = 1000 * 60 * 60 * 24 * 7L;
    private DiskLruCache mDiskLruCache;

    public DiskCache() {
        try {
            String iconDir = AdFileUtils.getIconDir();
            if (!TextUtils.isEmpty(iconDir)) {
                File file = new File(iconDir);
                deleteCache(file);
                // App version 1 and one value per entry, so every entry is read and written at
                // index 0.
                mDiskLruCache = DiskLruCache.open(new File(iconDir), 1, 1, DISK_CACHE_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into subdirectories but deletes only files, never directories.
     */
    private void deleteCache(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteCache(child.getAbsoluteFile());
            }
        } else {
            long span = System.currentTimeMillis() - file.lastModified();
            if (span > CACHE_EXCEED_TIME) {
                file.delete();
            }
        }
    }

    @Override
    public byte[] getCache(String url) {
        FileInputStream inputStream = null;
        try {
            // The snapshot is null when no entry exists for the key.
            DiskLruCache.Snapshot snapshot = mDiskLruCache.get(getCacheKey(url));
            if (snapshot == null) {
                return null;
            }
            inputStream = (FileInputStream) snapshot.getInputStream(0);
            return AdFileUtils.getByteFromStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AdFileUtils.close(inputStream);
        }
        return null;
    }

    @Override
    public void putCache(String url, byte[] value) {
        DiskLruCache.Editor editor = null;
        OutputStream outputStream = null;
        try {
            // edit returns null while another edit of the same key is open; the write is then
            // skipped.
            editor = mDiskLruCache.edit(getCacheKey(url));
            if (editor != null) {
                outputStream = editor.newOutputStream(0);
                outputStream.write(value, 0, value.length);
                editor.commit();
                // Flushes the journal so the committed entry is recorded on disk right away.
                mDiskLruCache.flush();
            }
        } catch (Exception e) {
            try {
                if (editor != null) {
                    // Aborting discards the partly written entry so it is never read back.
                    editor.abort();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
        } finally {
            AdFileUtils.close(outputStream);
        }

    }

    private String getCacheKey(String url) {
        return KeyUtil.getMD5(url);
    }

    @Override
    public void cleaer() {

    }

}
