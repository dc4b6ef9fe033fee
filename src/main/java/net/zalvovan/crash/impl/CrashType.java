package net.zalvovan.crash.impl;

/**
 * Kinds of crash report. The code is what reports, summaries and headers carry as their type.
 */
enum CrashType {
    JAVA_UNCHECKED(1),
    JAVA_CHECKED(2),
    NDK(3),
    UNITY_UNCHECKED(4),
    UNITY_CHECKED(5),
    ANR(6),
    CUSTOM(7);

    private final int code;

    CrashType(int code) {
        this.code = code;
    }

    static int getCode(CrashType type) {
        return type.code;
    }
}
