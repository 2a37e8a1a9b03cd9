package com.calvezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import com.calvezo.app.api.API;
import com.calvezo.app.api.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills ImageViews from a memory cache, a file cache or the network on a thread pool. A result is
 * shown only if the view still wants that URL.
 */
public class ImageLoader {

    private FileCache mFileCache;
    private ImageCache mMemoryCache;
    private ExecutorService mExecutorService;
    /**
     * Weak keys let discarded views be collected. The value is the last URL requested for that
     * view. The map is synchronized because worker threads read it.
     */
    private Map<ImageView, String> mImageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, String>());
    /**
     * Bound to the constructing thread's Looper, so the loader must be built on the UI thread for
     * results to be shown there.
     */
    private Handler mUpdateHandler = new Handler();

    private boolean mCanPreloadCache = true;

    public ImageLoader(Context context) {
        mMemoryCache = new ImageCache(context);
        mFileCache = new FileCache(context);

        // Creates a thread pool that reuses a fixed number of
        // threads operating off a shared unbounded queue.
        final int threadCount = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 3 : 10);
        mExecutorService = Executors.newFixedThreadPool(threadCount);
    }

    /**
     * Load an image from cache/url into the image view
     *
     * @param url Link to image
     * @param imageView View in which the image will be inserted
     * @param defaultImage Image to be shown by default
     */
    public void displayImage(String url, ImageView imageView, int defaultImage) {
        // Recorded first, so an earlier pending load for this view sees that it was superseded.
        mImageViews.put(imageView, url);
        Bitmap bitmap = mMemoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The default image stays if the download fails, because a null bitmap is never
            // posted.
            imageView.setImageResource(defaultImage);
            queuePhoto(url, imageView, defaultImage);
        }
    }

    /**
     * Pre-load memory cache via an array of URLs.
     * Note: A separate thread is started to load the memory cache and URL links
     * for which already exists an image in the memory cache will be skipped.
     *
     * @param urlList List of URLs to images
     */
    public void preloadMemoryCache(List<String> urlList) {
        if (mCanPreloadCache) {
            // Each call starts a new thread. That thread shares the memory cache with the pool but
            // not its queue.
            Thread thread = new Thread(new MemoryCachePreloader(urlList));
            thread.start();
        }
    }

    /**
     * Clearing the in-memory cache.
     * Note: The file cache is not affected.
     */
    public void clearCache() {
        mMemoryCache.clear();
    }

    /**
     * Queue image loading
     *
     * @param url Link to image
     * @param imageView View in which the image will be inserted
     * @param defaultImage Image to be shown by default
     */
    private void queuePhoto(String url, ImageView imageView, int defaultImage) {
        ImageTask task = new ImageTask(url, imageView, defaultImage);
        TaskLoader taskLoader = new TaskLoader(task);
        mExecutorService.submit(taskLoader);
    }

    /**
     * Check if image view is reused
     *
     * @param task
     * @return true if the image view is now bound to another URL otherwise false
     */
    private boolean imageViewReused(ImageTask task) {
        String url = mImageViews.get(task.getImageView());

        // True when the view was rebound to another URL or its entry is gone. The task then drops
        // its result.
        return url == null || !url.equals(task.getUrl());
    }

    /**
     * Download image from URL
     *
     * @param url Link to image
     * @return Bitmap image
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        // Check SD card cache
        bitmap = mFileCache.getCache(url);

        if (bitmap == null) {
            // Not cached, download the image from the Web
            File saveFile = mFileCache.getFile(url);

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoInput(true);
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                // Redirects are followed. Any final 2xx or 3xx status is read as image data; other
                // codes leave the result null.
                conn.setInstanceFollowRedirects(true);

                int code = conn.getResponseCode();
                if (code >= 200 && code < 400) {
                    InputStream is = null;
                    try {
                        is = conn.getInputStream();

                        // Convert the InputStream into a bitmap
                        bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));

                        // Save bitmap to SD card
                        mFileCache.saveFile(saveFile, bitmap);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("ImageDownloader: " + e.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // Null when the file cache misses and the download or the decoding fails.
        return bitmap;
    }

    /**
     * Display bitmap image
     *
     * @param bitmap Bitmap image
     * @param task
     */
    private void displayBitmap(Bitmap bitmap, ImageTask task) {
        if (task != null && bitmap != null && task.getImageView() != null && mUpdateHandler != null) {
            BitmapDisplayer displayer = new BitmapDisplayer(bitmap, task);
            mUpdateHandler.post(displayer);
        }
    }

    /**
     * An helper class to bridge the Handler and Thread.
     * Handler responsible for sending messages to the UI thread for image
     * updating.
     *
     */
    private class BitmapDisplayer implements Runnable {
        private Bitmap mBitmap;
        private ImageTask mTask;

        public BitmapDisplayer(Bitmap bitmap, ImageTask task) {
            mBitmap = bitmap;
            mTask = task;
        }

        public void run() {
            // Checked again on the UI thread, because the view may have been rebound after the
            // post.
            if (!imageViewReused(mTask)) {

                if (mBitmap != null) {
                    mTask.getImageView().setImageBitmap(mBitmap);
                } else {
                    mTask.getImageView().setImageResource(mTask.getDefaultImage());
                }
            }
        }

    }

    /**
     * Image loading request: URL, target view and default image.
     *
     */
    private class ImageTask {
        private int mDefaultImage;
        private String mUrl;
        private ImageView mImageView;

        public ImageTask(String url, ImageView imageView, int defaultImage) {
            mUrl = url;
            mImageView = imageView;
            mDefaultImage = defaultImage;
        }

        public String getUrl() {
            return mUrl;
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public int getDefaultImage() {
            return mDefaultImage;
        }

    }

    /**
     * Task loader class
     */
    private class TaskLoader implements Runnable {
        private ImageTask mTask;

        TaskLoader(ImageTask task) {
            mTask = task;
        }

        public void run() {

            // Set thread background
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Skips the download if the view was rebound while the task waited in the queue.
            if (imageViewReused(mTask)) {
                return;
            }

            Bitmap bitmap = downloadBitmap(mTask.getUrl());
            // The bitmap is cached even if the view has moved on, so a later request can reuse it.
            mMemoryCache.put(mTask.getUrl(), bitmap);

            if (imageViewReused(mTask)) {
                return;
            }

            displayBitmap(bitmap, mTask);
        }
    }

    /**
     * Pre-loads the MemoryCache.
     * NOTE: Use a thread to run the pre-load
     *
     */
    private class MemoryCachePreloader implements Runnable {

        private List<String> mUrls;

        public MemoryCachePreloader(List<String> urlList) {
            mUrls = urlList;
        }

        public void run() {
            // Null, empty and already cached URLs are skipped. The rest are fetched one by one on
            // this thread.
            if (mUrls != null && mUrls.size() > 0) {
                for (int i = 0, count = mUrls.size(); i < count; i++) {
                    String url = mUrls.get(i);

                    if (url != null && url.length() > 0) {
                        if (mMemoryCache.get(url) == null) {
                            Bitmap bitmap = downloadBitmap(url);
                            mMemoryCache.put(url, bitmap);
                        }
                    }
                }
            }
        }
    }

    /**
     * SD card cache
     * Note: Store the image on the SD card
     *
     */
    private class FileCache {
        private File mCacheDir;

        public FileCache(Context context) {
            // Find the dir to save cached images
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                mCacheDir = new File(android.os.Environment.getExternalStorageDirectory(),
                        "." + context.getPackageName() + "/logos");
            } else {

                mCacheDir = context.getCacheDir();
            }

            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
        }

        /**
         * Get file
         *
         * @param url Link to image
         * @return The file name
         */
        public File getFile(String url) {
            String fileName = getSaveFilename(url);

            File file = new File(mCacheDir, fileName);

            return file;
        }

        /**
         * Save file
         *
         * @param file File name
         * @param bitmap Bitmap image
         */
        public void saveFile(File file, Bitmap bitmap) {
            if (file != null && bitmap != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    Log.d("FileCache: " + e.getMessage());
                }
            } else {
                Log.d("Cannot save file: " + file + " image: " + bitmap);
            }
        }

        /**
         * Get from cache by file
         *
         * @param file File name
         * @return Bitmap image
         */
        public Bitmap getCache(File file) {
            Bitmap bitmap = null;

            // Returns null when the file is missing or cannot be decoded.
            if (file.exists()) {

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);

                    // Convert the FileInputStream into a bitmap
                    bitmap = BitmapFactory.decodeStream(fis);
                } catch (Exception e) {
                    Log.d("FileCache: " + e.getMessage());
                }

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        Log.d("FileCache: " + e.getMessage());
                    }
                }
            }

            return bitmap;
        }

        /**
         * Get from cache by URL
         *
         * @param url Link to image
         * @return Bitmap image
         */
        public Bitmap getCache(String url) {
            return getCache(getFile(url));
        }

        /**
         * Retrieve file name.
         *
         * @return Name of the file
         */
        private String getSaveFilename(String url) {
            // The name is the first 8 characters of API.md5 over the path, query and reference,
            // plus ".png". The host is ignored, so URLs that differ only by host share one file.
            return API.md5(getUrlPart(url)).substring(0, 8) + ".png";
        }

        /**
         * Retrieve the part of URL without the protocol and host.
         *
         * @return url The URL file part and reference
         */
        private String getUrlPart(String url) {
            try {
                URL u = new URL(url);
                return u.getFile() + "#" + u.getRef();
            } catch (Exception e) {
                Log.d("FileCache: " + e.getMessage());
            }
            // A malformed URL is hashed whole.
            return url;
        }
    }

    /**
     * Input stream whose skip() reads a byte when the underlying stream skips nothing,
     * so that skipping only stops at the end of the stream.
     *
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long total = 0;
            long cur;

            // Each pass either skips something or reads one byte, so the loop ends at n bytes or
            // at the end of the stream.
            while (total < n) {
                cur = in.skip(n - total);
                if (cur == 0) {
                    // A byte read counts as one byte skipped. A -1 means the end, and the shorter
                    // total is returned.
                    if (read() < 0) {
                        return total;
                    }
                    cur = 1;
                }
                total += cur;
            }
            return total;
        }
    }

}
