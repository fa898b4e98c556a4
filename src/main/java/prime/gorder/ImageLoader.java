/*
 * Shows product pictures on image views, fetching each over HTTP from a URL built on
 * allproc.pImgPath and caching it at two levels: decoded bitmaps in memoryCache, and downloaded
 * bytes as files in cacheDir. displayImage first shows noimg and records in imageViews the key
 * each view should end up showing. On a memory miss it queues a PhotoLoader on the pool.
 * PhotoLoader runs getBitmap off the main thread, caches the result, and posts back to the main
 * thread. There the bitmap is applied only if the view's recorded key still matches, which keeps
 * recycled rows from showing stale pictures. clearCache drops only the memory level, clearFile
 * only the files.
 */
package prime.gorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the pictures of the picture folder (allproc.pImgPath) on image views. Pictures are
 * loaded on executorService and kept in memory and in files of the app's cache folder; noimg is
 * shown while loading, when there is no picture, and when loading fails.
 */
public class ImageLoader {

    /**
     * Keyed by URL, with "#small" appended for thumbnails, so a scaled and a full decode of the
     * same file are stored apart. Pool threads write this map while the main thread reads it,
     * hence the synchronized wrapper.
     */
    Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Holds the latest key requested for each view. Weak keys let views that are no longer in use
     * drop out, and a posted result is checked against this map before it touches the view.
     */
    Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    File cacheDir;
    /**
     * Tied to the main looper so that PhotoLoader's results are applied to views on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    public ExecutorService executorService;

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
        // At most five downloads or decodes run at once; later submissions wait in the pool's
        // queue.
        executorService = Executors.newFixedThreadPool(5);
    }

    /**
     * Shows allproc.pImgPath + folder + "/" + name + ".png" when hasPicture is "1", else noimg.
     * A small picture is scaled down to a thumbnail.
     */
    public void displayImage(String name, ImageView imageView, String hasPicture, boolean small, String folder) {
        // The placeholder goes up first, so a recycled view never keeps the previous row's picture
        // while its new one loads.
        imageView.setImageResource(R.drawable.noimg);
        if (!"1".equals(hasPicture)) {
            // Dropping the entry makes any load still pending for this view fail its key check, so
            // it cannot replace noimg later.
            imageViews.remove(imageView);
            return;
        }
        // For example, name "R001" with folder "" gives pImgPath + "R001.png"; with folder "x" it
        // gives pImgPath + "x/R001.png".
        String url = allproc.pImgPath + (folder.length() != 0 ? folder + "/" : "") + name + ".png";
        String key = url + (small ? "#small" : "");
        // Recorded before the cache check, so a later call on the same view overrides any load
        // this view already has in flight.
        imageViews.put(imageView, key);
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            executorService.submit(new PhotoLoader(url, key, imageView, small));
        }
    }

    class PhotoLoader implements Runnable {
        String url, key;
        ImageView imageView;
        boolean small;

        PhotoLoader(String url, String key, ImageView imageView, boolean small) {
            this.url = url;
            this.key = key;
            this.imageView = imageView;
            this.small = small;
        }

        @Override
        public void run() {
            // Network and file work happen here on a pool thread; a null result means the load
            // failed.
            final Bitmap bitmap = getBitmap(url, small);
            if (bitmap != null) {
                // Cached even if the view has moved on, so the next displayImage for this key is
                // served from memory.
                memoryCache.put(key, bitmap);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The view may have been handed another picture since this load began.
                    if (key.equals(imageViews.get(imageView)) && bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    private Bitmap getBitmap(String url, boolean small) {
        // The file name comes from the URL alone, so small and full decodes of one picture share a
        // single downloaded file.
        File f = new File(cacheDir, String.valueOf(url.hashCode()));
        try {
            // A file that is already present is decoded without touching the network.
            if (!f.exists()) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // A non-200 reply returns before the output file is opened, so nothing is cached
                // and the next request tries again.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    return null;
                }
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    os.write(buffer, 0, count);
                }
                os.close();
                is.close();
                conn.disconnect();
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            if (small) {
                // This first decode only reads the picture's width and height into o.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), o);
                int scale = 1;
                // The scale doubles while both halved sides stay at 150 or more. For 1200x900:
                // scale 2 gives 300 and 225, so it goes to 4; then 150 and 112 stops it. A sample
                // size of 4 yields a 300x225 bitmap.
                while (o.outWidth / scale / 2 >= 150 && o.outHeight / scale / 2 >= 150) {
                    scale *= 2;
                }
                o.inSampleSize = scale;
                o.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), o);
            // A file that does not decode is removed, so the next request downloads it again.
            if (bitmap == null) {
                f.delete();
            }
            return bitmap;
        } catch (Throwable e) {
            f.delete();
            return null;
        }
    }

    /**
     * Cached files stay, so later requests decode from disk without downloading again.
     */
    public void clearCache() {
        memoryCache.clear();
    }

    public void clearFile() {
        // listFiles gives null when the folder is missing or cannot be read; nothing is deleted
        // then.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
