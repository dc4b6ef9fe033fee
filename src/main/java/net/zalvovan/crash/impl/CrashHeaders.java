/*
 * Builds the headers sent with crash reports and logs. HeadersBuilder gathers optional named
 * values and a content format, build freezes a copy of them, and buildHeaders adds the fixed
 * transport headers for a given log type. The builder keeps insertion order, and the last setter
 * called for a name wins. So the three Crash-Type setters replace one another, as do the two
 * Report-Datetime setters.
 */
package net.zalvovan.crash.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP headers that describe an uploaded report or log. Bodies are always gzipped; the content
 * format says whether they hold JSON or FlatBuffers.
 */
class CrashHeaders {

    enum ContentFormat {
        Json("json"),
        FlatbuffersV1("flatbuffers"),
        FlatbuffersV2("flatbuffers-v2"),
        FlatbuffersV3("flatbuffers-v3"),
        FlatbuffersV4("flatbuffers-v4");

        private final String value;

        ContentFormat(String value) {
            this.value = value;
        }
    }

    enum LogType {
        CrashLog("crash"),
        CommonLog("common");

        private final String value;

        LogType(String value) {
            this.value = value;
        }
    }

    private final Map<String, String> values;
    private final ContentFormat contentFormat;

    private CrashHeaders(Map<String, String> values, ContentFormat contentFormat) {
        this.values = values;
        this.contentFormat = contentFormat;
    }

    /**
     * Values that were never set are left out.
     */
    Map<String, String> buildHeaders(LogType logType) {
        // Each call makes a fresh map, so one instance can build headers for both log types
        // without its stored values changing.
        Map<String, String> headers = new LinkedHashMap<>(values);
        // Only Json is labelled as UTF-8 JSON. Every FlatBuffers version is sent as octet-stream
        // and is told apart by Content-Format; for example, FlatbuffersV3 gives "flatbuffers-v3".
        headers.put("Content-Type", contentFormat == ContentFormat.Json
                ? "application/json; charset=utf-8" : "application/octet-stream");
        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Format", contentFormat.value);
        headers.put("Log-Type", logType.value);
        headers.put("Device-Os", "android");
        return headers;
    }

    static class HeadersBuilder {
        private final Map<String, String> values = new LinkedHashMap<>();
        /**
         * Stays Json unless setContentFormat is given a non-null format.
         */
        private ContentFormat contentFormat = ContentFormat.Json;

        private HeadersBuilder put(String name, String value) {
            // A null value is skipped, so any earlier value for that name stays.
            if (value != null) {
                values.put(name, value);
            }
            return this;
        }

        HeadersBuilder setGameCode(String gameCode) {
            return put("Game-Code", gameCode);
        }

        HeadersBuilder setAppVersion(String appVersion) {
            return put("App-Version", appVersion);
        }

        HeadersBuilder setCrashType(CrashType type) {
            // Sends the code that CrashType.getCode returns for the type, written as decimal text.
            return put("Crash-Type", String.valueOf(CrashType.getCode(type)));
        }

        HeadersBuilder setCrashType(int typeCode) {
            return put("Crash-Type", String.valueOf(typeCode));
        }

        HeadersBuilder setCrashTypeText(String typeCode) {
            return put("Crash-Type", typeCode);
        }

        HeadersBuilder setReportDatetimeMillis(long datetime) {
            return put("Report-Datetime", String.valueOf(datetime));
        }

        HeadersBuilder setReportDatetime(String datetime) {
            return put("Report-Datetime", datetime);
        }

        HeadersBuilder setSessionKey(String sessionKey) {
            return put("Session-Key", sessionKey);
        }

        HeadersBuilder setBuildCode(String buildCode) {
            return put("Build-Code", buildCode);
        }

        HeadersBuilder setMarketName(String marketName) {
            return put("Market-Name", marketName);
        }

        HeadersBuilder setContentFormat(ContentFormat format) {
            if (format != null) {
                contentFormat = format;
            }
            return this;
        }

        CrashHeaders build() {
            // The map is copied, so later builder calls do not change an instance that is already
            // built.
            return new CrashHeaders(new LinkedHashMap<>(values), contentFormat);
        }
    }
}
