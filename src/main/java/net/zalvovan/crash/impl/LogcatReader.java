package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * <strong>CrashReport Library</strong> Console 로그의 전송을 처리하는 Thread<br><br>
 * 데이터 전송 방식에 따라서 File 저장 or 실시간 전송을 수행한다.<br>
 */
class LogcatReader extends Thread {
    /**
     * <strong>CrashReport Library</strong> Console 로그 리포팅의 타입
     *
     */
    enum LogMode {
        /**
         * 실시간 전송
         */
        REALTIME,
        /**
         * File로 저장
         */
        FILE,
        /**
         * 사용 안함
         */
        DISABLE
    }

    /**
     * Console 로그를 읽고 쓸 때 사용하는 버퍼 사이즈 변수
     */
    private static final int bufferSize = DeviceInfo.getBlockSize();
    /**
     * 해당 Thread의 로그 리포팅 모드 객체
     */
    private LogMode mode;
    /**
     * 해당 Thread의 로그 리포팅 처리를 위한 {@link CrashReportComponent} 인스턴스
     */
    private CrashReportComponent config;
    /**
     * <strong>Android</strong> System의 <strong>Context</strong> 정보를 담은 객체
     */
    private Context context;
    /**
     * 실시간 전송시 사용하는 Host 주소
     */
    private String host;
    /**
     * 실시간 전송시 사용하는 Port 정보
     */
    private int port;
    /**
     * 생성된 Console Log 파일의 이름
     */
    private String logName;
    /**
     * Console Log 파일을 담아두도록 설정되는 File Instance
     */
    private File logFile;
    /**
     * File에 쓰기위한 Writer 인스턴스
     */
    private FileWriter fileWriter;
    /**
     * 빠른 File Write 처리를 위한 <code>BufferedWriter</code> 인스턴스
     */
    private BufferedWriter bufferedWriter;

    /**
     * <strong>LogcatReader</strong>를 초기화하는 역할을 하는 생성자
     *
     * @param context  <strong>Android</strong> System의 <strong>Context</strong> 정보를 담은 객체
     * @param config   이 라이브러리의 현재 설정 상태 정보
     * @param logName  생성할 로그 파일의 이름
     * @param mode     해당 Thread 의 로그 리포팅 모드 설정값
     * @param endpoint 실시간 전송시 사용하는 <code>host:port</code> 형식의 엔드포인트 정보
     */
    LogcatReader(Context context, CrashReportComponent config, String logName, LogMode mode, String endpoint) {

        this.context = context;
        this.logName = logName;
        this.config = config;

        try {
            // REALTIME needs a valid host:port and FILE needs an open file. Any other mode becomes
            // DISABLE, and an empty endpoint, an IOException from either setup, or a port that is
            // not a number, also gives DISABLE.
            if (mode == LogMode.REALTIME) {
                if (TextUtils.isEmpty(endpoint)) {
                    this.mode = LogMode.DISABLE;
                    return;
                }
                parseEndpoint(endpoint);

            } else if (mode == LogMode.FILE) {
                openLogFile();
            } else {
                mode = LogMode.DISABLE;
            }

            this.mode = mode;
        } catch (IOException | NumberFormatException e) {
            this.mode = LogMode.DISABLE;
        }

        // Turning on the library and SDK logs here makes their output appear in the logcat stream
        // this thread collects.
        if (this.mode != LogMode.DISABLE) {
            enableSdkLog();
        }

    }

    /**
     * <strong>enableSdkLog</strong> 이 라이브러리의 디버깅 로그와 <code>Configuration</code> 클래스의 로그 설정을 활성화 하는 Method이다.<br><br>
     * <code>Configuration</code> 클래스를 찾지 못하거나 호출에 실패하면 에러 로그만 남긴다.<br>
     */
    private void enableSdkLog() {
        CrashLogger.setEnabled(true);
        Class<?> configurationClass;
        Exception exception = null;
        try {
            try {
                // The two package names are tried in order. A miss on the second reaches the outer
                // catch.
                configurationClass = Class.forName("net.zalvovan.Configuration");

            } catch (ClassNotFoundException e) {

                configurationClass = Class.forName("com.zalvovan.Configuration");

            }

            Method logSetMethod = configurationClass.getDeclaredMethod("setUseLog", boolean.class);

            if (logSetMethod != null) {
                logSetMethod.setAccessible(true);
                // Passing the class as the receiver works only if setUseLog is static. Otherwise
                // invoke throws IllegalArgumentException, which is caught below.
                logSetMethod.invoke(configurationClass, Boolean.TRUE);
            }

        } catch (ClassNotFoundException e) {
            exception = e;
        } catch (NoSuchMethodException e) {
            exception = e;
        } catch (IllegalAccessException e) {
            exception = e;
        } catch (IllegalArgumentException e) {
            exception = e;
        } catch (InvocationTargetException e) {
            exception = e;
        }

        // All failures produce the same single log line, and the cause is not logged.
        if (exception != null) {
            CrashLogger.logError("ZalvovanS Log Enable Failed");
        }
    }

    /**
     * <strong>parseEndpoint</strong> 실시간 전송에 사용할 Host 주소 및 Port번호를 설정해 주는 Method이다.<br><br>
     *
     * @param address <code>host:port</code> 형식의 전송 <code>EndPoint</code>
     * @throws IOException 넘어온 <code>EndPoint</code>의 양식이 맞지 않을 때 발생함.<br>
     */
    private void parseEndpoint(String address) throws IOException {
        String[] parts = null;
        if (null != address) {
            parts = address.split(":");
        } else {
            parts = new String[0];
        }

        // Exactly one colon is required: "host:5000" gives port 5000. A value without a colon
        // throws IOException. A non-numeric port throws NumberFormatException.
        if (2 == parts.length) {
            this.host = parts[0];
            this.port = Integer.parseInt(parts[1]);
        } else {
            throw new IOException();
        }
    }

    /**
     * <strong>writeLine</strong>파일에 Log를 한줄 씩 기록하는 Method이다.<br><br>
     *
     * @param line 쓰여질 로그
     */
    private void writeLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return;
        }

        if (null != bufferedWriter) {
            try {
                bufferedWriter.write(line);
                bufferedWriter.newLine();
            } catch (IOException e) {
                CrashLogger.logError("IOException occurred during saveDataToFile of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }

    }

    /**
     * <strong>getLogFilePath</strong> Console 로그가 저장되는 경로에 대한 문자열을 만들어내는 Method이다.<br><br>
     *
     * @return Console 로그 파일이 저장될 위치
     */
    private String getLogFilePath() {
        // The leading "/" still gives a path under getFilesDir(), because File(parent, child)
        // resolves the child against the parent.
        return "/nmscrash/console_current/" + logName + ".console";
    }

    /**
     * <strong>openLogFile</strong> Console 로그 파일을 생성해서 기록위치를 여는 Method이다.<br><br>
     *
     * @throws IOException FileIO가 불가능한 경우.
     */
    private void openLogFile() throws IOException {
        String path = getLogFilePath();
        logFile = new File(context.getFilesDir(), path);
        // Append mode keeps existing content under the same logName. If the directory is missing,
        // this throws IOException and the reader becomes DISABLE.
        fileWriter = new FileWriter(logFile, true);
        bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
    }

    /**
     * <strong>closeLogFile</strong> Console 로그의 Output Stream을 flush 하고 닫는 Method이다.<br><br>
     *
     */
    public void closeLogFile() {

        if (null != bufferedWriter) {
            try {
                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (IOException e) {
                CrashLogger.logError("IOException occurred during flushWritterBuffer of ConsoleWatchDog. Error Message : " + e.getMessage());
            }
        }
    }

    @Override
    public void run() {
        // The name is set inside run() so it applies to the running thread itself.
        setName("|Console-Tracker|");
        //CheckStyle:OFF MagicNumberCheck
        if (mode == LogMode.DISABLE) {
            return;
        }

        try {
            String[] command = {"logcat", "-v", "time"};
            // "-v time" puts a timestamp on each line, and stderr is merged so error output is
            // read as log lines.
            Process process = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);
            while (!isInterrupted()) {
                String line = reader.readLine();
                // Reading ends when logcat's output closes or, at the next line, once the thread
                // is interrupted. The process is then destroyed.
                if (line == null) {
                    break;
                }
                if (mode == LogMode.REALTIME) {
                    // In REALTIME mode, every line is sent as its own datagram.
                    CrashReportApi.sendUdpDatagram(host, port, line, config.getAppKey(), config.getUserName());
                } else if (mode == LogMode.FILE) {
                    writeLine(line);
                } else {
                    // Any other mode value stops reading.
                    break;
                }
            }
            process.destroy();
            reader.close();
        } catch (IOException e) {
            CrashLogger.logError("IO Exception during logcat log reading. Error message : " + e.getMessage());
        }
        //CheckStyle:ON
    }
}
