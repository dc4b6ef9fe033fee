package net.zalvovan.crash.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs repeatCount native HTTP timing checks against host and hands the serialized records to
 * resultHandler.
 */
class HttpstatChecker {
    private CrashReportComponent config;
    private boolean enabled;
    private CrashFormats.HttpStatLog resultHandler;
    private String host;
    private int repeatCount;

    interface ResultCallback {
        void onChecked(CrashFormats.HttpStatLog records);
    }

    HttpstatChecker(CrashReportComponent config, boolean enabled, CrashFormats.HttpStatLog resultHandler, String host, int repeatCount) {
        this.config = config;
        this.enabled = enabled;
        this.resultHandler = resultHandler;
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
                        enabled);
                byte[] networkStatRecordBytes = record.toBytes();
                // A record is kept only when the checker is enabled and the bytes verify as
                // HTTPSTAT_LOG_DATA (code 10).
                if (enabled && FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.HTTPSTAT_LOG_DATA, networkStatRecordBytes)) {
                    records.add(networkStatRecordBytes);
                }
            }

            // Replaces any earlier log data on the shared resultHandler, then hands that handler
            // to the callback.
            resultHandler.setLogData(records);
            callback.onChecked(resultHandler);
        }
    }
}
