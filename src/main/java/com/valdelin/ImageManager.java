/*
 * Fetches a notification image over HTTP and decodes it into a Bitmap, blocking the caller until
 * the download finishes or the time limit passes.
 */
package com.valdelin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Downloads the images that notifications show.
 */
class ImageManager {
    /**
     * 30,000 ms, used for the connect timeout, the read timeout and the caller's total wait.
     */
    private static final int TIMEOUT = 1000 * 30;

    /**
     * Downloads and decodes the image at url, on a thread of its own since callers run on the
     * main thread. Throws when either fails.
     */
    static Bitmap getBitmap(Context context, final String url) throws Exception {
        // The download runs as a FutureTask on a new thread, so the network call stays off the
        // caller's thread while the caller still waits for the result.
        FutureTask<Bitmap> download = new FutureTask<Bitmap>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; turning that into an
                    // IOException means callers never get a null bitmap.
                    if (bitmap == null) {
                        throw new IOException(String.format("Not an image: %s", url));
                    }
                    return bitmap;
                } finally {
                    connection.disconnect();
                }
            }
        });
        new Thread(download).start();
        // get throws TimeoutException after 30 s, and ExecutionException wrapping the IOException
        // when the download fails; a timed-out download thread is left running.
        return download.get(TIMEOUT, TimeUnit.MILLISECONDS);
    }
}
