/*
 * Builds and runs single HTTP requests for the crash reporter. A handler is made with a URL, a
 * method and headers. One execute overload appends the parameters as an encoded query string; the
 * other attaches a byte body. Both go through submit to a shared pool of daemon threads. There the
 * connection is opened with the request type's timeout, any body is written, headers and body are
 * collected, and the status is mapped to a CrashResult, logged and handed to the callback. Headers
 * added with setHeader are read only when the request runs, so set them before calling execute.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request, sent with HttpURLConnection on a background thread. The callback runs on that
 * thread with a CrashResult, the response headers (looked up without regard to case) and the
 * response body.
 * <p>
 * Result codes: 0 for a 2xx answer; RESULT_CONNECTION_FAILED (65537) when no answer came;
 * RESULT_INVALID_REQUEST (65538) for an unusable URL; RESULT_CLIENT_ERROR (65539) for any other
 * non-2xx status below 500; RESULT_SERVER_ERROR (65540) for 5xx. Callers keep a report for a later
 * try on 65537 and 65540.
 */
class ApiRequestHandler {
    /**
     * These values lie above every HTTP status, so they stay distinct from the status that
     * CrashResult carries as a third value on answered requests.
     */
    static final int RESULT_CONNECTION_FAILED = 0x10001;
    static final int RESULT_INVALID_REQUEST = 0x10002;
    static final int RESULT_CLIENT_ERROR = 0x10003;
    static final int RESULT_SERVER_ERROR = 0x10004;

    /**
     * Called once per request on the pool thread. When no answer came, the headers map and the
     * body are both empty.
     */
    interface ResponseCallback {
        void onResponse(CrashResult result, Map<String, List<String>> headers, String response);
    }

    interface ResultCallback {
        void onResult(CrashResult result, String data);
    }

    /**
     * Console log files can be large, so their uploads get a longer timeout.
     */
    enum RequestType {
        /**
         * 15 seconds for connecting and for each read; also used by query-string requests and by
         * body requests given no type.
         */
        TYPE_CRASH_REPORT(15000),
        TYPE_CONSOLE_LOG(60000);

        private final int timeoutMs;

        RequestType(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }
    }

    /**
     * In a cached pool each request takes an idle thread or a new one, so requests run in parallel
     * with no order among them.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "CrashReportApi");
        thread.setDaemon(true);
        return thread;
    });

    private final String url;
    private final String method;
    /**
     * The caller's map is copied here, so its later changes do not reach this handler.
     */
    private final Map<String, String> headers = new HashMap<>();

    ApiRequestHandler(String url, String method, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends the parameters as the URL's query string.
     */
    void execute(Map<String, String> params, ResponseCallback callback) {
        String target = url;
        // An empty URL is passed on unchanged and then fails in submit as RESULT_INVALID_REQUEST.
        if (params != null && !params.isEmpty() && !TextUtils.isEmpty(url)) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
            target = url + (url.contains("?") ? "&" : "?") + query;
        }
        submit(target, null, RequestType.TYPE_CRASH_REPORT.timeoutMs, callback);
    }

    /**
     * Sends the bytes as the request body (none for GET).
     */
    void execute(byte[] data, ResponseCallback callback, RequestType requestType) {
        submit(url, data, (requestType != null ? requestType : RequestType.TYPE_CRASH_REPORT).timeoutMs, callback);
    }

    private static String encode(String value) {
        try {
            // A null key or value is sent as an empty string. UTF-8 support is required of every
            // Java platform, so the catch is not reached in practice.
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void submit(final String target, final byte[] body, final int timeoutMs, final ResponseCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Lookups ignore case, so "content-type" finds the header whatever case the server
                // used.
                Map<String, List<String>> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String response = "";
                CrashResult result;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(target).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    connection.setUseCaches(false);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    // A GET never sends a body, even when bytes were given.
                    if (body != null && !"GET".equals(method)) {
                        connection.setDoOutput(true);
                        // Sets Content-Length to the body size and streams the body out without
                        // buffering it a second time.
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    int status = connection.getResponseCode();
                    for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                        // The status line comes under a null key. It is skipped because the
                        // case-insensitive comparator cannot compare null.
                        if (header.getKey() != null) {
                            responseHeaders.put(header.getKey(), new ArrayList<>(header.getValue()));
                        }
                    }
                    // For 4xx and 5xx the body comes from the error stream, which may be null;
                    // readAll returns "" in that case.
                    response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                    // Example: 204 maps to 0, 302 and 404 map to RESULT_CLIENT_ERROR, and 503 maps
                    // to RESULT_SERVER_ERROR.
                    if (status >= 200 && status < 300) {
                        result = new CrashResult(0, "OK", status);
                    } else if (status >= 500) {
                        result = new CrashResult(RESULT_SERVER_ERROR, "Server error", status);
                    } else {
                        result = new CrashResult(RESULT_CLIENT_ERROR, "Request rejected", status);
                    }
                } catch (IllegalArgumentException | ClassCastException | java.net.MalformedURLException e) {
                    // MalformedURLException is an IOException; listing it here makes it count as
                    // an invalid request. ClassCastException covers a URL whose connection is not
                    // HTTP, such as file:.
                    result = new CrashResult(RESULT_INVALID_REQUEST, "Invalid request: " + e.getMessage());
                } catch (IOException e) {
                    // An unknown method throws ProtocolException, which is also an IOException, so
                    // it lands here as RESULT_CONNECTION_FAILED.
                    result = new CrashResult(RESULT_CONNECTION_FAILED, "Connection failed: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

                CrashLogger.logDebug(method + " " + target + " -> " + result);
                if (callback != null) {
                    // An exception thrown by the callback is logged here instead of escaping the
                    // pool thread's task.
                    try {
                        callback.onResponse(result, responseHeaders, response);
                    } catch (RuntimeException e) {
                        CrashLogger.logError("Response handling failed : " + e);
                    }
                }
            }
        });
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        // Closes the stream even when a read fails, and decodes the whole body as UTF-8 at the
        // end.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
