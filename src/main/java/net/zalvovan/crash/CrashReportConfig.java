package net.zalvovan.crash;

/**
 * The game's options for the crash reporter. The reporter keeps the instance it was given and
 * hands out copies through {@link #clone()}.
 */
public class CrashReportConfig implements Cloneable {
    private boolean ndkSupport = false;
    private String unityScriptingBackend = "";
    private String unityVersion = "";
    private String unrealVersion = "";
    private boolean logcatLogReporting = false;

    public CrashReportConfig() {
    }

    /**
     * Whether native (NDK) crashes are captured. The Unity plug-in sets it from the scripting
     * backend.
     */
    public void setNdkSupport(boolean ndkSupport) {
        this.ndkSupport = ndkSupport;
    }

    public boolean getNdkSupport() {
        return ndkSupport;
    }

    /**
     * Never null: "" when the game did not name its backend.
     */
    public String getUnityScriptingBackend() {
        return unityScriptingBackend != null ? unityScriptingBackend : "";
    }

    public String getUnityVersion() {
        return unityVersion;
    }

    public String getUnrealVersion() {
        return unrealVersion;
    }

    /**
     * Whether crash reports carry the last logcat lines (also needs a positive logcat_line).
     */
    public boolean getLogcatLogReporting() {
        return logcatLogReporting;
    }

    @Override
    public CrashReportConfig clone() {
        try {
            return (CrashReportConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
