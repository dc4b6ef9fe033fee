/*
 * Sends crash data and agreement state to remote endpoints, either as gzipped UDP datagrams or as
 * requests built with ApiRequestHandler. Log files are read line by line, gzipped and posted, and
 * the file is deleted once a response arrives; crash bodies are gzipped and posted with the
 * caller's headers copied into a new map. The agreement calls target baseAgreeUrl plus
 * "/agreement": a GET that passes a parameter map, or a POST with a JSON body. getWithTimeSync
 * takes the server time from the response Date header and hands it, with a nanoTime mark, to
 * DeviceInfo.setStartTimes before passing the result on. The class has no fields, so nothing is
 * kept between calls.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashReportApi {
    /**
     * Returns without sending when body is null or empty; an IOException from creating the socket,
     * resolving the host or sending is logged and not thrown.
     */
    static void sendUdpDatagram(String host, int port, String body, String game, String userName) {
        if (TextUtils.isEmpty(body)) {
            return;
        }
        try {
            // A new socket is made on each call, so it binds to a fresh local port each time.
            DatagramSocket datagramSocket = new DatagramSocket();
            // Payload layout is [game, "android", userName, body], gzipped before sending.
            JSONArray payload = new JSONArray();
            payload.put(game);
            payload.put("android");
            payload.put(userName);
            if (!TextUtils.isEmpty(body)) {
                payload.put(body);
            }
            byte[] gzipped = DeviceInfo.gzipString(payload.toString());
            // The host may be a name or a literal address, and it is resolved again on every call.
            InetAddress address = InetAddress.getByName(host);
            datagramSocket.send(new DatagramPacket(gzipped, gzipped.length, address, port));
            datagramSocket.close();
        } catch (IOException e) {
            CrashLogger.logError("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }

    /**
     * A null file returns at once; if reading or gzipping fails, nothing is sent and the file
     * stays on disk.
     */
    static void uploadLogFile(String url, final File file) {
        if (file == null) {
            return;
        }
        byte[] gzipped;
        try {
            StringBuilder text = new StringBuilder();
            // Line endings are turned into "\n" and every line gets one, the last included, so a
            // file holding "a\r\nb" is sent as "a\nb\n".
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                text.append(line);
                text.append("\n");
            }
            gzipped = DeviceInfo.gzipString(text.toString());
            bufferedReader.close();
        } catch (IOException e) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Content-Encoding", "gzip");
        // The callback deletes the file without checking result, so the file is removed after a
        // failed response as well as a successful one.
        sendBytesOfType(url, "POST", gzipped, headers, ApiRequestHandler.RequestType.TYPE_CONSOLE_LOG, new ApiRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(CrashResult result, Map<String, List<String>> headers, String content) {
                CrashFileUtils.deleteFile(file);
            }
        });
    }

    /**
     * The player and game ids and the fixed type "crashreport" go to execute as a map;
     * ApiRequestHandler decides how they are encoded.
     */
    static void getAgreementStatus(String baseAgreeUrl, String playerId, String gameId, ApiRequestHandler.ResponseCallback responseCallback) {
        CrashLogger.logDebug("getAgreementStatus API called");
        String agreementUrl = baseAgreeUrl + "/agreement";
        ApiRequestHandler apiRequestHandler = new ApiRequestHandler(agreementUrl, "GET", null);
        apiRequestHandler.setHeader("Content-Type", "application/json; charset=utf-8");
        Map<String, String> params = new HashMap<>();
        params.put("playerId", playerId);
        params.put("gameCode", gameId);
        params.put("type", "crashreport");
        apiRequestHandler.execute(params, responseCallback);
    }

    /**
     * Sends the same three fields as getAgreementStatus as a UTF-8 JSON body, plus agreementFlag
     * set to "Y" when agreement is true and "N" otherwise.
     */
    static void updateAgreementStatus(String baseAgreeUrl, String playerId, String gameId, boolean agreement, ApiRequestHandler.ResponseCallback responseCallback) {
        CrashLogger.logDebug("updateAgreementStatus API called");
        String agreementUrl = baseAgreeUrl + "/agreement";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playerId", playerId);
            jsonObject.put("gameCode", gameId);
            jsonObject.put("type", "crashreport");
            jsonObject.put("agreementFlag", agreement ? "Y" : "N");
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        byte[] data = null;
        ApiRequestHandler apiRequestHandler = new ApiRequestHandler(agreementUrl, "POST", headers);
        // UTF-8 is a charset that every Java platform must support, so the catch below is not
        // expected to run.
        try {
            data = jsonObject.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        apiRequestHandler.execute(data, responseCallback, ApiRequestHandler.RequestType.TYPE_CRASH_REPORT);
    }

    /**
     * Only an exact, case-sensitive "POST" or "GET" builds a handler; any other method does
     * nothing, and the callback is never called.
     */
    private static void requestWithMethod(String url, String method, Map<String, String> queryString, Map<String, String> header, ApiRequestHandler.ResponseCallback responseCallback) {
        ApiRequestHandler apiRequestHandler = null;
        if (method.equals("POST")) {
            apiRequestHandler = new ApiRequestHandler(url, "POST", header);
        } else if (method.equals("GET")) {
            apiRequestHandler = new ApiRequestHandler(url, "GET", header);
        }
        if (apiRequestHandler != null) {
            apiRequestHandler.execute(queryString, responseCallback);
        }
    }

    /**
     * Passes the method string through unchanged; a null or empty body sends nothing and the
     * callback is never called.
     */
    static void sendBytes(String url, String method, byte[] body, Map<String, String> header, ApiRequestHandler.ResponseCallback responseCallback) {
        ApiRequestHandler apiRequestHandler = new ApiRequestHandler(url, method, header);
        if (body != null && body.length > 0) {
            apiRequestHandler.execute(body, responseCallback, ApiRequestHandler.RequestType.TYPE_CRASH_REPORT);
        }
    }

    /**
     * For GET the caller's headers are dropped and null is passed in their place; for POST they
     * are kept. Any other method sends nothing.
     */
    private static void sendBytesOfType(String url, String method, byte[] body, Map<String, String> header, ApiRequestHandler.RequestType requestType, ApiRequestHandler.ResponseCallback responseCallback) {
        ApiRequestHandler apiRequestHandler = null;
        if (method.equals("POST")) {
            apiRequestHandler = new ApiRequestHandler(url, "POST", header);
        } else if (method.equals("GET")) {
            apiRequestHandler = new ApiRequestHandler(url, "GET", null);
        }
        if (apiRequestHandler != null) {
            apiRequestHandler.execute(body, responseCallback, requestType);
        }
    }

    static void getWithTimeSync(String url, Map<String, String> queryString, Map<String, String> header, final ApiRequestHandler.ResultCallback resultCallback) {
        // queryString and header must not be null, because toString is called on both before the
        // request is made.
        CrashLogger.logDebug("params : " + queryString.toString() + "\nMethod : GET\nurl : " + url + "\nheaders : " + header.toString());
        requestWithMethod(url, "GET", queryString, header, new ApiRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(CrashResult result, Map<String, List<String>> responseHeaders, String data) {
                // Both clocks are read at the same moment in the callback, so the server time and
                // the nanoTime mark describe the same instant.
                long nanoTime = System.nanoTime();
                long currentTimeMillis = System.currentTimeMillis();
                // Only the first value under the exact key "Date" is used; a null header map, a
                // missing key or an empty list gives an empty string.
                String date = (responseHeaders == null || responseHeaders.get("Date") == null || responseHeaders.get("Date").size() == 0) ? "" : responseHeaders.get("Date").get(0);
                // Server time from the "Date" response header, falling back to the local clock
                long serverTime = 0;
                if (!TextUtils.isEmpty(date)) {
                    // The pattern expects English day and month names followed by day, year, time
                    // and time zone, for example a weekday abbreviation, then "dd MMM yyyy
                    // HH:mm:ss", then a zone such as GMT.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
                    try {
                        serverTime = simpleDateFormat.parse(date).getTime();
                    } catch (ParseException e) {
                    }
                }
                // A missing header or a ParseException leaves serverTime at 0, so the local clock is
                // used instead.
                if (serverTime == 0) {
                    serverTime = currentTimeMillis;
                }
                // Runs before the success check, so a failed request still resets the start times.
                DeviceInfo.setStartTimes(serverTime, nanoTime);
                // On success the response body is passed on; on failure the callback still gets
                // the result, but with null data.
                if (result.isSuccess()) {
                    if (resultCallback != null) {
                        resultCallback.onResult(result, data);
                        return;
                    }
                    return;
                }
                if (resultCallback != null) {
                    resultCallback.onResult(result, null);
                }
            }
        });
    }

    /**
     * The body is gzipped and sent as a POST marked as a crash report. The headers are copied into
     * a new map, so the caller's map is never changed.
     */
    static void reportCrash(String url, boolean isFlatbuffers, byte[] body, Map<String, String> header, ApiRequestHandler.ResponseCallback responseCallback) {
        CrashLogger.logDebug("report to url = " + url);
        Map<String, String> map = new HashMap<>();
        byte[] data = DeviceInfo.gzipBytes(body);
        if (header != null && !header.isEmpty()) {
            map.putAll(header);
        }
        sendBytesOfType(url, "POST", data, map, ApiRequestHandler.RequestType.TYPE_CRASH_REPORT, responseCallback);
    }

    /**
     * Sends only while the socket is still open, and closes it afterwards only when closeSocket is
     * true, so one socket can send several packets and be closed with the last.
     */
    static void sendDatagram(DatagramSocket datagramSocket, DatagramPacket datagramPacket, boolean closeSocket) {
        try {
            if (!datagramSocket.isClosed()) {
                datagramSocket.send(datagramPacket);
            }
            if (closeSocket) {
                datagramSocket.close();
            }
        } catch (IOException e) {
            CrashLogger.logError("Exception occurrend during sendUdpDatagram(..). Error message : " + e.getMessage());
        }
    }
}
