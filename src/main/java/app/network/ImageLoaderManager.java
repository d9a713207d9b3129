package app.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.rentevan.android.utils.MyApplication;

/**
 * A single shared queue and loader, created from the application context on the first
 * getInstance().
 */
public class ImageLoaderManager {

    private static ImageLoaderManager instance;
    private LruCache<String, Bitmap> imageCache;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private ImageLoaderManager() {
        // LruCache counts entries unless sizeOf() is overridden, so this limit is 4,194,304
        // bitmaps, not bytes.
        imageCache = new LruCache<>(4 * 1024 * 1024);
        requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {


            @Override
            public Bitmap getBitmap(String url) {
                // Cached bitmaps are keyed by the exact string passed in.
                return imageCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                imageCache.put(url, bitmap);
            }
        });
    }

    public static ImageLoaderManager getInstance() {

        if (instance == null) instance = new ImageLoaderManager();

        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
