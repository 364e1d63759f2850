/*
 * Downloads and decodes an image on the first request for its URL, then keeps the bitmap in a
 * singleton map for later requests.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory cache of album art bitmaps, by image url.
 */
public class AlbumArtCache {

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    /**
     * Entries stay for the life of the process, since nothing removes them.
     */
    private final Map<String, Bitmap> mBigImages = new HashMap<>();

    public static AlbumArtCache getInstance() { return sInstance; }

    /**
     * @param url The image's url
     * @return the cached bitmap, else the one decoded from the url, or null when it can't be read
     */
    public synchronized Bitmap getBigImage(String url) {
        Bitmap bitmap = mBigImages.get(url);
        if (bitmap == null) {
            // A null or malformed url throws MalformedURLException, which is an IOException, so it
            // also gives null.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
            // Failed decodes are not stored, so the next call tries again.
            if (bitmap != null)
                mBigImages.put(url, bitmap);
        }
        return bitmap;
    }
}
