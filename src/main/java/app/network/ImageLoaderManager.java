/*
 * Holds one process-wide Volley request queue and an ImageLoader whose bitmap cache is an
 * in-memory LRU map, created on the first getInstance call and reused after that. Callers share
 * the loader, so an image fetched once is served from memory while it stays in the cache.
 */
package app.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import com.rentevan.android.utils.MyApplication;

public class ImageLoaderManager {

    private static ImageLoaderManager instance;
    private LruCache<String, Bitmap> imageCache;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private ImageLoaderManager() {
        // sizeOf() gives each bitmap's bytes, so this limit is 4 MiB of bitmaps.
        imageCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        requestQueue = Volley.newRequestQueue(MyApplication.getAppContext());
        // ImageLoader checks getBitmap before issuing a request and calls putBitmap after a
        // successful decode; the key is the one ImageLoader builds from the URL and the requested
        // size.
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {


            @Override
            public Bitmap getBitmap(String url) {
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
