package net.zalvovan.crash.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <strong>CrashReport Library</strong> Ping 테스트를 수행하는 Class이다.<br>
 *
 */
class PingMonitor {
    /**
     * Ping 테스트 결과 메시지에서 수행시간 부분을 추출해 낼 정규표현식
     */
    private static final Pattern timePattern = Pattern.compile("time=(.*?ms)", Pattern.CASE_INSENSITIVE);
    /**
     * Ping 테스트 결과 메시지에서 수행시간의 숫자부분을 추출해 낼 정규표현식
     */
    private static final Pattern numberPattern = Pattern.compile("[+-]?([0-9]*[.])?[0-9]+");
    /**
     * {@link CrashReportComponent} 전역변수
     */
    private CrashReportComponent config;
    /**
     * Ping 테스트 결과 데이터를 전송할 {@link net.zalvovan.crash.impl.CrashFormats.PingLog} 객체
     */
    private CrashFormats.PingLog resultSink;
    /**
     * Ping 테스트를 수행할 <code>Target Host</code> 주소
     */
    private String host;
    /**
     * 횟수지정 Ping 테스트 수행을 위한 Ping 시도 횟수를 저장하고 있는 변수
     */
    private int pingCount;

    /**
     * 로그데이터 Persist 여부를 저장해 파일로 저장하는 옵션값
     */
    private boolean persistLogs;

    /**
     * <strong>PingMonitor</strong>를 초기화하는 역할을 하는 생성자
     *
     * @param config      이 라이브러리의 현재 설정 상태 정보
     * @param persistLogs 수집된 로그정보를 Persist 경로에 따로 백업저장하는 옵션값
     * @param sink        Ping 테스트 결과 데이터를 전송할 <code>PingLog</code> 객체
     * @param host        Ping 테스트를 수행할 <code>Target Host</code> 주소
     * @param pingCount   횟수지정 Ping 테스트 수행을 위한 Ping 시도 횟수
     */
    PingMonitor(CrashReportComponent config, boolean persistLogs, CrashFormats.PingLog sink, String host, int pingCount) {
        this.config = config;
        this.persistLogs = persistLogs;
        this.resultSink = sink;
        this.host = host;
        this.pingCount = pingCount;
    }

    /**
     * <strong>startPing</strong> Ping Test를 수행하는 Method이다.<br><br>
     *
     * @param callback Ping Test를 수행후 이 콜백을 호출해주도록 넘겨주는 인자
     */
    void startPing(final PingCallback callback) {
        File pingProgram = new File("/system/bin/ping");
        // If the ping binary is missing or not executable, no thread starts and the callback is
        // never called.
        if (pingProgram.exists() && pingProgram.canExecute()) {
            PingThread pingThread = new PingThread(callback);
            pingThread.start();
        }
    }

    /**
     * Ping Test 가 끝난 후 수행되는 콜백 인터페이스이다.
     *
     */
    interface PingCallback {
        /**
         * Ping Test 를 수행한 후의 결과값을 전달하는 콜백함수
         *
         * @param pingLog 전송할 Ping Test 의 결과값
         */
        public void onPingResult(CrashFormats.PingLog pingLog);
    }

    /**
     * <strong>PingMonitor</strong> Ping Test를 수행하기 위한 Thread Class이다.<br>
     *
     */
    private class PingThread extends Thread {
        /**
         * Ping Test 결과값을 전달하기 위한 콜백인터페이스 인스턴스
         */
        private PingCallback callback;

        /**
         * 생성자 - 콜백인스턴스를 이 Thread에서의 전역변수로 할당해 주는 역할을 한다.<br><br>
         *
         * @param callback Ping Test 결과값을 전달하기 위한 콜백인터페이스 인스턴스
         */
        PingThread(PingCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Each attempt adds one serialized record to this list.
            List<byte[]> result = new ArrayList<byte[]>();
            try {
                for (int i = 0; i < pingCount; ++i) {
                    // Connectivity is checked before every attempt. While the network type is
                    // "disconnected", -2 is recorded instead of pinging.
                    if (!config.getNetworkType().equals("disconnected")) {

                        // One packet per process, so pingCount ping processes run one after
                        // another.
                        String[] command = {"/system/bin/ping", "-c", "1", host};
                        Process process = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);

                        boolean calculated = false;
                        while (true) {
                            String response = reader.readLine();
                            if (response == null) {
                                break;
                            }
                            Matcher m = timePattern.matcher(response);
                            if (m.find()) {
                                // The lazy group stops at the first "ms". "time=12.3 ms" gives
                                // "time=12.3 ms", and the number pattern then extracts "12.3".
                                String latency = m.group();
                                m = numberPattern.matcher(latency);
                                if (m.find()) {
                                    String latencyStr = m.group();
                                    try {
                                        float latencyMs = Float.parseFloat(latencyStr);
                                        CrashFormats.MetricRecord record = new CrashFormats.MetricRecord(latencyMs, config.getNetworkType(), DeviceInfo.getElapsedTime(), persistLogs);
                                        byte[] data = record.toBytes();
                                        if (persistLogs) {
                                            // The serialized record is verified only when logs are
                                            // persisted.
                                            FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.PING_LOG_DATA, data);
                                        }
                                        result.add(data);
                                    } catch (NumberFormatException e) {
                                        // ignore
                                    }

                                    calculated = true;
                                }
                            }
                        }
                        process.destroy();
                        reader.close();
                        // -1 marks an attempt whose output had no time value.
                        if (!calculated) {
                            CrashFormats.MetricRecord record = new CrashFormats.MetricRecord(-1, config.getNetworkType(), DeviceInfo.getElapsedTime(), persistLogs);
                            byte[] data = record.toBytes();
                            if (persistLogs) {
                                FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.PING_LOG_DATA, data);
                            }
                            result.add(data);
                        }
                    } else {
                        // no network connection
                        CrashFormats.MetricRecord record = new CrashFormats.MetricRecord(-2, config.getNetworkType(), DeviceInfo.getElapsedTime(), persistLogs);
                        byte[] data = record.toBytes();
                        if (persistLogs) {
                            FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.PING_LOG_DATA, data);
                        }
                        result.add(data);
                    }
                }
            } catch (IOException e) {
                // An IOException skips the remaining attempts. Records collected so far are still
                // delivered.
                CrashLogger.logError("IO exception occurred. Exception message : " + e.getMessage());
            }

            // The sink and the callback run on the ping thread, even with an empty list, for
            // example when pingCount is zero or less.
            resultSink.setLogData(result);
            callback.onPingResult(resultSink);
        }
    }
}
