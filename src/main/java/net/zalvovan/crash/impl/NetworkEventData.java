/*
 * Accumulates one network request's URL parts, method, timing, byte counts, DNS answers and
 * outcome, then reports it once through recordException. Callers fill the fields through the
 * setters while the request runs, and updateLatency derives latency from the first request start.
 * recordException checks the finished flag, the excluded hosts and the required URL parts, maps
 * any exception to a numeric code, saves the record, drops the thread's registry entry and logs a
 * readable summary. Afterwards the finished flag blocks further records and response-volume
 * additions until setFinished(false) is called.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Collects the data of a single network request and logs it as a network breadcrumb.
 * <p/>
 */
class NetworkEventData {
    /**
     * Maps an exception's canonical class name to a numeric code. The lookup is by exact name, so
     * an unlisted subclass, or an anonymous class whose canonical name is null, gets the
     * UnkownException code 1.
     */
    static Map<String, Integer> ERROR_CODES = new HashMap<String, Integer>();
    /**
     * Formats loggingTime with milliseconds and a numeric offset; the static block sets it to GMT.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private String method;

    private String protocol;
    private String domain;
    private String path;
    private String query;

    /**
     * Assumed 200 until a code is set or an exception replaces it.
     */
    private int responseCode = 200;
    private String statusMessage;
    /**
     * Zero means not yet measured; updateLatency fills it only while it is zero.
     */
    private int latency;
    private long requestVolume = 0;
    private long responseVolume = 0;
    private String dnsCName = "";
    private String dnsARecord = "";
    /**
     * Zero means unset; setRequestStart keeps only the first value until resetTiming clears it.
     */
    private long requestStart;
    private long responseStart;
    /**
     * Body text gathered by appendContent; nothing is added while muted.
     */
    private StringBuilder content = new StringBuilder();
    private boolean urlParsed = false;
    private boolean methodSet = false;
    private boolean responseReceived = false;
    private boolean muted = false;
    /**
     * Set by recordException so that each request is reported once.
     */
    private boolean finished = false;
    private boolean failed = false;
    private String networkKind;
    private String loggingTime = "";

    private CrashReportComponent config;
    private CrashLogHandler logger;

    /**
     * config supplies the excluded hosts and the network type; logger receives the saved records.
     */
    NetworkEventData(CrashReportComponent config, CrashLogHandler logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * True only when config is enabled and the domain equals its agreement or crash host, so
     * requests to those hosts produce no record. An empty domain is never excluded.
     */
    private boolean isExcludedUrl(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }

        if ((ReflectionUtils.isComponentEnabled(this.config)) && (domain.equals(this.config.getAgreementHost()) || domain.equals(this.config.getCrashHost()))) {
            return true;
        }

        return false;
    }

    void clearContent() {
        content.setLength(0);
    }

    void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    void addRequestVolume(final long length) {
        this.requestVolume += length;
    }

    /**
     * Produces the request's single record. Nothing is saved when the request has already
     * finished, targets an excluded host, or lacks protocol, domain, path or method. The logging
     * time is refreshed first in every case.
     */
    void recordException(Exception e) {
        updateLoggingTime();
        if (finished) {
            return;
        }
        if (isExcludedUrl(this.domain)) {
            return;
        }

        if (TextUtils.isEmpty(protocol) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(path) || TextUtils.isEmpty(method)) {
            return;
        }

        // A failure replaces the response code with the exception's code and zeroes latency.
        // Example: java.net.SocketTimeoutException gives 6, and an exception missing from the map
        // gives 1.
        if (null != e) {
            String exceptionName = e.getClass().getCanonicalName();
            Integer errorCode = ERROR_CODES.get(exceptionName);
            if (errorCode == null) {
                responseCode = ERROR_CODES.get("UnkownException");
            } else {
                responseCode = errorCode;
            }
            latency = 0;
        }

        // Falls back to the config's network type when no kind was set.
        if (TextUtils.isEmpty(networkKind)) {
            networkKind = this.config.getNetworkType();
        }

        if (ReflectionUtils.isComponentEnabled(logger)) {
            logger.saveNetworkLog(this.protocol, this.domain, this.path, this.query, this.method, this.responseCode, this.latency, this.requestVolume, this.responseVolume,
                    e, dnsCName, dnsARecord, networkKind);
        } else {
            CrashLogger.logDebug("Cannot save networkData! Because that LogHandleComponent is NULL or not initialized.");
        }

        // Removes the entry for the calling thread, which is this request's entry only when this
        // runs on the thread that registered it.
        BreadcrumbRegistry.getInstance().unregister(Thread.currentThread().getId());

        String logMessage = new StringBuilder()
                .append("\n========================NETWORK BREADCRUMB START========================\n")
                .append("request protocol : ").append(this.protocol).append("\n")
                .append("request domain : ").append(this.domain).append("\n")
                .append("request path param : ").append(this.path).append("\n")
                .append("request query param : ").append(this.query).append("\n")
                .append("request method : ").append(this.method).append("\n")
                .append("DNS CName : ").append(this.dnsCName).append("\n")
                .append("DNS ARecord : ").append(this.dnsARecord).append("\n")
                .append("response code : ").append(this.responseCode).append("\n")
                .append("response message : ").append(this.statusMessage).append("\n")
                .append("latency value : ").append(this.latency).append("\n")
                .append("request Volume : ").append(this.requestVolume).append("\n")
                .append("response Volume : ").append(this.responseVolume).append("\n")
                .append("network kind : ").append(this.networkKind).append("\n")
                .append("logging time : ").append(this.loggingTime).append("\n")
                .append("========================NETWORK BREADCRUMB END========================")
                .toString();

        CrashLogger.logInfo(logMessage);
        // Marks the request done only after a record was produced; the early returns above leave
        // it open for another attempt.
        finished = true;
    }

    static {
        // Timestamps are written in GMT whatever the device time zone.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // This key must match the fallback lookup in recordException exactly.
        ERROR_CODES.put("UnkownException", 1);
        // parent cause
        ERROR_CODES.put("java.lang.Exception", 2);

        // java.io
        ERROR_CODES.put("java.io.IOException", 3);

        // java.net
        ERROR_CODES.put("java.net.HttpRetryException", 4);
        ERROR_CODES.put("java.io.InterruptedIOException", 5);
        ERROR_CODES.put("java.net.SocketTimeoutException", 6);
        ERROR_CODES.put("java.net.MalformedURLException", 7);
        ERROR_CODES.put("java.net.ProtocolException", 8);
        ERROR_CODES.put("java.net.SocketException", 9);
        ERROR_CODES.put("java.net.BindException", 10);
        ERROR_CODES.put("java.net.ConnectException", 11);
        ERROR_CODES.put("java.net.NoRouteToHostException", 12);
        ERROR_CODES.put("java.net.PortUnreachableException", 13);
        ERROR_CODES.put("java.net.UnknownHostException", 14);
        ERROR_CODES.put("java.net.UnknownServiceException", 15);
        ERROR_CODES.put("java.net.URISyntaxException", 16);

        // javax.net.ssl
        ERROR_CODES.put("javax.net.ssl.SSLException", 17);
        ERROR_CODES.put("javax.net.ssl.SSLHandshakeException", 18);
        ERROR_CODES.put("javax.net.ssl.SSLKeyException", 19);
        ERROR_CODES.put("javax.net.ssl.SSLPeerUnverifiedException", 20);
        ERROR_CODES.put("javax.net.ssl.SSLProtocolException", 21);

        // java.security
        ERROR_CODES.put("java.security.GeneralSecurityException", 22);
        ERROR_CODES.put("java.security.DigestException", 23);
        ERROR_CODES.put("java.security.InvalidAlgorithmParameterException", 24);
        ERROR_CODES.put("java.security.KeyException", 25);
        ERROR_CODES.put("java.security.InvalidKeyException", 26);
        ERROR_CODES.put("java.security.KeyManagementException", 27);
        ERROR_CODES.put("java.security.KeyStoreException", 28);
        ERROR_CODES.put("java.security.NoSuchAlgorithmException", 29);
        ERROR_CODES.put("java.security.NoSuchProviderException", 30);
        ERROR_CODES.put("java.security.SignatureException", 31);
        ERROR_CODES.put("java.security.UnrecoverableEntryException", 32);
        ERROR_CODES.put("java.security.UnrecoverableKeyException", 33);


        // java.security.cert
        ERROR_CODES.put("java.security.cert.CertificateEncodingException", 34);
        ERROR_CODES.put("java.security.cert.CertificateException", 35);
        ERROR_CODES.put("java.security.cert.CertificateExpiredException", 36);
        ERROR_CODES.put("java.security.cert.CertificateNotYetValidException", 37);
        ERROR_CODES.put("java.security.cert.CertificateParsingException", 38);
        ERROR_CODES.put("java.security.cert.CertificateRevokedException", 39);
        ERROR_CODES.put("java.security.cert.CertPathBuilderException", 40);
        ERROR_CODES.put("java.security.cert.CertPathValidatorException", 41);
        ERROR_CODES.put("java.security.cert.CertStoreException", 42);
        ERROR_CODES.put("java.security.cert.CRLException", 43);
    }

    /**
     * Ignores null or empty data and anything that arrives while muted.
     */
    void appendContent(final String data) {
        if ((!TextUtils.isEmpty(data)) && (!muted)) {
            content.append(data);
        }
    }

    void setUrlParsed(final boolean urlParsed) {
        this.urlParsed = urlParsed;
    }

    /**
     * Zeroes all three timing fields so setRequestStart and updateLatency measure afresh.
     */
    void resetTiming() {
        this.requestStart = 0;
        this.responseStart = 0;
        this.latency = 0;

    }

    /**
     * Additions after the record was made are ignored, so the reported volume stays final.
     */
    void addResponseVolume(final long length) {
        if (!finished) {
            this.responseVolume += length;
        }
    }

    void setFailed(final boolean failed) {
        this.failed = failed;
    }

    public String getDnsARecord() {
        return dnsARecord;
    }

    /**
     * Keeps the first response time and computes latency once from the first request start.
     * Example: requestStart 1000 and now 1250 give 250, and a later call with 1400 leaves it at
     * 250. Before any request start is set, latency stays 0.
     */
    void updateLatency(final long now) {
        if (0 == this.responseStart) {
            this.responseStart = now;
        }

        if ((0 != this.requestStart) && (0 == this.latency)) {
            this.latency = (int) (now - this.requestStart);
        }
    }

    /**
     * Splits the URL into protocol, host, path and query; the query is null when the URL has none.
     * On a malformed URL the error is logged, and the earlier values and urlParsed stay unchanged.
     */
    void parseUrl(final String urlString) {

        try {
            URL url = new URL(urlString);
            this.protocol = url.getProtocol();
            this.domain = url.getHost();
            this.path = url.getPath();
            this.query = url.getQuery();
            urlParsed = true;
        } catch (MalformedURLException e) {
            CrashLogger.logError(e.getMessage());
        }
    }

    void setFinished(final boolean finished) {
        this.finished = finished;
    }

    String getDnsCName() {
        return dnsCName;
    }

    void setRequestVolume(final long requestVolume) {
        this.requestVolume = requestVolume;
    }

    void setDnsARecord(final String dnsARecord) {
        this.dnsARecord = dnsARecord;
    }

    void setMuted(final boolean muted) {
        this.muted = muted;
    }

    String getContent() {
        return this.content.toString();
    }

    /**
     * Negative values are ignored; unlike addResponseVolume, this setter still applies after
     * finishing.
     */
    void setResponseVolume(final long responseVolume) {
        if (0 <= responseVolume) {
            this.responseVolume = responseVolume;
        }
    }

    void setDnsCName(final String dnsCName) {
        this.dnsCName = dnsCName;
    }

    void setMethodSet(final boolean methodSet) {
        this.methodSet = methodSet;
    }

    /**
     * Only the first start counts; later calls are ignored until resetTiming sets it back to 0.
     */
    void setRequestStart(final long requestStart) {
        if (0 == this.requestStart) {
            this.requestStart = requestStart;
        }
    }

    void setNetworkKind(String networkKind) {
        this.networkKind = networkKind;
    }

    void setResponseReceived(final boolean responseReceived) {
        this.responseReceived = responseReceived;
    }

    boolean isUrlParsed() {
        return this.urlParsed;
    }

    void setDomain(final String domain) {
        this.domain = domain;
    }

    boolean isFailed() {
        return this.failed;
    }

    boolean isFinished() {
        return this.finished;
    }

    /**
     * Also sets methodSet, which setMethodSet can later clear on its own.
     */
    void setMethod(final String method) {
        this.method = method;
        this.methodSet = true;
    }

    boolean isMuted() {
        return this.muted;
    }

    void setPath(final String path) {
        this.path = path;
    }

    boolean isMethodSet() {
        return methodSet;
    }

    void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    boolean isResponseReceived() {
        return this.responseReceived;
    }

    void setQuery(final String query) {
        this.query = query;
    }

    String getMethod() {
        return method;
    }

    long getRequestVolume() {
        return requestVolume;
    }

    long getResponseVolume() {
        return responseVolume;
    }

    /**
     * Stamps the current wall-clock time; recordException calls this even on calls that return
     * early.
     */
    void updateLoggingTime() {
        // One formatter serves every request's thread, and SimpleDateFormat is not thread-safe.
        synchronized (timestampFormat) {
            this.loggingTime = timestampFormat.format(new Date());
        }
    }
}
