package com.calvezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.lang.reflect.Method;

/**
 * General images cache management.
 * Cache size is measured in bytes.
 *
 */

public class ImageCache {

    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * 2 MB, that is 2,097,152 bytes of bitmap data, because sizeOf reports bytes.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 2;

    public ImageCache(Context context) {
        init(context, DEFAULT_MEM_CACHE_SIZE);
    }

    public ImageCache(Context context, int cacheSize) {
        init(context, cacheSize);
    }

    private void init(Context context, int cacheSize) {
        // sizeOf returns bytes, so cacheSize is a byte budget. For example, a 100x100 ARGB_8888
        // bitmap counts as 40,000 bytes.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in bytes rather than
                // number of items.
                return getBitmapSize(bitmap);
            }
        };
    }

    /**
     * Add image to cache
     *
     * @param key URL link of image
     * @param image Bitmap image
     */
    public void put(String key, Bitmap image) {
        if (key != null && image != null && mMemoryCache != null) {
            // An existing entry is never replaced. Null keys and null bitmaps are ignored, so
            // failed downloads are not cached and get retried.
            if (mMemoryCache.get(key) == null) {
                mMemoryCache.put(key, image);
            }
        }
    }

    /**
     * Get image from cache
     *
     * @param key URL link of image
     * @return Bitmap image
     */
    public Bitmap get(String key) {
        if (mMemoryCache != null) {
            Bitmap image = mMemoryCache.get(key);
            if (image != null) {
                return image;
            }
        }

        return null;
    }

    public void clear() {
        // Both constructors always set mMemoryCache, so no null check is needed here.
        mMemoryCache.evictAll();
    }

    /*
     * Gets the size of a bitmap in bytes.
     *
     * @param bitmap
     * @return size in bytes
     */
    private int getBitmapSize(Bitmap bitmap) {
        int size = 0;

        // getByteCount exists only from API 12, so it is looked up by reflection. On older
        // platforms, or if the call fails, rowBytes times height gives the same figure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            try {
                // HONEYCOMB_MR1 = 12
                Method method = Bitmap.class.getMethod("getByteCount");
                if (method != null) {
                    size = (Integer) method.invoke(bitmap);
                } else {
                    size = bitmap.getRowBytes() * bitmap.getHeight();
                }
            } catch (Exception e) {
                // Fall back to the row bytes based size if the reflective call fails.
                size = bitmap.getRowBytes() * bitmap.getHeight();
            }
        } else {
            size = bitmap.getRowBytes() * bitmap.getHeight();
        }

        return size;
    }
}
