/*
 * Loads remote images into ImageViews on a four-thread pool and keeps up to 48 decoded bitmaps in
 * memory. load normalizes the URL, tags the view with it and shows a fallback first. It then uses
 * a cached bitmap, or downloads and decodes one in the background. The result is posted back to
 * the main thread and applied only if the view's tag still holds the same URL, so a view given a
 * newer URL in the meantime keeps its newer image.
 */
package com.melvelio.noize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * An access-ordered map used as an LRU cache: each get moves its entry to the end, and a put
     * that brings the size to 49 drops the least recently used entry. All access synchronizes on
     * the map because worker threads write to it.
     */
    private final Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(48, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 48; }
    };

    public void load(final ImageView view, String raw, final int fallbackColor) {
        load(view, raw, fallbackColor, 0);
    }

    public void load(final ImageView view, String raw, final int fallbackColor, final int fallbackResId) {
        final String url = normalizeUrl(raw);
        // The tag records which URL this view currently wants; the background result checks it
        // before touching the view.
        view.setTag(url);
        showFallback(view, fallbackColor, fallbackResId);
        // An empty URL, including one normalized from null, "null" or "undefined", leaves only the
        // fallback showing.
        if (url.length() == 0) return;
        synchronized (cache) {
            Bitmap cached = cache.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
        }
        executor.execute(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    conn.setRequestProperty("User-Agent", "Storefront-Android/1.2.4");
                    conn.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/*;q=0.8");
                    conn.setRequestProperty("Referer", "https://storefront.example/");
                    conn.setUseCaches(true);
                    int code = conn.getResponseCode();
                    // 2xx and 3xx responses go on to decoding and redirects are followed; any
                    // other status leaves the fallback in place.
                    if (code >= 200 && code < 400) {
                        in = new BufferedInputStream(conn.getInputStream());
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // RGB_565 stores two bytes per pixel instead of four, halving memory, but
                        // it has no alpha channel.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        final Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
                        if (bmp != null) {
                            synchronized (cache) { cache.put(url, bmp); }
                            main.post(new Runnable() {
                                public void run() {
                                    Object tag = view.getTag();
                                    if (tag != null && url.equals(String.valueOf(tag))) view.setImageBitmap(bmp);
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    // Network and decode failures are swallowed silently, and the stream and
                    // connection are released on every path.
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    private void showFallback(ImageView view, int color, int fallbackResId) {
        if (fallbackResId != 0) {
            view.setImageResource(fallbackResId);
            return;
        }
        // Without a resource id, a vertical gradient with rounded corners runs from the given
        // color to a fixed second color.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ color, Ui.CREAM });
        drawable.setCornerRadius(28);
        view.setImageDrawable(drawable);
    }

    private String normalizeUrl(String raw) {
        if (raw == null) return "";
        String value = raw.trim().replace("\\/", "/");
        // The literal strings null and undefined, in any case, count as no URL.
        if (value.length() == 0 || "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value)) return "";
        // Protocol-relative URLs get https:.
        if (value.startsWith("//")) value = "https:" + value;
        // Spaces and accents are encoded while the URL's separators are kept. Reserved characters
        // and % pass through unchanged, so existing escapes such as %20 are not encoded twice.
        return Uri.encode(value, ":/?#[]@!$&'()*+,;=%");
    }
}
