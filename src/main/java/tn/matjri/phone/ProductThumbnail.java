package tn.matjri.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads product images from the platform off the UI thread. The placeholder already set stays for
 * an empty, foreign or failing url, and a view that was bound again meanwhile keeps its new row.
 */
final class ProductThumbnail {
    private static final Executor loader = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The url each view shows last; touched on the UI thread only. */
    private static final Map<ImageView, String> wanted = new WeakHashMap<>();

    static void bind(ImageView view, String url) {
        wanted.put(view, url);
        Uri parsed = url == null ? null : Uri.parse(url);
        if (parsed == null || parsed.getHost() == null
                || !MainActivity.trustedOrigin(parsed.getScheme() + "://" + parsed.getEncodedAuthority())) return;
        loader.execute(() -> {
            Bitmap image = null;
            HttpURLConnection raw = null;
            try {
                raw = (HttpURLConnection) new URL(url).openConnection();
                raw.setInstanceFollowRedirects(false); raw.setConnectTimeout(5000); raw.setReadTimeout(7000);
                if (raw.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream input = raw.getInputStream()) { image = BitmapFactory.decodeStream(input); }
                }
            } catch (Exception ignored) { } finally { if (raw != null) raw.disconnect(); }
            Bitmap loaded = image;
            if (loaded != null) main.post(() -> { if (url.equals(wanted.get(view))) view.setImageBitmap(loaded); });
        });
    }
}
