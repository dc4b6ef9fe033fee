package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * <strong>CrashReport Library</strong> Console 로그를 수집하는 역할을 하는 <strong>Component</strong>이다.<br><br>
 * 이 <strong>Component</strong>는 설정된 Console 로깅 방식에 따라서 로그를 수집하며 실시간 전송 또는 File로의 저장을 수행한다.<br>
 * File로 저장하는 경우 <code>onActivityPaused</code> 시점에 파일 버퍼를 기록한다.<br>
 */
class ConsoleLogComponent extends CrashComponent implements Application.ActivityLifecycleCallbacks {
    /**
     * 전역변수 - {@link CrashReportComponent} 설정 관리 인스턴스
     */
    private CrashReportComponent config;
    /**
     * Console 로그의 수집 타입 설정 변수
     */
    LogcatReader.LogMode logMode;
    /**
     * Console 로그의 서버 전송 <code>EndPoint</code> 설정 변수
     */
    String endpoint;
    /**
     * Console 로그를 수집하는 별도의 <strong>Thread</strong>
     */
    private LogcatReader monitorThread;

    /**
     * <strong>ConsoleLogComponent</strong>를 초기화하는 역할을 하는 생성자
     *
     * @param context  <strong>Android</strong> System의 <strong>Context</strong> 정보를 담은 객체
     * @param config   이 라이브러리의 현재 설정 상태 정보
     * @param mode     Console Log 의 수집 타입 설정값
     * @param endpoint Console Log 의 서버 전송 EndPoint 설정 값
     */
    ConsoleLogComponent(Context context, CrashReportComponent config, LogcatReader.LogMode mode, String endpoint) {
        // The constructor only stores values. No thread starts until enable().
        this.context = context;
        this.config = config;
        this.logMode = mode;
        this.endpoint = endpoint;
    }

    @Override
    public void disable() {
        if (null != monitorThread && monitorThread.isAlive()) {
            monitorThread.interrupt();
        }

        monitorThread = null;
        enabled.set(false);
    }

    @Override
    public void enable() {
        try {
            // LogcatReader settles its own mode in its constructor. The thread is started even
            // when that mode is DISABLE, and run() then returns at once.
            monitorThread = new LogcatReader(context, config, getLogName(), this.logMode, this.endpoint);
            monitorThread.start();

            // The flag is set only after the thread has started. Any exception goes through
            // disable(), which clears it again.
            enabled.set(true);
            CrashLogger.logInfo(ConsoleLogComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            disable();
            CrashLogger.logError("Exception occurred during ConsoleMonitoringComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    /**
     * <strong>flushLogs</strong> Console 로그 파일의 버퍼를 기록하고 닫는 Method이다.<br><br>
     *
     * <code>onActivityPaused</code> 상태가 되면 호출된다.<br>
     */
    void flushLogs() {
        if (!isEnabled()) {
            return;
        }

        if (null != monitorThread) {
            // Only FILE mode has an open writer, so in other modes closeLogFile does nothing.
            monitorThread.closeLogFile();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // This and the other empty callbacks only satisfy the interface. Only onActivityPaused
        // does any work.
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Flushing when an activity is paused writes buffered lines to the file when the activity
        // leaves the foreground.
        flushLogs();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isEnabled()) {
            return;
        }

        // Do nothing.
    }
}
