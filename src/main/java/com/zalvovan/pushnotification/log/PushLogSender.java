/*
 * Builds push-notification event logs and uploads them to a log server as gzip-compressed bytes.
 * sendLog first checks that the stored default log data has a game code and a log URL, then asks
 * for the advertising id and does the rest inside that callback. For each event type,
 * makeSingleLogData builds one JSON record; makeGzipLog wraps the records in a request envelope;
 * encodeToGZip compresses the result, which NetworkManager uploads. A stage that fails returns
 * null, and the chain logs this and stops without uploading.
 */
package com.zalvovan.pushnotification.log;

import android.content.Context;
import android.os.Build;

import com.zalvovan.pushnotification.data.LogDefaultData;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.network.NetworkManager;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushLogSender {
    /**
     * Values callers put in eventTypeArray; each one is copied unchanged into the eventType field
     * of a record's I_LogDes object.
     */
    public static final String EVENT_TYPE_PUSH_OFF = "PUSH_OFF";
    public static final String EVENT_TYPE_RECEIVED = "RECEIVED";
    public static final String EVENT_TYPE_RECEIVED_RUN = "RECEIVED_RUN";
    public static final String EVENT_TYPE_CLICK = "CLICK";
    public static final String EVENT_TYPE_DISMISS = "DISMISS";

    /**
     * Written into every per-event record, while the outer envelope built by makeGzipLog uses 0
     * for both ids.
     */
    private final int LOG_ID = 401;
    private final int LOG_DETAIL_ID = 1;

    /**
     * Returns the UTF-8 bytes of logBody compressed as a single gzip stream, or null if any
     * exception is thrown while writing.
     */
    private byte[] encodeToGZip(String logBody) {
        ByteArrayOutputStream baos = null;
        GZIPOutputStream gos = null;
        try {
            baos = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos);
            gos.write(logBody.getBytes(StandardCharsets.UTF_8));
            // finish must run before toByteArray so the gzip trailer is written into baos; without
            // it the returned bytes would be an incomplete gzip stream.
            gos.finish();
            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the return value has already been taken, so a failure while closing can't
            // change the result; closing a ByteArrayOutputStream has no effect on its contents.
            try {
                if (gos != null) {
                    gos.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception ignore) {}
        }

        return null;
    }

    /**
     * Returns null for an empty array, so sendLog skips the upload rather than sending an envelope
     * with no records.
     */
    private byte[] makeGzipLog(Context context, JSONArray logDataArray) {
        if (logDataArray.length() > 0) {
            JSONObject logData = new JSONObject();
            try {
                // The milliseconds are separated by a colon here, unlike the dot used for I_Now in
                // each record.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US);
                Date requestTime = Calendar.getInstance().getTime();
                String currentTime = sdf.format(requestTime);
                logData.put("I_RequestTime", currentTime)
                        .put("I_LogId", 0)
                        .put("I_LogDetailId", 0)
                        .put("I_PCSeq", 0)
                        .put("I_PID", SettingDataManager.getInstance().getPlayerId(context))
                        .put("I_GameCode", "netmarbles")
                        .put("I_ConnectIP", "0")
                        .put("I_LogDes", logDataArray);

                // I_RequestTime is local wall-clock text; I_NMRequestTime is the same instant as
                // epoch milliseconds.
                logData.put("I_NMRequestTime", requestTime.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The compressed payload is form-style text, "body=" followed by the envelope's JSON
            // string, not bare JSON.
            String logBody = "body=" + logData;
            DLog.d("logBody : " + logBody);
            return encodeToGZip(logBody);
        } else {
            DLog.e("logDataArray length is 0");
        }

        return null;
    }

    /**
     * Builds one record for one event, stamped with its own current time and a fresh random log
     * key; callers get the object even if a put fails.
     */
    private JSONObject makeSingleLogData(Context context,
                                         String eventType,
                                         LogDefaultData logDefaultData,
                                         String advertisingId,
                                         String gameCode,
                                         String pushId,
                                         String abTest) {
        JSONObject logData = new JSONObject();

        try {
            long currentMillis = System.currentTimeMillis();
            String currentTime = Utils.convertTime(currentMillis, "yyyy-MM-dd HH:mm:ss.SSS", Locale.US, false);
            // An empty gameCode argument falls back to the stored default game code.
            JSONObject logDesObject = new JSONObject()
                    .put("GameCode", gameCode.isEmpty() ? logDefaultData.gameCode : gameCode)
                    .put("serviceGroupCode", "Push")
                    .put("serviceCode", "PushKit")
                    .put("eventType", eventType)
                    .put("instanceId", pushId);

            // The value key is added only when abTest parses as an int: "12" gives value 12, while
            // "B" is ignored and leaves the key out.
            if (abTest != null && !abTest.isEmpty()) {
                try {
                    logDesObject.put("value", Integer.parseInt(abTest));
                } catch (NumberFormatException ignore) {}
            }

            // I_NMTimestamp and I_NMEventTime carry the same currentMillis, and I_Now is its text
            // form; I_UDID and I_NMDeviceKey both carry the Android id.
            logData.put("I_GameCode", "netmarbles")
                    .put("I_NMCPU", "")
                    .put("I_NMRAM", logDefaultData.ram)
                    .put("I_NMVGA", "")
                    .put("I_NMResolution", "")
                    .put("I_CountryCD", logDefaultData.countryCode)
                    .put("I_ConnectIP", logDefaultData.connectIp)
                    .put("I_NMMobileIP", logDefaultData.nmMobileIp)
                    .put("I_City", logDefaultData.city)
                    .put("I_ChannelType", logDefaultData.channelType)
                    .put("I_NMChannelCode", logDefaultData.nmChannelCode)
                    .put("I_NMChannelUserID", logDefaultData.nmChannelUserId)
                    .put("I_GameVersion", Utils.getAppVersion(context))
                    .put("I_SDKVersion", logDefaultData.sdkVersion)
                    .put("I_OS", "1")
                    .put("I_NMModel", Build.MODEL)
                    .put("I_NMManufacturer", Build.MANUFACTURER)
                    .put("I_DeviceModel", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("I_DeviceOSVersion", Build.VERSION.RELEASE)
                    .put("I_LanguageCD", Locale.getDefault().toString())
                    .put("I_TimeZone", Utils.getTimeZoneStr())
                    .put("I_UDID", Utils.getAndroidId(context))
                    .put("I_NMDeviceKey", Utils.getAndroidId(context))
                    .put("I_PlatformADID", advertisingId)
                    .put("I_PID", logDefaultData.playerId)
                    .put("I_TID", logDefaultData.trackingId)
                    .put("I_NMSessionID", logDefaultData.nmSessionId)
                    .put("I_NMMarket", logDefaultData.nmMarket)
                    .put("I_Region", logDefaultData.region)
                    .put("I_JoinedCountryCode", logDefaultData.joinedCountryCode)
                    .put("I_World", logDefaultData.worldId)
                    .put("I_PCSeq", "0")
                    .put("I_Now", currentTime)
                    .put("I_NMTimestamp", currentMillis)
                    .put("I_LogKey", Utils.getRandomUUID())
                    .put("I_NMEventTime", currentMillis)
                    .put("I_LogId", LOG_ID)
                    .put("I_LogDetailId", LOG_DETAIL_ID)
                    .put("I_LogDes", logDesObject);
        } catch (JSONException e) {
            // On failure the partly filled logData is still returned, so sendLog always adds an
            // element for each event type.
            e.printStackTrace();
        }

        return logData;
    }

    /**
     * Returns right away; the records are built and uploaded later, inside the advertising-id
     * callback.
     */
    public void sendLog(Context context,
                        ArrayList<String> eventTypeArray,
                        String gameCode,
                        String pushId,
                        String abTest) {
        // An empty event list ends the call before any settings are read or the advertising id is
        // requested.
        if (eventTypeArray.isEmpty()) return;

        final LogDefaultData logDefaultData = SettingDataManager.getInstance().getLogDefaultData(context);
        // Without a game code or log URL nothing is built; the skipped events are only written to
        // the debug log.
        if (logDefaultData.gameCode.isEmpty() || logDefaultData.logUrl.isEmpty()) {
            DLog.d("Did not send log because the game code or log url is empty : "
                    + eventTypeArray + " / "
                    + logDefaultData.gameCode + " / "
                    + logDefaultData.logUrl);
            return;
        }

        Utils.getAdvertisingId(context, new Utils.AdvertisingIdListener() {
            @Override
            public void onCompleted(String advertisingId) {
                JSONArray logDataArray = new JSONArray();

                // All records in one call share the same advertising id, pushId and abTest but get
                // their own timestamps and keys, so two event types yield one array of two records
                // sent in a single upload.
                for (String eventType : eventTypeArray) {
                    DLog.d("Send log : " + eventType);
                    JSONObject logData = makeSingleLogData(context,
                            eventType,
                            logDefaultData,
                            advertisingId,
                            gameCode,
                            pushId,
                            abTest);
                    logDataArray.put(logData);
                }

                byte[] logZipData = makeGzipLog(context, logDataArray);

                // Null here means either an empty array or a compression failure.
                if (logZipData != null) {
                    NetworkManager.getInstance().gzipLogUpload(logDefaultData.logUrl,
                            logZipData,
                            new NetworkManager.GzipLogUploadListener() {
                                @Override
                                public void onCompleted(boolean isSuccess) {
                                    // The upload result is only logged; a failed upload is neither
                                    // retried nor reported to the caller.
                                    DLog.d("Sending log to server is success? : " + isSuccess);
                                }
                            });
                } else {
                    DLog.w("Making gzip log is fail");
                }
            }
        });
    }
}
