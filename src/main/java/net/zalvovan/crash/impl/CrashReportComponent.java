/*
 * Holds the crash reporter's settings, device facts and persistent state, backed by Android shared
 * preferences. The constructor checks its arguments, assigns a session id and runs a one-time
 * emulator probe. initialize() must then be called: it opens the preference files, reads and
 * resets the last-session crash flag, reads carrier codes and creates the report directories, and
 * the component becomes enabled only if every directory exists. Endpoints and switches come from
 * the extraInfo map through getConfigValue, and most URLs are cached in static fields shared by
 * all instances in the process. Accessors backed by crashPrefs or authPrefs return defaults or do
 * nothing until initialize() has opened those files.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

class CrashReportComponent extends CrashComponent {
    private static enum HashAlgorithm {
        MD5,
        SHA256
    }


    /**
     * Static and set by initialize(), so getNetworkType reports "unknown" until some instance has
     * been initialized.
     */
    private static ConnectivityManager connectivityManager;
    /**
     * Opened once per process by the first initialize(); every instance then reads and writes the
     * same file.
     */
    private static SharedPreferences crashPrefs;
    private static SharedPreferences authPrefs;
    private static SharedPreferences gmcPrefs;


    /**
     * Default carrier codes, kept when the device has no telephony feature or no network operator;
     * getMccMnc joins them as "000/00".
     */
    private static String mcc = "000";
    private static String mnc = "00";


    /**
     * Read from preferences only when initialize() opens crashPrefs for the first time in the
     * process, so later instances keep false.
     */
    private boolean didCrashOnLastSession = false;
    private String userName = "";
    private String deviceId = "";
    private String deviceKey = "";
    private String playerId = "";
    private String appKey = "";
    /**
     * Makes detectEmulator probe at most once per instance; later calls return the stored emulator
     * flag.
     */
    private AtomicBoolean sensorCheckStarted = new AtomicBoolean(false);
    private boolean emulator = false;


    private String appVersion = "";
    /**
     * Unlike the other URL caches this one is per instance, so each instance reads round_url from
     * its own extraInfo.
     */
    private String roundUrl = "";
    private String buildCode = "";
    private String marketName = "";


    /**
     * Static caches filled lazily from the first instance that asks; an empty config value is
     * re-read on each call because emptiness means not yet cached.
     */
    private static String latencyUrl = "";
    private static String appLoadUrl = "";
    private static String crashUrl = "";
    private static String minimalReportUrl = "";
    private static String anrUrl = "";
    private static String pingUrl = "";
    private static String httpStatUrl = "";
    private static String exceptionUrl = "";
    private static String customUrl = "";
    private static String metaInfoUrl = "";
    private static String agreementUrl = "";
    private static String sendInfoUrl = "";
    private static String agreementHost = "";
    private static String crashHost = "";


    private Map<String, String> extraInfo = new HashMap<>();

    private CrashReportConfig config = new CrashReportConfig();


    /**
     * Order matters: "/nmscrash" comes first because createReportDirectories uses mkdir, which
     * creates only one level and needs the parent to exist.
     */
    private static final List<String> reportPaths = new ArrayList<>();


    /**
     * Static switches for report types; only the four seeded types start present, and every other
     * type reads as disabled until setCrashTypeEnabled stores it.
     */
    private static final Map<ReportType, Boolean> crashTypeEnabled =
            new ConcurrentHashMap<>(5);


    static {

        reportPaths.add("/nmscrash");
        reportPaths.add("/nmscrash/dump_current");
        reportPaths.add("/nmscrash/dump_last");
        reportPaths.add("/nmscrash/dump_context");
        reportPaths.add("/nmscrash/dump_cached");
        reportPaths.add("/nmscrash/bc_current");
        reportPaths.add("/nmscrash/bc_last");
        reportPaths.add("/nmscrash/load");
        reportPaths.add("/nmscrash/network");
        reportPaths.add("/nmscrash/ndk_crashes");
        reportPaths.add("/nmscrash/lib");
        reportPaths.add("/nmscrash/console_current");
        reportPaths.add("/nmscrash/console_last");
        reportPaths.add("/nmscrash/round");

        crashTypeEnabled.put(ReportType.EXCEPTION, false);
        crashTypeEnabled.put(ReportType.CUSTOM, false);
        crashTypeEnabled.put(ReportType.NETWORK, false);
        crashTypeEnabled.put(ReportType.ANR, false);
    }


    /**
     * Runs sensor callbacks on its own looper thread and counts each event down on the shared
     * latch so detectEmulator can wait for a fixed number of readings.
     */
    private static class SensorChecker extends HandlerThread
            implements SensorEventListener {
        /**
         * init values hold the absolute first reading; while all three are zero a later event is
         * treated as the first one.
         */
        private float initX, initY, initZ = 0f;
        private float lastX, lastY, lastZ = 0f;
        /**
         * Sums of absolute changes between successive readings; lastX/Y/Z start at zero, so the
         * first event adds its own absolute values.
         */
        private float sumDeltaX, sumDeltaY, sumDeltaZ = 0f;
        private CountDownLatch latch;


        public SensorChecker(String name, CountDownLatch latch) {
            super(name);
            this.latch = latch;
        }


        /*
            True when the summed changes equal the first reading.
         */
        boolean isSensorActive() {
            // No usable first reading (all zero, or no event arrived before the timeout) reports
            // inactive.
            if ((initX + initY + initZ) == 0f) {
                return false;
            }

            // Example: readings (0, 0, 9.8) then nine copies of it give sums (0, 0, 9.8), equal to
            // init, so true; any real movement adds to the sums and gives false. A negative first
            // reading such as (0, 0, -9.8) behaves the same because both sides use absolute
            // values.
            if ((sumDeltaX + sumDeltaY + sumDeltaZ) - (initX + initY + initZ) == 0f) {
                return true;
            }

            return false;
        }


        @Override
        public void onSensorChanged(SensorEvent event) {
            if ((initX == 0f) && (initY == 0f) && (initZ == 0f)) {
                initX = Math.abs(event.values[0]);
                initY = Math.abs(event.values[1]);
                initZ = Math.abs(event.values[2]);
            }

            sumDeltaX += Math.abs(event.values[0] - lastX);
            sumDeltaY += Math.abs(event.values[1] - lastY);
            sumDeltaZ += Math.abs(event.values[2] - lastZ);

            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
            // Counted down on every event, so the waiting thread resumes after the tenth reading
            // rather than after the full timeout.
            latch.countDown();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }


    /**
     * The constructor calls detectEmulator, which can block for up to one second while waiting for
     * sensor events. buildCode and marketName are not checked and may be null. Each instance
     * gets a fresh session id.
     */
    public CrashReportComponent(
            Context context, String appKey, HashMap<String, String> extraInfo,
            CrashReportConfig config, String userName, String appVersion,
            String buildCode, String marketName) throws Exception {

        // buildCode and marketName are left out of this check, so only the other six arguments are
        // required.
        if ((context == null) || (appKey == null) || (extraInfo == null)
                || (config == null) || (userName == null)
                || (appVersion == null)) {
            throw new Exception("Invalid construct arguments.");
        }


        this.context = context;
        this.appKey = appKey;
        this.extraInfo = extraInfo;
        this.config = config;
        this.userName = userName;
        this.appVersion = appVersion;
        this.buildCode = buildCode;
        this.marketName = marketName;
        this.sessionId = generateSessionId();
        // Runs last so the probe can use the context stored above.
        this.emulator = detectEmulator();
    }



    /**
     * Same lazy pattern as the other URL getters: return the static cache if set, otherwise read
     * the config key, store it and return it (possibly empty).
     */
    private String getExceptionUrl() {
        if (!TextUtils.isEmpty(exceptionUrl)) {
            return exceptionUrl;
        }

        exceptionUrl = getConfigValue("exception_url", "");
        return exceptionUrl;
    }

    private String getHttpStatUrl() {
        if (!TextUtils.isEmpty(httpStatUrl)) {
            return httpStatUrl;
        }

        httpStatUrl = getConfigValue("httpstat_url", "");
        return httpStatUrl;
    }

    private String getLatencyUrl() {
        if (!TextUtils.isEmpty(latencyUrl)) {
            return latencyUrl;
        }

        latencyUrl = getConfigValue("latency_url", "");
        return latencyUrl;
    }

    private String getMetaInfoUrl() {
        if (!TextUtils.isEmpty(metaInfoUrl)) {
            return metaInfoUrl;
        }

        metaInfoUrl = getConfigValue("metainfo_url", "");
        return metaInfoUrl;
    }

    private String getPingUrl() {
        if (!TextUtils.isEmpty(pingUrl)) {
            return pingUrl;
        }

        pingUrl = getConfigValue("ping_url", "");
        return pingUrl;
    }

    private String getRoundUrl() {
        if (!TextUtils.isEmpty(roundUrl)) {
            return roundUrl;
        }

        roundUrl = getConfigValue("round_url", "");
        return roundUrl;
    }

    /**
     * Returns the checksum stored under sessionId + "realchecksum" only if URL-encoding leaves it
     * unchanged, i.e. it holds no characters that need escaping; "ab12" is returned as is, "a b"
     * yields "".
     */
    static String getChecksum(Context context, String sessionId) {
        if (gmcPrefs == null) {
            initGmcPrefs(context);
        }

        String checksum = gmcPrefs.getString(sessionId + "realchecksum", "");

        try {
            String encodedChecksum = URLEncoder.encode(checksum,
                    Charset.forName("UTF-8").name());

            if (!encodedChecksum.equals(checksum)) {
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            return "";
        }

        return checksum;
    }

    /**
     * Opens the GMC preference file once per process and, on that first open, removes the stored
     * country code, city code and public IP entries.
     */
    private static void initGmcPrefs(Context context) {
        if (gmcPrefs == null) {
            gmcPrefs =
                    context.getSharedPreferences("ZalvovanS.CrashReport.GMC2",
                            Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = gmcPrefs.edit();
            editor.remove("ZalvovanS.CountryCode")
                    .remove("ZalvovanS.CityCode")
                    .remove("ZalvovanS.PublicIP").commit();
        }
    }

    /**
     * Writes under key + "realchecksum", the same suffix getChecksum reads, and commits
     * synchronously.
     */
    static void putChecksum(Context context, String key, String checksum) {
        if (gmcPrefs == null) {
            initGmcPrefs(context);
        }

        SharedPreferences.Editor editor = gmcPrefs.edit();
        editor.putString(key + "realchecksum", checksum).commit();
    }

    /**
     * Reads the JSON text saved by saveRealValue under key + "real" and flattens its top-level
     * entries to strings via optString; an absent value gives an empty map, and malformed JSON is
     * logged and also gives an empty map.
     */
    static HashMap<String, String> loadJsonMap(Context context, String key) {
        if (gmcPrefs == null) {
            initGmcPrefs(context);
        }

        final HashMap<String, String> map = new HashMap<>();
        String value = gmcPrefs.getString(key + "real", "");
        if (TextUtils.isEmpty(value)) {
            return map;
        }
        JSONObject jObject;
        try {
            jObject = new JSONObject(value);

            Iterator<?> keys = jObject.keys();
            String jsonKey;
            String val;
            while (keys.hasNext()) {
                jsonKey = (String)keys.next();
                val = jObject.optString(jsonKey);
                map.put(jsonKey, val);
            }
        } catch (JSONException e) {
            CrashLogger.logError("Error to parse. Error message : "
                            + e.getMessage());
            return new HashMap<>();
        }

        return map;
    }

    /**
     * Stores under key + "real", the key loadJsonMap reads back.
     */
    static void saveRealValue(Context context, String key, String realValue) {
        if (gmcPrefs == null) {
            initGmcPrefs(context);
        }

        SharedPreferences.Editor editor = gmcPrefs.edit();
        editor.putString(key + "real", realValue).commit();
    }


    /**
     * Creates each path under the app's files directory in list order; stops and returns false on
     * the first directory that neither exists nor can be made, which initialize() turns into a
     * disabled component.
     */
    private boolean createReportDirectories() {
        File directory;

        for (final String path : reportPaths) {
            directory = new File(context.getFilesDir(), path);
            if (directory.exists() == false) {
                if (directory.mkdir() == false) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * A random UUID with dashes removed and upper-cased, giving 32 hex characters.
     */
    private String generateSessionId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(
                Locale.ENGLISH);
    }

    private String getAnrUrl() {
        if (!TextUtils.isEmpty(anrUrl)) {
            return anrUrl;
        }

        anrUrl = getConfigValue("anr_url", "");
        return anrUrl;
    }

    private String getAppLoadUrl() {
        if (!TextUtils.isEmpty(appLoadUrl)) {
            return appLoadUrl;
        }

        appLoadUrl = getConfigValue("appload_url", "");
        return appLoadUrl;
    }

    /**
     * Treats a missing or empty "geolocation" entry as "".
     */
    private String getGeolocation() {
        String geolocation = extraInfo.get("geolocation");

        if (TextUtils.isEmpty(geolocation)) {
            return "";
        }

        return geolocation;
    }

    private String getMinimalReportUrl() {
        if (!TextUtils.isEmpty(minimalReportUrl)) {
            return minimalReportUrl;
        }

        minimalReportUrl = getConfigValue("minimal_report_url", "");
        return minimalReportUrl;
    }

    private String getCrashUrl() {
        if (!TextUtils.isEmpty(crashUrl)) {
            return crashUrl;
        }

        crashUrl = getConfigValue("crash_url", "");
        return crashUrl;
    }

    private String getCustomUrl() {
        if (!TextUtils.isEmpty(customUrl)) {
            return customUrl;
        }

        customUrl = getConfigValue("custom_url", "");
        return customUrl;
    }

    /**
     * Caches the Android ID only when it is non-empty; otherwise returns "anonymous" without
     * caching, so the next call asks the system again.
     */
    String getDeviceId() {
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        String androidID = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidID)) {
            return "anonymous";
        }

        deviceId = androidID;
        return androidID;
    }

    String getAppKey() {
        if (TextUtils.isEmpty(appKey)) {
            return "unknown";
        }

        return this.appKey;
    }

    /**
     * Falls back to the default locale's country when no geolocation is supplied in extraInfo.
     */
    String getCountryCode() {
        final String geolocation = getGeolocation();

        if (TextUtils.isEmpty(geolocation)) {
            return Locale.getDefault().getCountry();
        }

        return geolocation;
    }

    boolean isEmulator() {
        return emulator;
    }

    boolean isLogcatLogging() {
        final String logcatLogging = getConfigValue("logcat_logging", "n");

        if (logcatLogging.equals("y")) {
            return true;
        }

        return false;
    }

    /**
     * Missing key gives "0" and so 0; non-numeric text gives 100; numbers are clamped to 0..1000,
     * so "2500" gives 1000 and "-5" gives 0.
     */
    int getLogcatLineLimit() {
        final String strLogcatLine = getConfigValue("logcat_line", "0");
        final int max = 1000;
        final int min = 0;

        int logcatLine;

        try {
            logcatLine = Integer.parseInt(strLogcatLine);
        } catch (NumberFormatException e) {
            return 100;
        }

        if (logcatLine > max) {
            return max;
        } else if (logcatLine < min) {
            return min;
        }

        return logcatLine;
    }

    String getMarketName() {
        return marketName;
    }

    /**
     * Maps the active network to a short label; a mobile subtype not listed in the switch falls
     * out of it and ends as "unknown" unless the type is VPN.
     */
    String getNetworkType() {
        if (connectivityManager == null) {
            return "unknown";
        }

        // No active network means the device is offline, reported separately from an unknown type.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return "disconnected";
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return "unknown";
        }

        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            int mobileType = networkInfo.getSubtype();
            switch (mobileType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "lte";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
            }
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            return "wifi";
        } else if (ConnectivityManager.TYPE_ETHERNET == networkType) {
            return "ethernet";
        } else if (ConnectivityManager.TYPE_WIMAX == networkType) {
            return "wimax";
        }

        // VPN
        if (ConnectivityManager.TYPE_VPN == networkType) {
            return "vpn";
        }
        return "unknown";
    }

    String getPreviousNetworkInfo() {
        if (crashPrefs != null) {
            return crashPrefs.getString("CrashReport.PreviousNetworkInfo",
                    "");
        }

        return "";
    }

    String getPackageName() {
        if (this.context == null) {
            return "Unknown";
        }

        return this.context.getApplicationContext().getPackageName();
    }

    String getClientIp() {
        String strClientIp = extraInfo.get("clientIp");

        if (TextUtils.isEmpty(strClientIp)) {
            return "";
        }

        return strClientIp;
    }

    boolean isRoundLogging() {
        final String roundLogging = getConfigValue("round_logging", "n");

        if (roundLogging.equals("y")) {
            return true;
        }

        return false;
    }

    /**
     * Stored per user name, so changing getUserName's result reads a different flag.
     */
    boolean isSendButtonChecked() {
        final String userName = getUserName();

        if (crashPrefs != null) {
            return crashPrefs.getBoolean("SendButtonFlag." + userName, false);
        }

        return false;
    }

    /**
     * The built-in fallback is returned but not cached, so a later non-empty send_info_url is
     * still picked up.
     */
    String getSendInfoUrl() {
        if (!TextUtils.isEmpty(sendInfoUrl)) {
            return sendInfoUrl;
        }

        final String targetSendInfoUrl = getConfigValue("send_info_url", "");
        if (TextUtils.isEmpty(targetSendInfoUrl)) {
            return "https://help.vendor.example/terms/crash_report";
        }

        sendInfoUrl = targetSendInfoUrl;
        return sendInfoUrl;
    }

    String getSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            sessionId = generateSessionId();
        }

        return sessionId;
    }

    String getUnityVersion() {
        return config.getUnityVersion();
    }

    String getUnrealVersion() {
        return config.getUnrealVersion();
    }

    /**
     * Only the exact value "1" enables it; missing or any other value disables it.
     */
    boolean isAgreementApi() {
        final String agreement_api = getConfigValue("agreement_api", "");
        if (TextUtils.isEmpty(agreement_api)) {
            return false;
        }

        if (agreement_api.equals("1")) {
            return true;
        }

        return false;
    }

    /**
     * Default-on switch: only the exact value "0" turns it off.
     */
    boolean isAgreementPopup() {
        final String agreement_popup = getConfigValue("agreement_popup", "");
        if (TextUtils.isEmpty(agreement_popup)) {
            return true;
        }

        if (agreement_popup.equals("0")) {
            return false;
        }

        return true;
    }

    boolean isMinimalInfoSend() {
        final String minimalInfoSendUse = getConfigValue("minimal_info_send_use", "");
        if (TextUtils.isEmpty(minimalInfoSendUse)) {
            return true;
        }

        if (minimalInfoSendUse.equals("0")) {
            return false;
        }

        return true;
    }

    /**
     * An empty string in extraInfo is treated like a missing key and yields the default.
     */
    String getConfigValue(String key, String defaultValue) {
        String value;

        if (extraInfo == null) {
            return defaultValue;
        }

        value = extraInfo.get(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }

        return value;
    }

    /**
     * The set returned by getStringSet must not be modified, so it is copied before adding the
     * digest and writing it back.
     */
    void addIgnoredCrash(String crashDigest) {
        if (crashPrefs != null) {
            Set<String> ignoreList = new HashSet<>(
                    crashPrefs.getStringSet("CrashReport.IgnoreCrashSet",
                            new HashSet<String>()));

            ignoreList.add(crashDigest);
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", ignoreList)
                    .commit();
        }
    }

    void setCrashTypeEnabled(final ReportType type, final boolean enable) {
        crashTypeEnabled.put(type, enable);
    }

    void setAlwaysAgreement(boolean isAlways) {
        final String userName = getUserName();

        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("AlwaysAgreement." + userName, isAlways);
            editor.commit();
        }
    }

    /**
     * Absent types read as false rather than null, which would fail when unboxed.
     */
    boolean isCrashTypeEnabled(final ReportType type) {
        if (crashTypeEnabled.containsKey(type)) {
            return crashTypeEnabled.get(type);
        }

        return false;
    }

    @Override
    public void disable() {
        this.enabled.set(false);
    }

    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;

        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.AppVersion", appVersion).commit();
        }
    }

    boolean isNdkSupported() {
        return config.getNdkSupport();
    }

    /**
     * Throws if already enabled; any failure inside disables the component and is rethrown with
     * the original message appended.
     */
    @Override
    public void initialize() throws Exception {
        try {
            if (this.isEnabled()) {
                throw new Exception("Already enabled component.");
            }

            // Preference files are static, so only the first initialize() in a process opens them;
            // the block below, including the crash-flag read and reset, runs once per process.
            if (authPrefs == null) {
                authPrefs =
                        context.getApplicationContext().getSharedPreferences(
                                "ZalvovanS.Auth", Context.MODE_PRIVATE);
            }

            if (crashPrefs == null) {
                crashPrefs =
                        context.getApplicationContext().getSharedPreferences(
                                "ZalvovanS.CrashReport",
                                Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = crashPrefs.edit();
                editor.remove("CrashReport.LastCrashPopup")
                        .remove("CrashReport.Logging")
                        .remove("CrashReport.Immediately")
                        .remove("CrashReport.NDKSupport")
                        .remove("CrashReport.UnityVersion")
                        .remove("CrashReport.UnityScriptingBackend");

                if (!TextUtils.isEmpty(userName)) {
                    editor.putString("CrashReport.UserName", userName);
                }

                if (!TextUtils.isEmpty(appVersion)) {
                    editor.putString("CrashReport.AppVersion", appVersion);
                }

                editor.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                editor.putString("CrashReport.CrashReportSDKVersion", "v1.7.0");

                // Reads the flag left by the previous run before clearing it, so
                // didCrashOnLastSession() reports the last run while the stored value starts
                // fresh.
                didCrashOnLastSession =
                        crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession",
                                false);

                editor.putBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.commit();
            }

            PackageManager packageManager = context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager)context.
                    getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager)context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean hasMobile = packageManager.
                    hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            String networkOperator = telephonyManager.getNetworkOperator();

            // The operator string is MCC followed by MNC; e.g. "310260" gives mcc "310" and mnc
            // "260".
            if (!TextUtils.isEmpty(networkOperator) && hasMobile) {
                mcc = networkOperator.substring(0, 3);
                mnc = networkOperator.substring(3);
            }

            // Enabled only when every report directory exists or was created.
            enabled.set(createReportDirectories());

            CrashLogger.logInfo(CrashReportComponent.class.getSimpleName()
                    + " :::: Initializing Successfully Completed :::: ");

        } catch (Exception e) {
            this.disable();
            throw new Exception("Exception occurred during CoreComponent " +
                    "initializing. Exception Message : " + e.getMessage());
        }
    }

    boolean isAlwaysAgreement() {
        final String userName = getUserName();

        if (crashPrefs != null) {
            return crashPrefs.getBoolean("AlwaysAgreement." + userName,
                    false);
        }

        return false;
    }

    void setPreviousNetworkInfo(String networkInfo) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.PreviousNetworkInfo", networkInfo)
                    .commit();
        }
    }

    void setUserName(String userName) {
        this.userName = userName;

        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.UserName", userName).commit();
        }
    }

    /**
     * Host of the agreement URL, cached statically; an unparsable URL returns "" without caching.
     */
    String getAgreementHost() {
        if (!TextUtils.isEmpty(agreementHost)) {
            return agreementHost;
        }

        String strUrl = getAgreementUrl();

        URL url;

        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            return "";
        }

        agreementHost = url.getHost();
        return agreementHost;
    }

    /**
     * As with the send-info URL, the fallback is returned without being cached.
     */
    String getAgreementUrl() {
        if (!TextUtils.isEmpty(agreementUrl)) {
            return agreementUrl;
        }

        String targetAgreementUrl = getConfigValue("agreement_url", "");

        if (TextUtils.isEmpty(targetAgreementUrl)) {
            return "https://agreement-rest.vendor.example";
        }

        agreementUrl = targetAgreementUrl;
        return agreementUrl;
    }

    boolean isAgreementMoreInfo() {
        final String agreementMoreInfo = getConfigValue("agreement_more_info", "");
        if (TextUtils.isEmpty(agreementMoreInfo)) {
            return true;
        }

        if (agreementMoreInfo.equals("0")) {
            return false;
        }

        return true;
    }

    String getPrefString(String key) {
        if (crashPrefs != null) {

            return crashPrefs.getString(key, "");
        }

        return "";
    }

    /**
     * Maps each report type to its lazily cached endpoint; types with no case here get "".
     */
    String getUrlForType(final ReportType type) {
        switch(type) {
            case LOAD:
                return getAppLoadUrl();
            case NETWORK:
                return getLatencyUrl();
            case PING:
                return getPingUrl();
            case HTTPSTAT:
                return getHttpStatUrl();
            case CRASH:
                return getCrashUrl();
            case CRASH_MINIMAL:
                return getMinimalReportUrl();
            case ANR:
                return getAnrUrl();
            case EXCEPTION:
                return getExceptionUrl();
            case CUSTOM:
                return getCustomUrl();
            case METAINFO:
                return getMetaInfoUrl();
            case ROUND:
                return getRoundUrl();
            default:
                return "";
        }
    }

    void putPrefString(String key, String value) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString(key, value).commit();
        }
    }

    void setDidCrashOnLastSession(boolean didCrash) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("CrashReport.DidCrashOnLastSession", didCrash).commit();
        }
    }

    /**
     * Resolution order is the field, then the stored user name, then the device id; only the first
     * two are cached in the field.
     */
    String getUserName() {
        if (!TextUtils.isEmpty(userName)) {
            return userName;
        }

        if (crashPrefs != null) {
            String targetUserName = crashPrefs.getString("CrashReport.UserName", "");
            if (!TextUtils.isEmpty(targetUserName)) {
                userName = targetUserName;
                return userName;
            }
        }

        return getDeviceId();
    }

    void setSendButtonFlag(boolean isChecked) {
        final String userName = getUserName();

        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("SendButtonFlag." + userName, isChecked);
            editor.commit();
        }
    }

    /**
     * Reads the set without copying because it is only queried here.
     */
    boolean isIgnoredCrash(String crashDigest) {
        if (crashPrefs != null) {
            Set<String> ignoreList = crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>());

            return ignoreList.contains(crashDigest);
        }

        return false;
    }

    /**
     * Re-reads the auth preferences on each call; an empty stored value leaves the last known key
     * in place.
     */
    String getDeviceKey() {
        if (authPrefs != null) {
            String deviceKey = authPrefs.getString("ZalvovanS.DeviceKey", "");
            if (!TextUtils.isEmpty(deviceKey)) {
                this.deviceKey = deviceKey;
            }
        }

        return this.deviceKey;
    }

    String getApiVersion() {
        return getConfigValue("API", "-1");
    }

    void removePref(String key) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.remove(key).commit();
        }
    }

    String getPlayerId() {
        if (authPrefs != null) {
            String playerId = authPrefs.getString("ZalvovanS.PlayerID", "");
            if (!TextUtils.isEmpty(playerId)) {
                this.playerId = playerId;
            }
        }

        return this.playerId;
    }

    /**
     * Copies the stored set before removing, for the same reason as addIgnoredCrash.
     */
    void removeIgnoredCrash(String crashDigest) {
        if (crashPrefs != null) {
            Set<String> ignoreList = new HashSet<>(
                    crashPrefs.getStringSet("CrashReport.IgnoreCrashSet",
                            new HashSet<String>()));

            ignoreList.remove(crashDigest);
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", ignoreList)
                    .commit();
        }
    }

    /**
     * Combines three probes: an x86 ABI, a radio check (no radio version but a network operator
     * present) and an accelerometer whose readings do not change. The device counts as an emulator
     * when it is x86 and either the sensor or radio check holds.
     */
    boolean detectEmulator() {
        String radioVersion;
        boolean isHardCheck;
        boolean isRadioCheck;
        boolean isSensorCheck;
        final long sensorCheckTimeout = 1;
        final long maxSensorEvent = 10;

        SensorChecker sensorChecker;


        if (sensorCheckStarted.compareAndSet(false, true) == false) {
            return emulator;
        }


        isHardCheck = false;
        isRadioCheck = false;

        // Any ABI starting with "x86" counts, so both x86 and x86_64 set the hardware check.
        for (final String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                isHardCheck = true;
                break;
            }
        }

        radioVersion = Build.getRadioVersion();

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();

        if (TextUtils.isEmpty(radioVersion)) {
            if (!TextUtils.isEmpty(networkOperator)) {
                isRadioCheck = true;
            }
        }


        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer the radio check alone is returned and the emulator field is
        // left unchanged.
        if (sensor == null) {
            return isRadioCheck;
        }


        // Waits for at most ten events or one second, whichever comes first.
        CountDownLatch latch = new CountDownLatch((int)maxSensorEvent);
        sensorChecker = new SensorChecker("CrashReportSensorChecker", latch);
        sensorChecker.start();
        // Passing a Handler on the checker's looper delivers callbacks on that thread, so the
        // await below does not block them.
        sensorManager.registerListener(sensorChecker, sensor,
                SensorManager.SENSOR_DELAY_GAME,
                new Handler(sensorChecker.getLooper()));

        try {
            // A timeout or interruption still goes on to evaluate whatever readings arrived; with
            // none, isSensorActive returns false.
            latch.await(sensorCheckTimeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {

        }

        isSensorCheck = sensorChecker.isSensorActive();

        sensorManager.unregisterListener(sensorChecker, sensor);
        // The listener is removed before the thread quits so no event is posted to a stopped
        // looper.
        sensorChecker.quitSafely();

        if (isHardCheck && (isSensorCheck || isRadioCheck)) {
            emulator = true;
        }

        return emulator;
    }

    boolean didCrashOnLastSession() {
        return didCrashOnLastSession;
    }

    /**
     * Falls back from the field to stored preferences to the package versionName; only the first
     * two paths cache the result, and marker strings are returned when package data or versionName
     * is null.
     */
    String getAppVersion() {
        if (!TextUtils.isEmpty(appVersion)) {
            return appVersion;
        }

        if (crashPrefs != null) {
            String targetAppVersion = crashPrefs.getString("CrashReport.AppVersion", "");
            if (!TextUtils.isEmpty(targetAppVersion)) {
                appVersion = targetAppVersion;
                return appVersion;
            }
        }

        PackageInfo packageInfo = DeviceInfo.getPackageInfo(context);
        if (packageInfo != null) {
            String versionName = packageInfo.versionName;
            if (versionName != null) {
                return versionName;
            }

            return "versionNameIsNull";
        }

        return "packageInfoIsNull";
    }

    /**
     * Missing or unparsable values give 100; parsed values are not range-checked, so "-3" returns
     * -3.
     */
    int getBreadcrumbLimit() {
        final String strBreadcrumbLimit = getConfigValue("breadcrumb_limit", "");

        int breadcrumbLimit = 100;

        if (TextUtils.isEmpty(strBreadcrumbLimit)) {
            return breadcrumbLimit;
        }

        try {
            breadcrumbLimit = Integer.parseInt(strBreadcrumbLimit);
        } catch (NumberFormatException e) {

        }

        return breadcrumbLimit;
    }

    String getBuildCode() {
        return buildCode;
    }

    String getMccMnc() {
        String mccMnc = mcc + "/" + mnc;

        if (TextUtils.isEmpty(mccMnc)) {
            return "000/00";
        }

        return mccMnc;
    }

    String getIsoCity() {
        String isoCity = "";

        try {
            String strIsoCity = extraInfo.get("isoCity");

            if (!TextUtils.isEmpty(strIsoCity)) {
                isoCity = strIsoCity;
            }
        } catch(Exception e) {

        }

        return isoCity;
    }

    public net.zalvovan.crash.CrashReportConfig getConfigCopy() {
        return config.clone();
    }

    Context getContext() {
        return this.context;
    }

    CrashReportConfig getConfig() {
        return this.config;
    }

    /**
     * Host of the crash URL, cached statically; an empty or unparsable URL makes new URL throw and
     * returns "" without caching.
     */
    String getCrashHost() {
        if (!TextUtils.isEmpty(crashHost)) {
            return crashHost;
        }

        String strUrl = getCrashUrl();

        URL url;

        try {
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            return "";
        }

        crashHost = url.getHost();
        return crashHost;
    }
}
