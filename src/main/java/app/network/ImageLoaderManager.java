package app.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import b.a.a.o;
import b.a.a.w.k;
import b.a.a.w.q;

import com.rentevan.android.utils.MyApplication;

/**
 * A single shared queue and loader, created from the application context on the first
 * getInstance().
 */
public class ImageLoaderManager {

    private static ImageLoaderManager instance;
    private LruCache<String, Bitmap> imageCache;
    private o requestQueue;
    private k imageLoader;

    private ImageLoaderManager() {
        // LruCache counts entries unless sizeOf() is overridden, so this limit is 4,194,304
        // bitmaps, not bytes.
        imageCache = new LruCache<>(4 * 1024 * 1024);
        requestQueue = q.a(MyApplication.getAppContext());
        imageLoader = new k(requestQueue, new k.e() {


            @Override
            public Bitmap a(String url) {
                // Cached bitmaps are keyed by the exact string passed in.
                return imageCache.get(url);
            }

            @Override
            public void a(String url, Bitmap bitmap) {
                imageCache.put(url, bitmap);
            }
        });
    }

    public static ImageLoaderManager getInstance() {

        if (instance == null) instance = new ImageLoaderManager();

        return instance;
    }

    public k getImageLoader() {
        return imageLoader;
    }

    public o getRequestQueue() {
        return requestQueue;
    }
}
