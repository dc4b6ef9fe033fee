/*
 * Sends gzipped log bodies by HTTP POST on one background thread, through a shared instance
 * created on first use. Each upload reports to its listener, from that thread, once the server's
 * reply has been read or the attempt has failed.
 */
package com.zalvovan.pushnotification.network;

import com.zalvovan.pushnotification.util.DLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Uploads the push logs to the game's log URL, off the main thread.
 */
public class NetworkManager {

    /**
     * Called exactly once per upload, on the upload thread, with false after any exception or a
     * non-2xx reply.
     */
    public interface GzipLogUploadListener {
        void onCompleted(boolean isSuccess);
    }

    /**
     * Applied to connecting and to reading separately, so one upload can wait twice this long.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private static NetworkManager INSTANCE;

    // One thread sends the uploads in the order they were handed over.
    private final Executor executor = Executors.newSingleThreadExecutor();

    private NetworkManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NetworkManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetworkManager();
        }
        return INSTANCE;
    }

    /**
     * POSTs the gzipped log body to url; the listener hears whether the server answered 2xx.
     */
    public void gzipLogUpload(String url, byte[] gzipData, GzipLogUploadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    // The body must be exactly gzipData.length bytes; a null array throws here, is
                    // caught below and reports false.
                    connection.setFixedLengthStreamingMode(gzipData.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(gzipData);
                    }
                    int code = connection.getResponseCode();
                    // The reply is read and dropped; 4xx and 5xx replies come on the error stream,
                    // which can be null.
                    try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                        if (in != null) {
                            in.readAllBytes();
                        }
                    }
                    // Only 2xx succeeds: 204 gives true, 302 or 404 give false.
                    isSuccess = code >= 200 && code < 300;
                    DLog.d("gzipLogUpload response code : " + code);
                } catch (Exception e) {
                    DLog.e("gzipLogUpload failed : " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Outside the try, so the listener hears the result even after an exception.
                listener.onCompleted(isSuccess);
            }
        });
    }
}
