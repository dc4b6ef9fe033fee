/*
 * Value object for one HTTP timing check: the remote IP and five integer timings, set once in the
 * constructor and read through getters. HttpstatChecker's native checkHttpstat returns one per
 * run, and each value is copied into a NetworkStatRecord.
 */
package net.zalvovan.crash.impl;

class HttpStatCheckResult {
    private String remoteIp;
    private int nameLookupTime;
    private int connectTime;
    private int preTransferTime;
    private int startTransferTime;
    private int totalTime;

    /**
     * Stores all six values as given, with no checking or unit conversion.
     */
    public HttpStatCheckResult(String remoteIp, int nameLookupTime, int connectTime, int preTransferTime, int startTransferTime, int totalTime) {
        this.remoteIp = remoteIp;
        this.nameLookupTime = nameLookupTime;
        this.connectTime = connectTime;
        this.preTransferTime = preTransferTime;
        this.startTransferTime = startTransferTime;
        this.totalTime = totalTime;
    }

    public int getConnectTime() {
        return connectTime;
    }

    public int getNameLookupTime() {
        return nameLookupTime;
    }

    public int getPreTransferTime() {
        return preTransferTime;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public int getStartTransferTime() {
        return startTransferTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    @Override
    public String toString() {
        // Used in HttpstatChecker's log line; remoteIp is quoted, and a null prints as null.
        return "HttpStatCheckResult{" +
                "remoteIp='" + remoteIp + '\'' +
                ", nameLookupTime=" + nameLookupTime +
                ", connectTime=" + connectTime +
                ", preTransferTime=" + preTransferTime +
                ", startTransferTime=" + startTransferTime +
                ", totalTime=" + totalTime +
                '}';
    }
}
