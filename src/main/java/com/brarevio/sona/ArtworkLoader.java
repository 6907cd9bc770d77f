package com.brarevio.sona;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches artwork over HTTPS off the main thread and sets it on the main thread while the view's
 * tag still holds its URL. Recent images stay in a small in-memory cache.
 */
final class ArtworkLoader {
    private static final int CACHE_SIZE = 64;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService fetches = Executors.newFixedThreadPool(2);
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * The tag is set first, so a late answer for an earlier URL is dropped. A failed fetch leaves
     * the view's plain background.
     */
    void load(ImageView view, String url) {
        view.setTag(url);
        Bitmap cached;
        synchronized (cache) {
            cached = url == null ? null : cache.get(url);
        }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        if (url == null) return;
        fetches.execute(() -> {
            Bitmap bitmap = fetch(url);
            if (bitmap == null) return;
            synchronized (cache) {
                cache.put(url, bitmap);
            }
            main.post(() -> {
                if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
            });
        });
    }

    void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }

    void close() {
        fetches.shutdownNow();
    }

    private static Bitmap fetch(String url) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (IOException failed) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
