package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The process-wide reporter behind CrashReporter and CrashReportUnityPlugin. initialize makes the
 * config request; its reply (the extraInfo map of URLs and switches) is kept for the next start
 * and the components are built with it, in the order their constructors need, and started.
 * <p>
 * The config request goes to the URL stored under {@link #CONFIG_URL_SETTING} in the game's
 * settings file (SharedPreferences "cpp_native_shared"). Without that setting, or when the
 * request fails, the config kept from the last reply is used.
 */
public class CrashReporterImpl {
    static final String SETTINGS_FILE = "cpp_native_shared";
    static final String CONFIG_URL_SETTING = "CrashConfigURL";

    private static final CrashReporterImpl instance = new CrashReporterImpl();
    /**
     * Thread dumps the ANR watchdog takes (it restarts after each dump while rounds remain).
     */
    static final int ANR_THREAD_DUMP_ROUNDS = 3;

    private final AtomicBoolean enabled = new AtomicBoolean(false);
    private volatile String userKey = "";
    private volatile CrashReportComponent settings;
    private volatile BreadcrumbComponent breadcrumbs;
    private volatile CrashLogHandler logHandler;
    private volatile CrashPopupController popupController;
    private volatile ExceptionHandlerComponent exceptionHandler;
    private Thread.UncaughtExceptionHandler appDefaultHandler;
    // The monitoring components of the last initialize, and the native bridge the native side reports to.
    volatile CrashReportNDKSupport ndkSupport;
    volatile AnrComponent anr;
    volatile SystemMonitoringComponent monitoring;
    volatile SslHookComponent sslHook;

    private CrashReporterImpl() {
    }

    public static CrashReporterImpl getInstance() {
        return instance;
    }

    /**
     * True once the components of the last initialize are built and started.
     */
    public boolean isEnabled() {
        return enabled.get();
    }

    public void initialize(final Context context, final String agencyCode, final CrashReportConfig config,
                           final CrashReporter.CrashReportBuildCode buildCode, final String sessionKey) {
        enabled.set(false);
        String configUrl = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
                .getString(CONFIG_URL_SETTING, "");
        if (TextUtils.isEmpty(configUrl)) {
            CrashLogger.logError("No " + CONFIG_URL_SETTING + " setting. The last config is used.");
            start(context, agencyCode, config, buildCode, sessionKey, CrashReportComponent.loadJsonMap(context, agencyCode));
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("gameCode", agencyCode);
        params.put("deviceOs", "android");
        params.put("sdkVersion", "v1.7.0");
        params.put("appVersion", getAppVersion(context));
        params.put("buildCode", buildCode.name());
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");

        CrashReportApi.getWithTimeSync(configUrl, params, headers, new ApiRequestHandler.ResultCallback() {
            @Override
            public void onResult(CrashResult result, String data) {
                HashMap<String, String> extraInfo = parseExtraInfo(data);
                if (extraInfo != null) {
                    CrashReportComponent.saveRealValue(context, agencyCode, new JSONObject(extraInfo).toString());
                } else {
                    CrashLogger.logError("Config request failed : " + result + ". The last config is used.");
                    extraInfo = CrashReportComponent.loadJsonMap(context, agencyCode);
                }
                start(context, agencyCode, config, buildCode, sessionKey, extraInfo);
            }
        });
    }

    /**
     * The reply is {"errorCode":0,"extraInfo":{...}}; values are kept as strings. Null for a
     * failed request or any other reply.
     */
    private static HashMap<String, String> parseExtraInfo(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            JSONObject reply = new JSONObject(data);
            JSONObject info = reply.optJSONObject("extraInfo");
            if (reply.optInt("errorCode", -1) != 0 || info == null) {
                return null;
            }
            HashMap<String, String> extraInfo = new HashMap<>();
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                extraInfo.put(key, info.optString(key));
            }
            return extraInfo;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String getAppVersion(Context context) {
        PackageInfo packageInfo = DeviceInfo.getPackageInfo(context);
        return packageInfo != null && packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    /**
     * A non-empty sessionKey from the game becomes the session id; otherwise the generated one is
     * used.
     */
    private synchronized void start(Context context, String agencyCode, CrashReportConfig config,
                                    CrashReporter.CrashReportBuildCode buildCode, String sessionKey,
                                    HashMap<String, String> extraInfo) {
        try {
            CrashReportComponent settings = new CrashReportComponent(context, agencyCode, extraInfo, config,
                    userKey, getAppVersion(context), buildCode.name(), "");
            if (!TextUtils.isEmpty(sessionKey)) {
                CrashComponent.sessionId = sessionKey;
            }
            CrashComponent.sessionStartTime = DeviceInfo.getElapsedTime();
            settings.initialize();

            CrashReportNDKSupport ndkSupport = new CrashReportNDKSupport(context, settings);
            ndkSupport.initialize();

            BreadcrumbComponent breadcrumbs = new BreadcrumbComponent(context, ndkSupport, settings.getBreadcrumbLimit());
            breadcrumbs.enable();

            CrashLogHandler logHandler = new CrashLogHandler(context, settings, ndkSupport, breadcrumbs);
            logHandler.initialize();

            CrashPopupController popupController = new CrashPopupController(context, settings);
            popupController.register();

            // A new start in the same process replaces the handler of the last one instead of chaining to it.
            if (Thread.getDefaultUncaughtExceptionHandler() == this.exceptionHandler) {
                Thread.setDefaultUncaughtExceptionHandler(appDefaultHandler);
            } else {
                appDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            }
            ExceptionHandlerComponent exceptionHandler = new ExceptionHandlerComponent(context, settings, ndkSupport,
                    breadcrumbs, logHandler, popupController);

            this.settings = settings;
            this.breadcrumbs = breadcrumbs;
            this.logHandler = logHandler;
            this.popupController = popupController;
            this.exceptionHandler = exceptionHandler;

            exceptionHandler.enable();
            startMonitoring(context, settings, ndkSupport, breadcrumbs, logHandler, exceptionHandler);
            enabled.set(exceptionHandler.isEnabled());
        } catch (Exception e) {
            CrashLogger.logError("Exception occurred during CrashReporter initializing. Exception Message : " + e.getMessage());
            enabled.set(false);
        }
    }

    /**
     * ANR watchdog, system events and the network hooks, each with the gates its own code has (its
     * constructor wants the components it uses enabled; the ANR watchdog also wants agreement_api
     * "1"; the socket hook is refused where the platform's socket classes don't allow it). One that
     * can't be built is logged and left out. Those of an earlier initialize are stopped first.
     */
    private void startMonitoring(Context context, CrashReportComponent settings, CrashReportNDKSupport ndkSupport,
                                 BreadcrumbComponent breadcrumbs, CrashLogHandler logHandler,
                                 ExceptionHandlerComponent exceptionHandler) {
        if (anr != null) {
            anr.stopWatchdog();
        }
        if (monitoring != null && monitoring.isEnabled()) {
            monitoring.stopMonitoring();
        }
        this.ndkSupport = ndkSupport;
        try {
            anr = new AnrComponent(context, settings, breadcrumbs, exceptionHandler, ANR_THREAD_DUMP_ROUNDS);
            anr.enableAnr();
        } catch (Exception e) {
            CrashLogger.logError("ANR monitoring not started : " + e.getMessage());
        }
        try {
            monitoring = new SystemMonitoringComponent(context, settings, breadcrumbs, logHandler);
            monitoring.startMonitoring();
        } catch (Exception e) {
            CrashLogger.logError("System monitoring not started : " + e.getMessage());
        }
        if (sslHook == null || !sslHook.isEnabled()) {
            try {
                sslHook = new SslHookComponent(context, settings, logHandler);
                sslHook.enable();
            } catch (Exception e) {
                CrashLogger.logError("Network monitoring not started : " + e.getMessage());
            }
        }
    }

    boolean reportCrash(Throwable throwable, CrashType type) {
        ExceptionHandlerComponent handler = exceptionHandler;
        return handler != null && handler.handleException(throwable, type);
    }

    public void logHandledException(Throwable handledException) {
        if (isEnabled()) {
            reportCrash(handledException, CrashType.JAVA_CHECKED);
        }
    }

    public void leaveBreadcrumb(String message) {
        BreadcrumbComponent breadcrumbs = this.breadcrumbs;
        if (message != null && breadcrumbs != null) {
            breadcrumbs.leaveBreadcrumb(message, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        }
    }

    /**
     * Custom entries are carried as the context of every later report.
     */
    public void addCustomLog(String key, String value) {
        CrashCustomData.getInstance().putEntry(key, value);
    }

    /**
     * Kept for components built later, and set on the running ones.
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey != null ? userKey : "";
        CrashReportComponent settings = this.settings;
        CrashLogHandler logHandler = this.logHandler;
        if (settings != null) {
            settings.setUserName(this.userKey);
        }
        if (logHandler != null) {
            logHandler.setUserId(this.userKey);
            // The round log is the app-load log again with the current user (round_logging "y").
            logHandler.sendRoundLogAsync();
        }
    }

    public void setAgreementFlag(boolean flag) {
        CrashPopupController popupController = this.popupController;
        if (popupController != null) {
            popupController.updateAgreementStatus(flag);
        }
    }
}
