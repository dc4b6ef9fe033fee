package net.zalvovan.crash.impl;

import android.text.TextUtils;
import android.util.Log;

/**
 * <strong>CrashReport Library</strong> 내부에서 사용하는 디버깅용 <strong>Log</strong> 출력을 담당하는 Class이다.<br>
 */
class CrashLogger {
    /**
     * 내부에서 이 <strong>CrashReport Library</strong>가 사용하는 디버깅용 <strong>Log</strong>출력 태그이다.<br>
     */
    private static String tag = "CrashReporter";
    /**
     * 내부에서 이 <strong>CrashReport Library</strong>가 사용하는 디버깅용 <strong>Log</strong>출력 활성설정 변수이다.
     */
    private static boolean enabled = false;

    /**
     * <strong>formatMessage</strong> {@link String} 데이터를 이 <strong>CrashReport Library</strong>의 포맷에 맞게 변환시켜주는 Method이다.<br><br>
     * 변환된 형식은 [{LoggingLocation File Name} > {LoggingLocation Method Name} > #{LoggingLocation Line Number}] {LoggingMessage}<br>
     *
     * @param message
     *              변환할 문자열형식의 데이터
     * @return {@link String}
     *              변환된 데이터
     */
    private static String formatMessage(String message) {
        String formattedMessage = "";

        // Skips the frames for reading the stack (two on Android, one on other JVMs), then this
        // method and the logX wrapper, so the location is the caller of logX. A fixed index 4
        // runs past the end on a JVM when logX is called from a thread's run().
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int index = 0;
        while (index < stack.length - 1 && !CrashLogger.class.getName().equals(stack[index].getClassName())) index++;
        while (index < stack.length - 1 && CrashLogger.class.getName().equals(stack[index].getClassName())) index++;
        StackTraceElement crashLocation = stack[index];
        formattedMessage = "[" + crashLocation.getFileName() + " > " +
                crashLocation.getMethodName() + " > #" + crashLocation.getLineNumber() + "] " + message;

        return formattedMessage;
    }

    /**
     * <strong>writeLog</strong> 지정한 종류의 Log 내용을 실제로 Write 하는 Method이다.<br><br>
     * 알 수 없는 종류는 <code>INFO</code>로 출력된다.<br>
     *
     * @param type
     * 출력할 Log의 종류정보
     * @param message
     * Log의 출력 메시지 문자열
     */
    static void writeLog(int type, String message) {
        // Null or empty messages are dropped. Unlike the logX methods, this ignores the enabled
        // flag and adds no location prefix.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        switch (type) {
            case Log.VERBOSE:
                Log.v(tag, message);
                break;
            case Log.DEBUG:
                Log.d(tag, message);
                break;
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.WARN:
                Log.w(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            // Any other type, including Log.ASSERT, is written at INFO level.
            default:
                Log.i(tag, message);
                break;
        }

    }

    /**
     * <strong>setEnabled</strong> 이 <strong>CrashReport Library</strong>의 디버깅 로그 출력 여부를 동적으로 설정해주는 Method이다.<br><br>
     *
     * @param isEnabled
     * 디버깅 로그 출력 활성화 여부 설정 변수
     */
    static void setEnabled(boolean isEnabled) {
        // The flag is static, so it switches logging for every caller in the process. It starts
        // out false.
        enabled = isEnabled;
    }

    static void logDebug(String message) {
        // Output appears only after setEnabled(true), and empty messages are dropped as in
        // writeLog.
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.d(tag, formatMessage(message));
    }

    static void logError(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.e(tag, formatMessage(message));
    }

    static void logInfo(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.i(tag, formatMessage(message));
    }

    static void logWarn(String message) {
        if (!enabled || TextUtils.isEmpty(message)) {
            return;
        }

        Log.w(tag, formatMessage(message));
    }
}
