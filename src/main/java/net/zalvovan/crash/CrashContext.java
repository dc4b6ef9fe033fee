package net.zalvovan.crash;

/**
 * Handed to {@link CrashReporter.OnCrashWithContextListener#onCrash(CrashContext)}. The reporter
 * makes the single instance itself.
 */
public class CrashContext {
    private CrashContext() {
    }
}
