/*
 * Holds the bitmaps Volley's ImageLoader decodes, under the keys it passes in, and evicts the
 * least recently used ones once their total size passes maxSize.
 */
package com.syrivia;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache in memory, sized in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // maxSize is therefore in bytes: a 100 by 100 ARGB_8888 bitmap counts as 40,000.
        return value.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
