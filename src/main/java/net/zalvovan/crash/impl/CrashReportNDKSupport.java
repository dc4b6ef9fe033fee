/*
 * Loads the native libraries behind the crash reporter and routes native crash dumps back to Java.
 * initialize first loads the serialization and HTTP timing libraries. Only when config says NDK is
 * supported does it load the native crash library and register a dump directory under the app's
 * files dir. Load results sit in static flags shared by every instance, so they hold for the whole
 * process. onNativeCrashReport forwards an existing dump file to the listener given through
 * setReportListener.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReportNDKSupport {

    private Context context;
    private CrashReportComponent config;
    private ExceptionHandlerComponent reportListener;

    /**
     * Static, so the flags describe the process rather than one instance.
     */
    private static AtomicBoolean nmcrashInstalled = new AtomicBoolean(false);
    private static AtomicBoolean flatbuffersLoaded = new AtomicBoolean(false);
    private static AtomicBoolean httpstatLoaded = new AtomicBoolean(false);
    private static AtomicBoolean initializing = new AtomicBoolean(false);

    CrashReportNDKSupport(Context context, CrashReportComponent config) throws Exception {
        if (context == null || !ReflectionUtils.isComponentEnabled(config)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.config = config;
    }

    private void deleteLibDir(String filesDir) {
        // Removes the nmscrash lib directory under the files dir before any library is loaded.
        File libDir = new File(filesDir + "/nmscrash/lib/");
        if (libDir.exists()) {
            libDir.delete();
        }
    }

    /**
     * Turns a failed load into false instead of throwing; the context argument is not used.
     */
    private boolean loadLibrary(Context context, String library) {
        try {
            System.loadLibrary(library);
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    void initialize() {
        // Once the serialization library has loaded, later calls stop here, so only a failed first
        // load can be retried.
        if (flatbuffersLoaded.get() || initializing.get()) {
            CrashLogger.logError("Already initialized.");
            return;
        }
        if (initializing.get()) {
            CrashLogger.logError("Is Initializing. Try it later.");
            return;
        }
        // Cleared in the finally block below, whatever happens with the native crash library.
        initializing.set(true);
        deleteLibDir(context.getFilesDir().getAbsolutePath());
        try {
            flatbuffersLoaded.set(loadLibrary(context, "nmscrash64-util-v6"));
            httpstatLoaded.set(loadLibrary(context, "nmscrash64-httpstat-v2"));
        } catch (Exception e) {
            CrashLogger.logError("Exception occurred during CrashReportNDKSupport.flatbuffers initializing. Exception Message : " + e.getMessage());
        }
        try {
            if (config.isNdkSupported()) {
                // Registration runs only after that library loaded, with the ndk_crashes directory
                // under the files dir as its base path; its boolean result is not kept.
                nmcrashInstalled.set(loadLibrary(context, "nmscrash64-v7"));
                if (nmcrashInstalled.get()) RegisterForNativeCrash(context.getFilesDir().getAbsolutePath() + "/nmscrash/ndk_crashes");
            } else {
                CrashLogger.logInfo("nmcrash NDK Install Skipped");
            }
        } catch (Exception e) {
            // An exception from loading or registering marks the native crash library as not
            // installed.
            nmcrashInstalled.set(false);
            CrashLogger.logError("Exception occurred during CrashReportNDKSupport.nmcrash initializing. Exception Message : " + e.getMessage());
        } finally {
            initializing.set(false);
            if (isFlatbuffersLoaded()) {
                CrashLogger.logInfo("Native Flatbuffers Library Install Success!");
            } else {
                CrashLogger.logError("Native Flatbuffers Library Install Failed!!");
            }
            if (isHttpstatLoaded()) {
                CrashLogger.logInfo("Native Httpstat Library Install Success!");
            } else {
                CrashLogger.logError("Native Httpstat Library Install Failed!!");
            }
            if (isNmcrashInstalled()) {
                CrashLogger.logInfo("Native NMCrash Library Install Success!");
            } else {
                CrashLogger.logError("Native NMCrash Library Install Failed!!");
            }
        }
    }

    void setReportListener(ExceptionHandlerComponent reportListener) {
        this.reportListener = reportListener;
    }

    boolean isFlatbuffersLoaded() {
        return flatbuffersLoaded.get();
    }

    boolean isHttpstatLoaded() {
        return httpstatLoaded.get();
    }

    boolean isNmcrashInstalled() {
        return nmcrashInstalled.get();
    }

    public void onNativeCrashReport(String path, int tag, String summary) {
        CrashLogger.logInfo("onNativeCrashReport Called - path : " + path + " / tag : " + tag + " / extraInfo : " + summary);
        // The dump is forwarded only when a listener is set and enabled and path names an existing
        // file; otherwise only an error is logged.
        if (ReflectionUtils.isComponentEnabled(reportListener) && !TextUtils.isEmpty(path) && new File(path).exists()) {
            reportListener.handleNdkException(path, tag, summary);
        } else {
            CrashLogger.logError("onNativeCrashReport Skip : NDK Crash Dump File is not available");
        }
    }

    /**
     * Bound by JNI from the native crash library, so calling it before that library loads throws
     * UnsatisfiedLinkError.
     */
    public native boolean RegisterForNativeCrash(String basePath);
}
