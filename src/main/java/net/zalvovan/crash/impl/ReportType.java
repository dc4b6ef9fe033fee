package net.zalvovan.crash.impl;

/**
 * Kinds of upload. Each has its own URL in the config (CrashReportComponent.getUrlForType) and
 * its own "stop sending" switch (setCrashTypeEnabled).
 */
enum ReportType {
    LOAD,
    NETWORK,
    PING,
    HTTPSTAT,
    CRASH,
    CRASH_MINIMAL,
    ANR,
    EXCEPTION,
    CUSTOM,
    METAINFO,
    ROUND
}
