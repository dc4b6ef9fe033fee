/*
 * Java side of the native FlatBuffers serializers, one per crash-report record kind. Each static
 * serialize method passes its fields, or a packed Object[], to a matching native method. A null
 * result becomes the shared empty array, so callers never receive null and can test the length to
 * detect failure. verifyData checks bytes against the record kind named by a LogType code. The
 * natives need their library loaded before the first call; otherwise the JVM throws
 * UnsatisfiedLinkError.
 */
package net.zalvovan.crash.impl;

class FlatbuffersUtils {
    /**
     * Shared by every method as the null-result value; with length zero it holds no data, so one
     * instance can be handed to any caller.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Sends the enum's explicit code, not its ordinal. Example: HTTPSTAT_LOG_DATA sends 10, as
     * HttpstatChecker relies on. type must not be null.
     */
    static boolean verifyData(LogType type, byte[] data) {
        return verifyFlatbuffersData(type.getCode(), data);
    }

    static byte[] serializePingLogData(float avgPingTime, String networkType, long timestamp) {
        byte[] data = serializePingLogDataNative(avgPingTime, networkType, timestamp);
        // A null from native becomes EMPTY_BYTES; every serializer below follows the same pattern.
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeHttpstatLogData(String hostname, int nameLookupTotalTime, int connectTotalTime,
                                           int preTransferTotalTime, int startTransferTotalTime, int totalTime, String networkType, long timestamp) {
        byte[] data = serializeHttpstatLogDataNative(hostname, nameLookupTotalTime, connectTotalTime,
                preTransferTotalTime, startTransferTotalTime, totalTime, networkType, timestamp);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeBreadcrumb(String json, long timestamp, int type) {
        byte[] data = serializeBreadcrumbNative(json, timestamp, type);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeBinaryFileInfo(String fileName, String fileMd5Hex) {
        byte[] data = serializeBinaryFileInfoNative(fileName, fileMd5Hex);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeMetaInfoLog(String gameCd, String deviceOs, String context,
                            long reportDatetime, String sessionKey, String buildCode, String marketName) {
        // Arguments are positional and must follow the native method's parameter order exactly.
        byte[] data = serializeMetaInfoLogNatvie(gameCd, deviceOs, context, reportDatetime, sessionKey, buildCode, marketName);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeCrashMinimalLog(String os, String gameCd, String version, String sdkVersion,
                                     int type, long crashDatetime, String sessionKey, String buildCode, String marketName) {
        byte[] data = serializeCrashMinimalLogNative(os, gameCd, version, sdkVersion,
                type, crashDatetime, sessionKey, buildCode, marketName);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeApploadLog(String deviceModel, String deviceOs, String deviceOsVer,
                           String sdkVersion, String appVersion, String packageName, String userKey,
                           String deviceId, String gameCd, String geoLocation, String city,
                           long reportDatetime, String memoryWarning, String carrier,
                           String sessionKey, boolean emulator, String networkKind,
                           String vendorUserKey, String vendorDeviceId, String buildCode, String marketName) {

        // Twenty-one values are forwarded in declared order, and JNI maps them by position, so
        // adding or reordering a field means changing the native side too.
        byte[] data = serializeApploadLogNative(
                deviceModel,
                deviceOs,
                deviceOsVer,
                sdkVersion,
                appVersion,
                packageName,
                userKey,
                deviceId,
                gameCd,
                geoLocation,
                city,
                reportDatetime,
                memoryWarning,
                carrier,
                sessionKey,
                emulator,
                networkKind,
                vendorUserKey,
                vendorDeviceId,
                buildCode,
                marketName);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeCrashLog(Object[] parameters) {
        // The Object[] forms leave field layout to the native side; the element order and types
        // form a contract with it that the compiler cannot check.
        byte[] data = serializeCrashLogNative(parameters);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeHttpstatLog(Object[] parameters) {
        byte[] data = serializeHttpstatLogNatvie(parameters);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializeNetworkLog(Object[] parameters) {
        byte[] data = serializeNetworkLogNative(parameters);
        return data != null ? data : EMPTY_BYTES;
    }

    static byte[] serializePingLog(Object[] parameters) {
        byte[] data = serializePingLogNative(parameters);
        return data != null ? data : EMPTY_BYTES;
    }

    /**
     * These declarations must keep their names and parameter types, because JNI resolves each
     * native by class, method name and signature.
     */
    static native byte[] serializeApploadLogNative(String deviceModel, String deviceOs, String deviceOsVer,
                                         String sdkVersion, String appVersion, String packageName, String userKey,
                                         String deviceId, String gameCd, String geoLocation, String city,
                                         long reportDatetime, String memoryWarning, String carrier,
                                         String sessionKey, boolean emulator, String networkKind,
                                         String vendorUserKey, String vendorDeviceId, String buildCode, String marketName);
    static native byte[] serializeBinaryFileInfoNative(String out_file_name, String md5_hash_hex);
    static native boolean verifyFlatbuffersData(int type, byte[] data);

    static native byte[] serializeBreadcrumbNative(String json, long timestamp, int type);
    static native byte[] serializeMetaInfoLogNatvie(String gameCd, String deviceOs, String context,
                                         long reportDatetime, String sessionKey, String buildCode, String marketName);

    static native byte[] serializeCrashMinimalLogNative(String os, String gameCd, String version, String sdkVersion,
                                                  int type, long crashDatetime, String sessionKey, String buildCode, String marketName);

    static native byte[] serializePingLogNative(Object[] parameters);
    static native byte[] serializePingLogDataNative(float avgPingTime, String networkType, long timestamp);

    static native byte[] serializeNetworkBreadcrumbNative(long timestampMs, int breadcrumbType, String protocol, String domain, String path,
                                                    String method, int responseCode, String errorMessage, int latency, long requestVolume, long responseVolume, String networkType,
                                                    long timestamp, String dnsCName, String dnsARecord);
    static native byte[] serializeNetworkLogNative(Object[] parameters);
    static native byte[] serializeNetworkLogDataNative(String protocol, String domain, String path,
                                             String method, int responseCode, String errorMessage, int latency,
                                             long requestVolume, long responseVolume, String networkType, long timestamp, String dnsCName, String dnsARecord);

    static native byte[] serializeHttpstatLogDataNative(String hostname, int nameLookupTotalTime, int connectTotalTime,
                                              int preTransferTotalTime, int startTransferTotalTime, int totalTime, String networkType, long timestamp);
    static native byte[] serializeHttpstatLogNatvie(Object[] parameters);

    static native byte[] serializeCrashLogNative(Object[] parameters);

    /**
     * Codes are explicit instead of ordinals, so reordering the constants leaves the values sent
     * to native unchanged; each code from 1 to 12 is used once.
     */
    enum LogType {
        BREADCRUMB(1),
        BINARY_FILE(2),
        NETWORK_LOG_DATA(3),
        APPLOAD_LOG(4),
        NETWORK_LOG(5),
        CRASH_LOG(6),
        CRASH_MINIMAL_LOG(7),
        PING_LOG_DATA(8),
        PING_LOG(9),
        HTTPSTAT_LOG_DATA(10),
        HTTPSTAT_LOG(11),
        METAINFO_LOG(12);

        private int code;

        LogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
