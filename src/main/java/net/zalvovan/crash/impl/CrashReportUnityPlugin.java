/*
 * Static entry points a Unity game calls to feed crash data into CrashReporter. The
 * _logCrashException overloads report uncaught Unity exceptions as UNITY_UNCHECKED, and the
 * _logHandledException overloads report caught ones as UNITY_CHECKED. Each builds a ThrowableUnity
 * from a single stack string or from parallel arrays of frame parts, and hands it to
 * CrashReporterImpl only while that reporter is enabled. Every reporting entry point swallows its
 * own errors, so a reporting fault does not reach the game code. The remaining methods forward
 * initialization, breadcrumbs, custom logs, consent and the user key.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

public class CrashReportUnityPlugin {

    /**
     * A null in any of the three strings drops the report with a log line; the log text runs the
     * three values together with no separators.
     */
    public static void _logCrashException(String exceptionName, String message, String stack) {
        try {
            CrashLogger.logInfo("CrashReportUnityPlugin._logCrashException(String, String, String) called: " + exceptionName + message + stack);
            if (exceptionName != null && message != null && stack != null) {
                if (CrashReporterImpl.getInstance().isEnabled()) {
                    ThrowableUnity unityCrash = new ThrowableUnity(exceptionName, message, stack);
                    CrashReporterImpl.getInstance().reportCrash(unityCrash, CrashType.UNITY_UNCHECKED);
                }
            } else {
                CrashLogger.logInfo("Unable to handle application crash. Missing parameters");
            }
        } catch (ThreadDeath e) {
            // ThreadDeath is rethrown so thread stopping still works; every other Throwable is
            // dropped.
            throw e;
        } catch (Throwable ignored) {
        }
    }

    /**
     * All four arrays must be non-null and of equal length, because element i of each describes
     * one frame; for example, 3 class names with 2 line numbers is rejected.
     */
    public static void _logCrashException(String exceptionName, String message, String[] classesNames, String[] methodNames, String[] filesNames, int[] lineNumbers) {
        try {
            CrashLogger.logInfo("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: " + exceptionName + " " + message);
            if (exceptionName == null || message == null || classesNames == null || methodNames == null || filesNames == null || lineNumbers == null) {
                CrashLogger.logInfo("Unable to handle application crash. Missing parameters");
            } else if (!arraysSameLength(classesNames, methodNames, filesNames, lineNumbers)) {
                CrashLogger.logInfo("Unable to handle application crash. Missing stack elements");
            } else if (CrashReporterImpl.getInstance().isEnabled()) {
                ThrowableUnity throwableUnity = new ThrowableUnity(exceptionName, message, classesNames, methodNames, filesNames, lineNumbers);
                CrashReporterImpl.getInstance().reportCrash(throwableUnity, CrashType.UNITY_UNCHECKED);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void _logCrashException(Throwable throwable) {
        try {
            // A null throwable makes getMessage throw, and the catch below then drops the call.
            CrashLogger.logInfo("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + throwable.getMessage());
            if (CrashReporterImpl.getInstance().isEnabled()) {
                CrashReporterImpl.getInstance().reportCrash(throwable, CrashType.UNITY_UNCHECKED);
            }
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable ignored) {
        }
    }

    public static void _logHandledException(String exceptionName, String message, String stack) {
        try {
            CrashLogger.logInfo("CrashReportUnityPlugin._logHandledException(String, String, String) called: " + exceptionName + message + stack);
            if (exceptionName != null && message != null && stack != null) {
                if (CrashReporterImpl.getInstance().isEnabled()) {
                    ThrowableUnity unityCrash = new ThrowableUnity(exceptionName, message, stack);
                    CrashReporterImpl.getInstance().reportCrash(unityCrash, CrashType.UNITY_CHECKED);
                }
            } else {
                CrashLogger.logInfo("Unable to handle application crash. Missing parameters");
            }
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable ignored) {
        }
    }

    public static void _logHandledException(String exceptionName, String message, String[] classesNames, String[] methodNames, String[] filesNames, int[] lineNumbers) {
        try {
            CrashLogger.logInfo("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + exceptionName);
            // Only the name, message and class name array are checked for null; the other arrays
            // are passed to ThrowableUnity as given.
            if (exceptionName == null || message == null || classesNames == null) {
                CrashLogger.logInfo("Calling logHandledException with null parameter(s). Nothing will be report");
            } else if (CrashReporterImpl.getInstance().isEnabled()) {
                ThrowableUnity unityException = new ThrowableUnity(exceptionName, message, classesNames, methodNames, filesNames, lineNumbers);
                CrashReporterImpl.getInstance().reportCrash(unityException, CrashType.UNITY_CHECKED);
            }
        } catch (ThreadDeath e) {
            throw e;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: lengths 3, 3, 3, 3 pass, while lengths 3, 3, 2, 3, any null array or an empty
     * argument list fail. The parameters are Object because Array.getLength reads both String[]
     * and int[].
     */
    private static boolean arraysSameLength(Object... arrays) {
        if (arrays.length <= 0 || arrays[0] == null) {
            return false;
        }

        int baseLength = Array.getLength(arrays[0]);
        for (int i = 1; i < arrays.length; i++) {
            if (arrays[i] == null || Array.getLength(arrays[i]) != baseLength) {
                return false;
            }
        }

        return true;
    }

    /**
     * Defaults chain through the next overload: a fresh CrashReportConfig, then build code A with
     * an empty session key.
     */
    public static void initialize(Context context, String agencyCode) {
        initialize(context, agencyCode, new CrashReportConfig());
    }

    public static void initialize(Context context, String agencyCode, CrashReportConfig config) {
        initialize(context, agencyCode, config, CrashReporter.CrashReportBuildCode.A, "");
    }

    public static void initialize(Context context, String agencyCode, CrashReportConfig config,
                                  CrashReporter.CrashReportBuildCode buildCode, String sessionKey) {
        CrashLogger.logInfo("CrashReportUnityPlugin.initialize(context, gameCode) called: " + agencyCode);
        // NDK support is on for every scripting backend except one reported as exactly "mono",
        // compared case-sensitively; a null backend string would throw here.
        config.setNdkSupport(!config.getUnityScriptingBackend().equals("mono"));
        CrashReporter.initialize(context, agencyCode, config, buildCode, sessionKey);
    }

    public static void leaveBreadcrumb(String message) {
        CrashLogger.logInfo("CrashReportUnityPlugin.leaveBreadcrumb called: " + message);
        CrashReporter.leaveBreadcrumb(message);
    }

    public static void logHandledException(Throwable handledException) {
        CrashLogger.logInfo("CrashReportUnityPlugin.logHandledException(throwable) called: ");
        CrashReporter.logHandledException(handledException);
    }

    /**
     * Goes straight to CrashReporterImpl and skips the logging that the other forwarders do.
     */
    public static void reportCustomLog(String key, String value) {
        CrashReporterImpl.getInstance().addCustomLog(key, value);
    }

    public static void setAgreementFlag(boolean flag) {
        CrashLogger.logInfo("CrashReportUnityPlugin.setAgreementFlag called: " + flag);
        CrashReporter.setAgreementFlag(flag);
    }

    public static void setUserKey(String userKey) {
        CrashReporterImpl.getInstance().setUserKey(userKey);
    }
}
