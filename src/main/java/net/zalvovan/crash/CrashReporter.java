package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashReporterImpl;

/**
 * Public entry points of the crash reporter. Each call hands on to the process-wide
 * {@link CrashReporterImpl}.
 */
public class CrashReporter {

    /**
     * Build code sent with every report and log as its build code. Stored records without one read
     * as A.
     */
    public enum CrashReportBuildCode {
        A
    }

    /**
     * Called on the crashing thread after an uncaught exception or a native crash has been stored.
     */
    public interface OnCrashListener {
        void onCrash();
    }

    /**
     * Like {@link OnCrashListener}, with the crash context. The custom entries present when the
     * listener returns are saved with the stored crash.
     */
    public interface OnCrashWithContextListener {
        void onCrash(CrashContext context);
    }

    /**
     * Result of an agreement check: whether the server answered, and whether the player agreed.
     */
    public interface OnGetListener {
        void onGet(boolean success, boolean agreed);
    }

    private CrashReporter() {
    }

    /**
     * Requests the reporter's config and, with its reply, builds and starts the components. The
     * call returns at once; the reporter is enabled when the reply has been handled.
     */
    public static void initialize(Context context, String agencyCode, CrashReportConfig config,
                                  CrashReportBuildCode buildCode, String sessionKey) {
        CrashReporterImpl.getInstance().initialize(context, agencyCode, config, buildCode, sessionKey);
    }

    public static void leaveBreadcrumb(String message) {
        CrashReporterImpl.getInstance().leaveBreadcrumb(message);
    }

    public static void logHandledException(Throwable handledException) {
        CrashReporterImpl.getInstance().logHandledException(handledException);
    }

    public static void setAgreementFlag(boolean flag) {
        CrashReporterImpl.getInstance().setAgreementFlag(flag);
    }
}
