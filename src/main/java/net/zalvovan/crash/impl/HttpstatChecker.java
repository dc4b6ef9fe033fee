package net.zalvovan.crash.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs repeatCount native HTTP timing checks against host and hands the serialized records to
 * statLog.
 */
class HttpstatChecker {
    private CrashReportComponent config;
    private boolean binary;
    private CrashFormats.HttpStatLog statLog;
    private String host;
    private int repeatCount;

    interface ResultCallback {
        void onChecked(CrashFormats.HttpStatLog records);
    }

    HttpstatChecker(CrashReportComponent config, boolean binary, CrashFormats.HttpStatLog statLog, String host, int repeatCount) {
        this.config = config;
        this.binary = binary;
        this.statLog = statLog;
        this.host = host;
        this.repeatCount = repeatCount;
    }

    private native HttpStatCheckResult checkHttpstat(String host);

    /**
     * Each call starts a new thread. The callback runs on that thread, not on the caller's.
     */
    void startCheck(ResultCallback callback) {
        new CheckThread(callback).start();
    }

    private class CheckThread extends Thread {
        private ResultCallback callback;

        CheckThread(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            List<byte[]> records = new ArrayList<>();

            // When repeatCount is zero or negative, no checks run and an empty list is still
            // delivered.
            for (int i = 0; i < repeatCount; i++) {
                // If this returns null, building the record throws and the thread ends before the
                // callback runs.
                HttpStatCheckResult result = checkHttpstat(host);
                CrashLogger.logInfo("Httpstat check result : " + result);

                CrashFormats.NetworkStatRecord record = new CrashFormats.NetworkStatRecord(
                        result.getRemoteIp(),
                        result.getNameLookupTime(),
                        result.getConnectTime(),
                        result.getPreTransferTime(),
                        result.getStartTransferTime(),
                        result.getTotalTime(),
                        config.getNetworkType(),
                        DeviceInfo.getElapsedTime(),
                        binary);
                byte[] networkStatRecordBytes = record.toBytes();
                // A record is kept only in FlatBuffers form, and when the bytes verify as
                // HTTPSTAT_LOG_DATA (code 10).
                if (binary && FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.HTTPSTAT_LOG_DATA, networkStatRecordBytes)) {
                    records.add(networkStatRecordBytes);
                }
            }

            // Replaces any earlier log data on the shared statLog, then hands that log
            // to the callback.
            statLog.setLogData(records);
            callback.onChecked(statLog);
        }
    }
}
