/*
 * Collects an app's diagnostic data, saves it under the app's private files directory in an
 * "nmscrash" tree, and uploads it to URLs chosen per report type by the config component.
 * initialize() must run first: it creates the app-load, crash and network report objects, sends
 * logs left by an earlier session, and posts the app-load report, whose server reply can start
 * ping and httpstat probes and console log capture. Network request records are written one file
 * each and sent in batches, with the delay between batches taken from the server. Crash and event
 * payloads are only built here and returned as bytes. Whether Flatbuffers is loaded in the native
 * support object decides each payload's format and its file-name suffix.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashLogHandler extends CrashComponent {

    /**
     * Supplies upload URLs, app identity and config values; the constructor requires it to be
     * enabled.
     */
    private CrashReportComponent config;
    /**
     * Its isFlatbuffersLoaded() flag chooses between Flatbuffers and JSON for every payload built
     * here.
     */
    private CrashReportNDKSupport ndkSupport;
    private BreadcrumbComponent breadcrumbs;

    /**
     * Created only by a server "Console-Tracking" reply; each newer reply disables it and puts a
     * new one in its place.
     */
    private ConsoleLogComponent consoleLogger = null;
    /**
     * Numbers the network record files of this process; getAndIncrement gives each write its own
     * three-digit suffix, such as 000, 001, 002.
     */
    private AtomicInteger fileIndex = new AtomicInteger();
    /**
     * True while a delayed batch send is waiting on its timer; every exit of the batch send and
     * each network upload reply set it back to false.
     */
    private AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Gives each saved round file its own suffix, the same way fileIndex does for network files.
     */
    private AtomicInteger roundFileIndex = new AtomicInteger();
    /**
     * Set by the app-load reply handler when the upload failed; sendLoadFile() only resends while
     * it is true.
     */
    private boolean hasPendingLoad = false;
    /**
     * Delay in milliseconds before the next network batch, taken from a numeric "Retry-When" reply
     * header; 0 means send at once.
     */
    private long retryDelay = 0;

    private CrashFormats.ReportHeader appLoadLogDomain;
    private CrashFormats.AppReport networkLogDomain;
    private CrashFormats.CrashReport crashLogDomain;

    /**
     * Static, so every instance shares this one worker thread and round uploads run one after
     * another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Non-null only while metadata retries are pending; RetryCallback and RetryTask create and
     * clear it.
     */
    Timer retryTimer;
    /**
     * Retry budget shared by all metadata uploads of this handler; RetryTask lowers it and no new
     * timer starts once it reaches 0.
     */
    int retriesLeft = 5;

    /**
     * Handles replies to the app-load upload from both sendApploadLog() and sendLoadFile(): it
     * reads control headers, starts probes listed in the reply body, and records whether the saved
     * load file still has to be sent.
     */
    private ApiRequestHandler.ResponseCallback responseHandler = new ApiRequestHandler.ResponseCallback() {
        @Override
        public void onResponse(CrashResult result, Map<String, List<String>> headers, final String resultDataJsonStr) {
            // A "never" value marks NETWORK in the config through setCrashTypeEnabled, which makes
            // isNetworkAllowed() false, so later network records are neither saved nor sent.
            if (headers != null && headers.get("Retry-When") != null) {
                String retryWhenValue = headers.get("Retry-When").get(0);
                if (!TextUtils.isEmpty(retryWhenValue) && retryWhenValue.toLowerCase(Locale.getDefault()).equals("never") ) {
						config.setCrashTypeEnabled(ReportType.NETWORK, true);
                }
            }

            if (headers != null && headers.get("Console-Tracking") != null) {
                String consoleTrackingValue = headers.get("Console-Tracking").get(0);
                if (!TextUtils.isEmpty(consoleTrackingValue)) {
                    // Realtime console tracking also needs a console_udp host in config, and file
                    // tracking needs console_file. Either mode stops and replaces any logger created
                    // by an earlier response.
                    if (consoleTrackingValue.equals("realtime")) {
                        String host = config.getConfigValue("console_udp", null);
                        if (!TextUtils.isEmpty(host)) {
                            if (consoleLogger != null)
                                consoleLogger.disable();
                            consoleLogger = new ConsoleLogComponent(context, config, LogcatReader.LogMode.REALTIME, host);
                            consoleLogger.enable();
                        }
                    }

                    if (consoleTrackingValue.equals("file")) {
                        if (!TextUtils.isEmpty(config.getConfigValue("console_file", null))) {
                            if (consoleLogger != null)
                                consoleLogger.disable();
                            consoleLogger = new ConsoleLogComponent(context, config, LogcatReader.LogMode.FILE, null);
                            consoleLogger.enable();
                        }
                    }
                }
            }

            // The body may list hosts to ping and URLs to time, each with a repeat count; a body
            // that does not parse as JSON only skips these probes, and the result handling below
            // still runs.
            if (!TextUtils.isEmpty(resultDataJsonStr)) {
                try {
                    JSONObject optionObject = new JSONObject(resultDataJsonStr);

                    JSONArray pingHosts = optionObject.optJSONArray("pingHosts");
                    // Defaults to -1 when the key is absent, so pings start only when the reply
                    // gives a count above 0.
                    int pingCount = optionObject.optInt("pingCount", -1);

                    if (pingHosts != null && pingCount > 0) {
                        for (int index = 0; index < pingHosts.length(); index++) {
                            final String host = pingHosts.optString(index, "");

                            if (!TextUtils.isEmpty(host)) {
                                // Each host gets its own log object and monitor, and the callback
                                // uploads that log through sendPing() once the monitor reports it.
                                final CrashFormats.PingLog pingLog = new CrashFormats.PingLog(context, config, host, ndkSupport.isFlatbuffersLoaded());
                                PingMonitor pingMonitor = new PingMonitor(config, ndkSupport.isFlatbuffersLoaded(), pingLog, host, pingCount);
                                pingMonitor.startPing(new PingMonitor.PingCallback() {
                                    @Override
                                    public void onPingResult(CrashFormats.PingLog pingLog) {
                                        sendPing(pingLog);
                                    }
                                });
                            }
                        }
                    }

                    JSONArray httpstatUrls = optionObject.optJSONArray("httpstatUrls");
                    // optInt defaults to 0, so a missing count starts no checks.
                    int httpstatCount = optionObject.optInt("httpstatCount");

                    if (httpstatUrls != null && httpstatCount > 0) {
                        // The checks also need the native httpstat support; without it the listed
                        // URLs are ignored.
                        if (ndkSupport.isHttpstatLoaded()) {
                            for (int index = 0; index < httpstatUrls.length(); index++) {
                                final String url = httpstatUrls.optString(index, "");

                                if (!TextUtils.isEmpty(url)) {
                                    final CrashFormats.HttpStatLog httpStatData = new CrashFormats.HttpStatLog(context, config, url, ndkSupport.isFlatbuffersLoaded());

                                    HttpstatChecker httpstatChecker = new HttpstatChecker(config, ndkSupport.isFlatbuffersLoaded(), httpStatData, url, httpstatCount);

                                    httpstatChecker.startCheck(new HttpstatChecker.ResultCallback() {
                                        @Override
                                        public void onChecked(CrashFormats.HttpStatLog result) {
                                            sendHttpstatLog(result);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                catch (JSONException ignore) {
                }
            }

            // A result code of 0 counts as success; any other code keeps the saved load file so
            // that sendLoadFile() can try again.
            if (result.getCode() != 0) {
                hasPendingLoad = true;
            }
            else {
                hasPendingLoad = false;
                // The report was delivered, so its saved copy under load/ is no longer needed.
                deleteLoadFiles();
            }
        }
    };

    /**
     * Fails with a plain Exception when the context or native support is null, or when the config
     * or breadcrumb component is not enabled; context is the field inherited from CrashComponent.
     */
    CrashLogHandler(Context context, CrashReportComponent config, CrashReportNDKSupport ndkSupport, BreadcrumbComponent breadcrumbComponent) throws Exception {
        if (context == null || !ReflectionUtils.isComponentEnabled(config)
                || ndkSupport == null || !ReflectionUtils.isComponentEnabled(breadcrumbComponent)) {
            throw new Exception("Invalid construct arguments.");
        }

        this.context = context;
        this.config = config;
        this.ndkSupport = ndkSupport;
        this.breadcrumbs = breadcrumbComponent;
    }

    /**
     * Reply handler for metadata uploads: on a server or connection failure it starts one timer
     * that resends the same metadata every 10 seconds until a send succeeds or the retry budget
     * runs out.
     */
    class RetryCallback implements ApiRequestHandler.ResponseCallback {
        final CrashFormats.ContextLog metaInfo;
        final CrashLogHandler handler;

        RetryCallback(CrashLogHandler handler, CrashFormats.ContextLog metaInfo) {
            this.handler = handler;
            this.metaInfo = metaInfo;
        }

        @Override
        public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
            // A success from any attempt, the first or a retry, stops the timer.
            if (result.getCode() == 0) {
                if (handler.retryTimer != null) {
                    handler.retryTimer.cancel();
                    handler.retryTimer = null;
                }
            }
            else if (result.getStatusCode() >= 500
                    || result.getCode() == ApiRequestHandler.RESULT_CONNECTION_FAILED
                    || result.getCode() == ApiRequestHandler.RESULT_SERVER_ERROR) {
                // If a timer is already running, this failure comes from one of its retries, so no
                // second timer starts. With 5 retries left, the resends happen at 10, 20, 30, 40
                // and 50 seconds.
                if (handler.retryTimer == null && handler.retriesLeft != 0) {
                    handler.retryTimer = new Timer();
                    handler.retryTimer.scheduleAtFixedRate(new RetryTask(this), 10000, 10000);
                }
            }
        }

        /**
         * Each run resends the metadata. sendMetaInfo() builds a new RetryCallback for it, which
         * sees the running timer and leaves it alone.
         */
        class RetryTask extends TimerTask {
            final RetryCallback callback;

            RetryTask(RetryCallback callback) {
                this.callback = callback;
            }
            @Override
            public void run() {
                callback.handler.sendMetaInfo(callback.metaInfo);

                // The count drops after the send is started, not after its reply, so a success on
                // the fifth attempt still brings the budget to 0.
                callback.handler.retriesLeft--;

                if (callback.handler.retriesLeft == 0) {
                    callback.handler.retryTimer.cancel();
                    callback.handler.retryTimer = null;
                }
            }
        }
    }

    /**
     * Builds the stack text for a crash report. For non-NDK crashes it is the printed trace of the
     * throwable and each of its causes, followed by a dump of every live thread; the result is
     * empty when the throwable is null or has no frames. For NDK crashes only the thread dump is
     * produced.
     */
    private String buildStackTrace(CrashType crashType, Throwable tr) {
        String retStack = "";

        if (!CrashType.NDK.equals(crashType)) {
            if (tr != null && tr.getStackTrace().length != 0) {
                StringWriter strWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(strWriter);

                Throwable cause = tr;

                // printStackTrace is called on the throwable and then on each cause in turn, until
                // getCause() returns null.
                while (cause != null) {
                    cause.printStackTrace(printWriter);
                    cause = cause.getCause();
                }

                String causeStack = strWriter.toString();
                printWriter.close();

                StringBuilder stackBuilder = new StringBuilder();

                stackBuilder.append(causeStack);

                // getAllStackTraces is used only for its key set; each thread's frames are read
                // again through thread.getStackTrace(), so they can differ from the map's
                // snapshot.
                Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

                if (null != threads) {
                    stackBuilder.append("\n");
                    int i = 1;
                    for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                        Thread thread = threadEntry.getKey();
                        // Threads are numbered from 1 in the map's order, and a blank line follows
                        // each block, for example "Thread 1:", then the name and state line, then
                        // one frame per line.
                        stackBuilder.append("Thread " + i++ + ":\n");
                        stackBuilder.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");

                        StackTraceElement[] ste = thread.getStackTrace();
                        for (StackTraceElement s : ste) {
                            stackBuilder.append(s.toString() + "\n");
                        }

                        stackBuilder.append("\n");
                    }
                }

                retStack = stackBuilder.toString();
            }
        }
        else {
            StringBuilder stackBuilder = new StringBuilder();

            Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

            if (null != threads) {
                int i = 1;
                for (Map.Entry<Thread, StackTraceElement[]> threadEntry : threads.entrySet()) {
                    Thread thread = threadEntry.getKey();
                    stackBuilder.append("Thread " + i++ + ":\n");
                    stackBuilder.append("Thread Name : " + thread.getName() + " / Thread state : " + thread.getState().name() + "\n");

                    StackTraceElement[] ste = thread.getStackTrace();
                    for (StackTraceElement s : ste) {
                        stackBuilder.append(s.toString() + "\n");
                    }

                    stackBuilder.append("\n");
                }
            }

            retStack = stackBuilder.toString();
        }

        return retStack;
    }

    /**
     * Uploads one finished ping result. The identity headers come from the log object itself, not
     * from the current config, and the reply is ignored.
     */
    private void sendPing(final CrashFormats.PingLog pingLog) {
        if (null == pingLog) {
            return;
        }

        String pingTargetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            pingTargetUrl = config.getUrlForType(ReportType.PING);
        }

        if (TextUtils.isEmpty(pingTargetUrl)) {
            CrashLogger.logError("Invalid Ping URL. Do nothing.");
            return;
        }

        ApiRequestHandler.ResponseCallback callback = new ApiRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
            }
        };

        CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
        headersBuilder.setGameCode(pingLog.getGameCd());
        headersBuilder.setSessionKey(pingLog.getSessionKey());
        headersBuilder.setAppVersion(pingLog.getVersion());
        headersBuilder.setBuildCode(pingLog.getBuildCode());
        headersBuilder.setMarketName(pingLog.getMarketName());

        byte[] pingBytes;

        // The content-format header has to match the body, so it is set in the same branch that
        // picks the encoding.
        if (ndkSupport.isFlatbuffersLoaded()) {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
            pingBytes = DeviceInfo.gzipBytes(pingLog.toFlatbuffers());
        }
        else {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
            pingBytes = DeviceInfo.gzipBytes(pingLog.toJson());
        }

        Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
        CrashReportApi.sendBytes(pingTargetUrl, "POST", pingBytes, headersMap, callback);
    }

    /**
     * Posts a network report that holds a batch of request records. willSchedule is true for live
     * batches, whose identity headers come from the current config, and false for saved records of
     * an earlier session, whose headers come from the report itself. Nothing is sent while NETWORK
     * uploads are turned off.
     */
    private void sendNetworkLog(final boolean isFlatbuffers, CrashFormats.AppReport networkRecords, final boolean willSchedule) {
        if (isNetworkAllowed()) {
            String netLogTargetUrl = "";
            if (ReflectionUtils.isComponentEnabled(config)) {
                netLogTargetUrl = config.getUrlForType(ReportType.NETWORK);
            }

            if (TextUtils.isEmpty(netLogTargetUrl)) {
                // The batch is dropped here, so the flag is cleared or later records could never
                // schedule another send.
                scheduled.set(false);
                CrashLogger.logError("Invalid LatencyURL. Do nothing.");
                return;
            }

            ApiRequestHandler.ResponseCallback callback = new ApiRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
                    // "never" turns NETWORK uploads off. Any other value is read as seconds until
                    // the next batch, so "30" gives a retryDelay of 30000; a value that is not a
                    // number gives 0, which means send at once.
                    if (headers != null && headers.get("Retry-When") != null) {
                        String retryWhenValue = headers.get("Retry-When").get(0);
                        if (!TextUtils.isEmpty(retryWhenValue)) {
                            if (retryWhenValue.toLowerCase(Locale.getDefault()).equals("never")) {
                                    config.setCrashTypeEnabled(ReportType.NETWORK, true);
                            }
                            else {
                                try {
                                    retryDelay = Long.parseLong(retryWhenValue) * 1000;
                                } catch(NumberFormatException e) {
                                    retryDelay = 0;
                                }
                            }
                        }
                    }

                    // The flag is cleared on every reply, so the next saved record can schedule a
                    // new send.
                    scheduled.set(false);
                }
            };

            CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
            if (willSchedule) {
                headersBuilder.setGameCode(config.getAppKey());
                headersBuilder.setSessionKey(config.getSessionId());
                headersBuilder.setAppVersion(config.getAppVersion());
                headersBuilder.setBuildCode(config.getBuildCode());
                headersBuilder.setMarketName(config.getMarketName());
            }
            else {
                headersBuilder.setGameCode(networkRecords.getGameCd());
                headersBuilder.setSessionKey(networkRecords.getSessionKey());
                headersBuilder.setAppVersion(networkRecords.getVersion());
                headersBuilder.setBuildCode(networkRecords.getBuildCode());
                headersBuilder.setMarketName(networkRecords.getMarketName());
            }

            byte[] netLogBytes;

            // Flatbuffers is used only when the library is loaded and the records are Flatbuffers
            // files as well; otherwise the JSON form is sent.
            if (ndkSupport.isFlatbuffersLoaded() && isFlatbuffers) {
                headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
                netLogBytes = DeviceInfo.gzipBytes(networkRecords.toFlatbuffers());
            }
            else {
                headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
                netLogBytes = DeviceInfo.gzipBytes(networkRecords.toJson());
            }

            Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
            CrashReportApi.sendBytes(netLogTargetUrl, "POST", netLogBytes, headersMap, callback);
        }
    }

    /**
     * Keeps the gzipped app-load report as load/<sessionId>, with ".fbs" added in Flatbuffers
     * mode, so sendLoadFile() can resend it after a failure.
     */
    private void saveLoadFile(boolean fbsEnabled, byte[] loadData) throws IOException {
        if (null != loadData && loadData.length >= 0) {
            String sessionId = CrashComponent.sessionId;

            CrashFileUtils.writeFile(loadData,
                    fbsEnabled ?
                            new File(context.getFilesDir(), "/nmscrash/" + "/load/" + sessionId + ".fbs") :
                            new File(context.getFilesDir(), "/nmscrash/" + "/load/" + sessionId));
        }
    }

    private void deleteFiles(File[] files) {
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Saves a failed round upload as round/<sessionId>.<index>, with ".fbs" added in Flatbuffers
     * mode; for session "abc" and index 3 that is "abc.003.fbs".
     */
    private void saveRoundFile(boolean fbsEnabled, byte[] loadData) throws IOException {
        if (null != loadData && loadData.length >= 0) {
            String sessionId = CrashComponent.sessionId;

            CrashFileUtils.writeFile(loadData,
                    fbsEnabled ?
                            new File(context.getFilesDir(), "/nmscrash/" + "/round/" + sessionId + "." + String.format("%03d", roundFileIndex.getAndIncrement()) + ".fbs") :
                            new File(context.getFilesDir(), "/nmscrash/" + "/round/" + sessionId + "." + String.format("%03d", roundFileIndex.getAndIncrement())));
        }
    }

    private File[] listNetworkFiles() {
        File path = new File(context.getFilesDir(), "/nmscrash/" + "/network/");
        return path.listFiles();
    }

    /**
     * The names run against each other: a true "enabled" flag for NETWORK in the config means
     * network records are blocked.
     */
    private boolean isNetworkAllowed() {
        return !config.isCrashTypeEnabled(ReportType.NETWORK);
    }

    private void deleteLoadFiles() {
        File path = new File(context.getFilesDir(), "/nmscrash/" + "/load/");
        File[] list = path.listFiles();

        for (File f : list) {
            f.delete();
        }
    }

    private void deleteRoundFiles() {
        File path = new File(context.getFilesDir(), "/nmscrash/" + "/round/");
        File[] list = path.listFiles();

        for (File f : list) {
            f.delete();
        }
    }

    /**
     * Sends the network records left by earlier sessions, found as files whose names do not
     * contain the current session id. They are wrapped in a report rebuilt from the network info
     * that the config stored for the previous session.
     */
    private void sendSavedNetworkLogs() {
        String sessionId = CrashComponent.sessionId;

        if (TextUtils.isEmpty(sessionId)) {
            return;
        }

        File path = new File(context.getFilesDir(), "/nmscrash/" + "/network/");
        File[] files = path.listFiles();

        ArrayList<File> newFiles = new ArrayList<>();
        for (File file : files) {
            if (!file.getName().contains(sessionId)) {
                newFiles.add(file);
            }
        }

        if (newFiles.size() > 0) {
            File[] newFilesArray = newFiles.toArray(new File[newFiles.size()]);
            ArrayList<byte[]> fileContents = new ArrayList<>();

            for (File f : newFilesArray) {
                byte[] data = CrashFileUtils.readFile(f);
                // Flatbuffers files must pass verification before they are sent; JSON files are
                // added as read.
                if (!f.getName().contains("fbs") || FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.NETWORK_LOG_DATA, data)) {
                    fileContents.add(data);
                }
            }

            String previousNetworkInfo = config.getPreviousNetworkInfo();

            if (!TextUtils.isEmpty(previousNetworkInfo)) {
                try {
                    CrashFormats.AppReport request = new CrashFormats.AppReport(config, previousNetworkInfo);
                    request.setBreadcrumbs(fileContents);

                    // The format of the whole set is taken from the name of the first file only.
                    sendNetworkLog(newFiles.get(0).getName().contains("fbs"), request, false);
                }
                catch (JSONException e) {}
            }

            // The old files are deleted right after the send starts, whatever its reply is, and
            // also when no previous network info was stored.
            deleteFiles(newFiles.toArray(newFilesArray));
        }
    }

    /**
     * Sends the app-load report for this session. The gzipped bytes are saved to disk first, so a
     * failed upload leaves a copy that sendLoadFile() can resend; the shared responseHandler
     * decides whether that copy stays. Returns false when there is no URL, no data, or the copy
     * cannot be saved.
     */
    private boolean sendApploadLog() {
        String apploadTargetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            apploadTargetUrl = config.getUrlForType(ReportType.LOAD);
        }

        if (TextUtils.isEmpty(apploadTargetUrl)) {
            CrashLogger.logError("Invalid ApploadURL. Do nothing.");
            return false;
        }

        byte[] apploadData = appLoadLogDomain.toBytes();

        if (null == apploadData || apploadData.length <= 0) {
            return false;
        }

        byte[] gzippedApploadData = DeviceInfo.gzipBytes(apploadData);

        try {
            saveLoadFile(ndkSupport.isFlatbuffersLoaded(), gzippedApploadData);
        } catch (IOException e) {
            CrashLogger.logError("Error to save ApploadLog");
            return false;
        }

        CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
        headersBuilder.setGameCode(config.getAppKey());
        headersBuilder.setSessionKey(config.getSessionId());
        headersBuilder.setAppVersion(config.getAppVersion());
        headersBuilder.setBuildCode(config.getBuildCode());
        headersBuilder.setMarketName(config.getMarketName());

        if (ndkSupport.isFlatbuffersLoaded()) {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
        }
        else {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
        }

        Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
        CrashReportApi.sendBytes(apploadTargetUrl, "POST", gzippedApploadData, headersMap, responseHandler);

        return true;
    }

    /**
     * Uploads one captured console log file. When console_current/ holds files, the last one
     * listed is moved into console_last/ and sent, and the other current files and all older last
     * files are deleted. Otherwise the last file already in console_last/ is sent again.
     * File.listFiles gives no ordering, so "last" means last in the listing.
     */
    private void sendConsoleFiles() {
        String consoleUrl = config.getConfigValue("console_file", null);
        if (TextUtils.isEmpty(consoleUrl)) {
            return;
        }

        File currentPath = new File(context.getFilesDir(), "/nmscrash/" + "/console_current/");
        File lastPath = new File(context.getFilesDir(), "/nmscrash/" + "/console_last/");

        File[] currentFiles = currentPath.listFiles();
        File[] lastFiles = lastPath.listFiles();

        if (currentFiles != null && currentFiles.length > 0) {
            if (currentFiles.length > 1) {
                for (int index = 0; index < (currentFiles.length - 1); index++) {
                    CrashFileUtils.deleteFile(currentFiles[index]);
                }
            }

            if (lastFiles != null && lastFiles.length > 0) {
                for (File delFile : lastFiles) {
                    CrashFileUtils.deleteFile(delFile);
                }
            }

            File sendFile = currentFiles[currentFiles.length - 1];
            File newFile = new File(context.getFilesDir(), "/nmscrash/" + "/console_last/" + sendFile.getName());
            sendFile.renameTo(newFile);

            // The upload path is the console URL followed by the app key, "android" and the user
            // name, each separated by "/".
            CrashReportApi.uploadLogFile(consoleUrl + "/" + config.getAppKey() + "/android/" + config.getUserName(), newFile);
        }
        else {
            if (lastFiles != null && lastFiles.length > 0) {
                if (lastFiles.length > 1) {
                    for (int index = 0; index < (lastFiles.length - 1); index++) {
                        CrashFileUtils.deleteFile(lastFiles[index]);
                    }
                }

                File sendFile = lastFiles[lastFiles.length - 1];
                CrashReportApi.uploadLogFile(consoleUrl + "/" + config.getAppKey() + "/android/" + config.getUserName(), sendFile);
            }
        }
    }

    /**
     * Sends one batch once at least "networklog_count" record files exist; the default count is 1.
     * For a count of 3 with 5 files, the files at indexes 2, 1 and 0 are read in that order, and
     * then all 5 listed files are deleted. It is synchronized with saveNetworkLog, so a file is
     * not written while the batch is being collected.
     */
    synchronized private void sendNetworkLogBatch() {
        int batchCount = Integer.parseInt(config.getConfigValue("networklog_count", "1"));
        final File[] networkFiles = listNetworkFiles();

        final int networkLength = networkFiles.length;
        if (networkLength < batchCount) {
            scheduled.set(false);
            return;
        }

        String netLogTargetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            netLogTargetUrl = config.getUrlForType(ReportType.NETWORK);
        }

        if (TextUtils.isEmpty(netLogTargetUrl)) {
            scheduled.set(false);
            CrashLogger.logError("Invalid LatencyURL. Do nothing.");
            return;
        }

        final ArrayList<byte[]> fileContents = new ArrayList<>();
        for (int index = 0; index < batchCount; index++) {
            // Counts down from batchCount - 1 to 0, so the records are added in reverse of the
            // listing order.
            final int fileIndex = batchCount - 1 - index;
            byte[] data = CrashFileUtils.readFile(networkFiles[fileIndex]);

            // The first file's name decides for every file in the batch whether Flatbuffers
            // verification applies.
            if (networkFiles[0].getName().contains("fbs")) {
                if (FlatbuffersUtils.verifyData(FlatbuffersUtils.LogType.NETWORK_LOG_DATA, data)) {
                    fileContents.add(data);
                }
            }
            else {
                fileContents.add(CrashFileUtils.readFile(networkFiles[fileIndex]));
            }
        }

        deleteFiles(networkFiles);

        // If every Flatbuffers record failed verification there is nothing to send, and the flag
        // is cleared so that a later record can schedule again.
        if (fileContents.size() == 0) {
            scheduled.set(false);
            return;
        }

        // The shared network report object is reused, and its breadcrumb list is replaced by this
        // batch before sending.
        networkLogDomain.setBreadcrumbs(fileContents);
        sendNetworkLog(networkFiles[0].getName().contains("fbs"), networkLogDomain, true);
    }

    /**
     * Triggered after each saved network record. With a server-given delay and no send already
     * waiting, the batch check is deferred by retryDelay on a new Timer; otherwise it runs at once
     * on the caller's thread.
     */
    private void scheduleNetworkSend() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                sendNetworkLogBatch();
            }
        };

        if (!scheduled.get() && retryDelay != 0) {
            Timer timer = new Timer();
            timer.schedule(task, retryDelay);
            scheduled.set(true);
        }
        else {
            sendNetworkLogBatch();
        }
    }

    /**
     * Only updates report objects that initialize() has already created; the app-load report
     * object keeps its session key.
     */
    public void setSessionId(String sessionId) {
        if (networkLogDomain != null) {
            networkLogDomain.setSessionKey(sessionId);
        }

        if (crashLogDomain != null) {
            crashLogDomain.setSessionKey(sessionId);
        }
    }

    /**
     * Splits the URL into protocol, host, path and query for saveNetworkLog() and passes empty DNS
     * fields and the config's current network type; a null url throws.
     */
    void recordHttpRequest(String method, URL url, int httpStatusCode, long reqStartDatetime, long reqEndDatetime, int originalErrCode, Exception originalError) {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return;
        }

        saveNetworkLog(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), method,
                originalErrCode, httpStatusCode, reqEndDatetime, reqStartDatetime, originalError, "", "", config.getNetworkType());
    }

    /* package */ void sendHttpstatLog(CrashFormats.HttpStatLog httpStatData) {
        if (httpStatData == null) {
            return;
        }

        String targetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            targetUrl = config.getUrlForType(ReportType.HTTPSTAT);
        }

        if (TextUtils.isEmpty(targetUrl)) {
            CrashLogger.logError("Invalid Httpstat URL. Do nothing.");
            return;
        }

        ApiRequestHandler.ResponseCallback callback = new ApiRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
            }
        };

        CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
        headersBuilder.setGameCode(httpStatData.getGameCd());
        headersBuilder.setSessionKey(httpStatData.getSessionKey());
        headersBuilder.setAppVersion(httpStatData.getVersion());
        headersBuilder.setBuildCode(httpStatData.getBuildCode());
        headersBuilder.setMarketName(httpStatData.getMarketName());

        byte[] httpstatBytes;

        if (ndkSupport.isFlatbuffersLoaded()) {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
            httpstatBytes = DeviceInfo.gzipBytes(httpStatData.toFlatbuffers());
        }
        else {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
            httpstatBytes = DeviceInfo.gzipBytes(httpStatData.toJson());
        }

        Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
        CrashReportApi.sendBytes(targetUrl, "POST", httpstatBytes, headersMap, callback);
    }

    /* package */ void sendMetaInfo(final CrashFormats.ContextLog metainfo) {
        if (metainfo == null) {
            return;
        }

        String metainfoTargetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            metainfoTargetUrl = config.getUrlForType(ReportType.METAINFO);
        }

        if (TextUtils.isEmpty(metainfoTargetUrl)) {
            CrashLogger.logError("Invalid MetaInfo URL. Do nothing.");
            return;
        }

        ApiRequestHandler.ResponseCallback callback = new RetryCallback(this, metainfo);

        CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
        headersBuilder.setGameCode(metainfo.getGameCd());
        headersBuilder.setSessionKey(metainfo.getSessionKey());
        headersBuilder.setBuildCode(metainfo.getBuildCode());
        headersBuilder.setMarketName(metainfo.getMarketName());

        byte[] metainfoBytes;

        if (ndkSupport.isFlatbuffersLoaded()) {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
            metainfoBytes = DeviceInfo.gzipBytes(metainfo.toFlatbuffers());
        }
        else {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
            metainfoBytes = DeviceInfo.gzipBytes(metainfo.toJson());
        }

        Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
        CrashReportApi.sendBytes(metainfoTargetUrl, "POST", metainfoBytes, headersMap, callback);
    }

    /* package */ synchronized boolean saveNetworkLog(String protocol, String hostname, String path, String queryString, String method,
                           int responseCode, int latency, long requestVolume, long responseVolume, Exception exception, String dnsCName, String dnsARecord, String networkType) {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return false;
        }

        if (!isNetworkAllowed() || latency >= 30000) {
            // 조건 불만족 시 아무 행동도 취하지 않음
            // Nothing to do
        }
        else {
            String sessionId = CrashComponent.sessionId;
            String fullPath;

            if (TextUtils.isEmpty(sessionId)) {
                return false;
            }

            // An exception replaces the given response code: its canonical class name is looked up
            // in the shared error code table, and classes not listed there get code 1.
            if (exception != null) {
                String className = exception.getClass().getCanonicalName();
                Integer mappedCode = NetworkEventData.ERROR_CODES.get(className);
                if (mappedCode != null) {
                    responseCode = mappedCode;
                }
                else {
                    responseCode = 1;
                }
            }

            if (null == queryString) {
                fullPath = path;
            } else {
                fullPath = path + "?" + queryString;
            }

            CrashFormats.NetworkBreadcrumb request = new CrashFormats.NetworkBreadcrumb(protocol, hostname, fullPath, method,
                    responseCode, "", latency, requestVolume, responseVolume, networkType, DeviceInfo.getElapsedTime(), dnsCName, dnsARecord, ndkSupport.isFlatbuffersLoaded());

            // The same record is also left as a breadcrumb, so crash reports built later can
            // include it.
            if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                breadcrumbs.leaveBreadcrumb(null, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_NETWORK_EVENT, request);
            }

            byte[] networkLogBytes = request.toBytes();

            if (null == networkLogBytes || networkLogBytes.length <= 0) {
                return false;
            }

            // Names the file after the session and a running index, for example "abc.fbs.007" in
            // Flatbuffers mode or "abc.007" otherwise. The session id in the name is how
            // sendSavedNetworkLogs() later tells old sessions from the current one.
            File logFilePath = ndkSupport.isFlatbuffersLoaded() ?
                    new File(context.getFilesDir(), "/nmscrash/" + "/network/" + sessionId + ".fbs." + String.format("%03d", fileIndex.getAndIncrement())) :
                    new File(context.getFilesDir(), "/nmscrash/" + "/network/" + sessionId + "." + String.format("%03d", fileIndex.getAndIncrement()));

            try {
                CrashFileUtils.writeFile(networkLogBytes, logFilePath);
            } catch (IOException e) {
                CrashLogger.logError("Error to save networkLogData!");
                return false;
            }

            scheduleNetworkSend();
            return true;
        }

        return false;
    }

    /* package */ byte[] buildCrashLog(final boolean islogging, final Context context, final CrashType crashType,
                                       final long crashDatetime, final Throwable tr, String stackInput, final int errorCode, final String ndkDumpPath, String nativeUnwind) {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return new byte[]{};
        }

        String logcat = "";

        // The logcat is captured only when the line limit is positive and either logcat option in
        // the config is on.
        int lineLimit = config.getLogcatLineLimit();
        if (lineLimit > 0) {
            if (config.getConfigCopy().getLogcatLogReporting() || config.isLogcatLogging()) {
                logcat = DeviceInfo.getLogcat(lineLimit);
            }
        }

        long totalMemoryMb = DeviceInfo.getTotalMemoryMb(context);
        long availableMemoryMb = DeviceInfo.getAvailableMemoryMb(context);
        long freeJavaHeapMb = DeviceInfo.getFreeJavaHeapMb();
        long maxJavaHeapMb = DeviceInfo.getMaxJavaHeapMb();
        long totalInternalMb = DeviceInfo.getTotalMb(false, "");
        long availableInternalMb = DeviceInfo.getAvailableMb(false, "");
        // External storage values stay -1 when the device reports no external storage path.
        long totalExternalMb = -1;
        long availableExternalMb = -1;

        String externalPath = DeviceInfo.getExternalStoragePath(context);

        if (!TextUtils.isEmpty(externalPath)) {
            totalExternalMb = DeviceInfo.getTotalMb(true, externalPath);
            availableExternalMb = DeviceInfo.getAvailableMb(true, externalPath);
        }

        long nativeHeapSizeMb = DeviceInfo.getNativeHeapSizeMb();
        long nativeHeapAllocatedMb = DeviceInfo.getNativeHeapAllocatedMb();
        long nativeHeapFreeMb = DeviceInfo.getNativeHeapFreeMb();
        String mccmnc = config.getMccMnc();

        int battery = DeviceInfo.getBatteryLevelPercent(context);
        int orientation = DeviceInfo.getScreenOrientation(context);

        int type = CrashType.getCode(crashType);

        String stackStr;
        String errorSummary;

        // For custom reports the throwable's message is the summary and the caller's stack text is
        // used as given; a null throwable here throws NullPointerException.
        if (CrashType.CUSTOM.equals(crashType)) {
            errorSummary = tr.getMessage();
            stackStr = stackInput;
        }
        else {
            // A throwable takes precedence over stackInput; with neither, buildStackTrace gives a
            // plain thread dump for NDK crashes and an empty string for other types.
            if (tr != null) {
                stackStr = buildStackTrace(crashType, tr);
            }
            else if (!TextUtils.isEmpty(stackInput)) {
                stackStr = stackInput;
            }
            else {
                stackStr = buildStackTrace(crashType, null);
            }

            // The native unwind text is used as the summary for NDK crashes, with "N/A" when it is
            // empty; other types take the summary out of the stack text.
            if (crashType == CrashType.NDK) {
                if (!TextUtils.isEmpty(nativeUnwind)) {
                    errorSummary = nativeUnwind;
                } else {
                    errorSummary = "N/A";
                }
            } else {
                errorSummary = DeviceInfo.extractErrorSummary(stackStr);
            }

        }

        ArrayList<byte[]> bcList = new ArrayList<>();

        // For these types the current session's breadcrumbs go into the report; for the rest the
        // current breadcrumbs are rotated to "last" and the report gets an empty list.
        if (CrashType.ANR.equals(crashType) ||
                CrashType.JAVA_CHECKED.equals(crashType) ||
                CrashType.UNITY_CHECKED.equals(crashType) ||
                CrashType.UNITY_UNCHECKED.equals(crashType) ||
                CrashType.CUSTOM.equals(crashType)) {
            if (ReflectionUtils.isComponentEnabled(breadcrumbs)) {
                bcList = breadcrumbs.loadBreadcrumbs(BreadcrumbComponent.BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
            }
            else {
                bcList = new ArrayList<byte[]>();
            }
        }
        else {
            breadcrumbs.rotateCurrentToLast();
        }

        int oomErrCode = errorCode;

        // Any NDK error code other than -1 is reported as a native out-of-memory code, and a Java
        // OutOfMemoryError as a VM out-of-memory code; otherwise the given code is kept.
        if (CrashType.NDK.equals(crashType) && errorCode != -1) {
            oomErrCode = OutOfMemoryType.NATIVE_OUT_OF_MEMORY.code;
        }
        else if (tr != null && tr.getClass().getCanonicalName().equals("java.lang.OutOfMemoryError")) {
            oomErrCode = OutOfMemoryType.VM_OUT_OF_MEMORY.code;
        }

        crashLogDomain.populate(crashDatetime, oomErrCode, type, errorSummary, stackStr,
                ndkDumpPath, bcList, availableMemoryMb, totalMemoryMb, freeJavaHeapMb, maxJavaHeapMb,
                totalInternalMb, availableInternalMb, totalExternalMb, availableExternalMb, nativeHeapSizeMb,
                nativeHeapAllocatedMb, nativeHeapFreeMb, mccmnc, battery, orientation, logcat,
                null, null, null, -1);

        if (islogging) {
            return crashLogDomain.toJsonCompact();
        }
        else {
            return crashLogDomain.toBytes();
        }
    }

    /**
     * Builds a small event summary; the level text is parsed as an integer, so "3" gives 3 and a
     * value that is not a number, such as "warn", gives -1.
     */
    byte[] buildEventLog(final boolean islogging, String codeStr, String level, long datetime, String sessionId) {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return new byte[]{};
        }

        int intCode;
        try {
            intCode = Integer.parseInt(level);
        }
        catch (java.lang.NumberFormatException ignore) {
            intCode = -1;
        }

        final CrashFormats.CrashSummary eventSummary = new CrashFormats.CrashSummary(config.getAppKey(), codeStr, intCode, datetime, sessionId, config.getBuildCode(), config.getMarketName(), islogging);
        return eventSummary.toBytes();
    }

    public void setUserId(String userId) {
        if (networkLogDomain != null) {
            networkLogDomain.setUserKey(userId);
        }

        if (crashLogDomain != null) {
            crashLogDomain.setUserKey(userId);
        }
    }

    /**
     * Only clears the enabled flag; a running console logger or retry timer is left as it is.
     */
    public void disable() {
        enabled.set(false);
    }

    /**
     * Must run once before the other methods: it creates the report objects they use and sets
     * enabled only after every step has succeeded. A second call while enabled disables the
     * component instead of running again, and any exception on the way also leaves it disabled.
     */
    public void initialize() {
        try {
            if (isEnabled()) {
                CrashLogger.logError("Exception occurred during BreadcrumbComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }

            // Load and round files from earlier runs are removed before this session writes its
            // own.
            deleteLoadFiles();
            deleteRoundFiles();

            appLoadLogDomain = new CrashFormats.ReportHeader(config, ndkSupport.isFlatbuffersLoaded());
            crashLogDomain = new CrashFormats.CrashReport(context, config, ndkSupport.isFlatbuffersLoaded());
            networkLogDomain = new CrashFormats.AppReport(context, config, ndkSupport.isFlatbuffersLoaded());

            // This has to run before setPreviousNetworkInfo, because it rebuilds the old session's
            // report from the stored info that the next line overwrites with the current session's
            // info.
            sendSavedNetworkLogs();

            config.setPreviousNetworkInfo(networkLogDomain.toJsonString());

            sendConsoleFiles();
            // Its boolean result is ignored; if the report fails, initialization still completes.
            sendApploadLog();

            enabled.set(true);

            CrashLogger.logInfo(CrashLogHandler.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        }
        catch (Exception e) {
            CrashLogger.logError("Exception occurred during LogHandlerComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    void flushConsole() {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return;
        }

        if (consoleLogger != null) {
            consoleLogger.flushLogs();
        }
    }

    /**
     * Resends the first file in load/ after an earlier app-load upload failed. Its format header
     * follows the file name instead of the current Flatbuffers state, and the reply goes through
     * responseHandler, which deletes the file or keeps it pending.
     */
    boolean sendLoadFile() {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return false;
        }

        if (!hasPendingLoad) {
            return false;
        }

        String apploadTargetUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            apploadTargetUrl = config.getUrlForType(ReportType.LOAD);
        }

        if (TextUtils.isEmpty(apploadTargetUrl)) {
            CrashLogger.logError("Invalid ApploadURL. Do nothing.");
            scheduled.set(false);
            return false;
        }

        File path = new File(context.getFilesDir(), "/nmscrash/" + "/load/");
        // A null listing, when the directory is missing, makes this line throw.
        if (path.listFiles().length < 1) {
            return false;
        }

        File saved = path.listFiles()[0];
        byte[] data = CrashFileUtils.readFile(saved);

        CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
        headersBuilder.setGameCode(config.getAppKey());
        headersBuilder.setSessionKey(config.getSessionId());
        headersBuilder.setAppVersion(config.getAppVersion());
        headersBuilder.setBuildCode(config.getBuildCode());
        headersBuilder.setMarketName(config.getMarketName());

        if (saved.getName().contains("fbs")) {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
        }
        else {
            headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
        }

        Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
        CrashReportApi.sendBytes(apploadTargetUrl, "POST", data, headersMap, responseHandler);
        return true;
    }

    /**
     * Posts every saved round file; each one is deleted only when its own upload succeeds, so
     * failed ones stay on disk for the next call.
     */
    boolean sendRoundFiles() {
        if (!isEnabled()) {
            CrashLogger.logError("LogHandlerComponent is not available.");
            return false;
        }

        String roundUrl = "";
        if (ReflectionUtils.isComponentEnabled(config)) {
            roundUrl = config.getUrlForType(ReportType.ROUND);
        }

        if (TextUtils.isEmpty(roundUrl)) {
            CrashLogger.logError("Invalid RoundURL. Do nothing.");
            scheduled.set(false);
            return false;
        }

        File path = new File(context.getFilesDir(), "/nmscrash/" + "/round/");
        if (path.listFiles().length < 1) {
            return false;
        }

        File[] roundFiles = path.listFiles();

        for (final File roundFile : roundFiles) {
            byte[] data = CrashFileUtils.readFile(roundFile);

            CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
            headersBuilder.setGameCode(config.getAppKey());
            headersBuilder.setSessionKey(config.getSessionId());
            headersBuilder.setAppVersion(config.getAppVersion());
            headersBuilder.setBuildCode(config.getBuildCode());
            headersBuilder.setMarketName(config.getMarketName());

            if (roundFile.getName().contains("fbs")) {
                headersBuilder.setContentFormat(CrashHeaders.ContentFormat.FlatbuffersV4);
            }
            else {
                headersBuilder.setContentFormat(CrashHeaders.ContentFormat.Json);
            }

            Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
            CrashReportApi.sendBytes(roundUrl, "POST", data, headersMap, new ApiRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
                    if (result.getCode() == 0) {
                        roundFile.delete();
                    }
                }
            });
        }

        return true;
    }

    /**
     * Does nothing unless round logging is on in the config. Otherwise a round report is built on
     * the shared executor as a copy of the app-load report stamped with the current user, time and
     * network type, so the stored app-load report itself is left unchanged. When the upload fails,
     * the gzipped bytes are saved as a round file for sendRoundFiles().
     */
    public void sendRoundLogAsync() {
        if (!config.isRoundLogging()) {
            return;
        }

        Runnable roundThread = new Runnable() {
            @Override
            public void run() {
                String roundUrl = config.getUrlForType(ReportType.ROUND);

                if (TextUtils.isEmpty(roundUrl)) {
                    CrashLogger.logError("Invalid RoundURL. Do nothing.");
                    return;
                }

                // Requires initialize() to have created the app-load report; if clone() returns
                // null, the round is skipped.
                CrashFormats.ReportHeader roundCopy = (CrashFormats.ReportHeader) appLoadLogDomain.clone();

                if (roundCopy == null) {
                    CrashLogger.logError("Error to clone for RoundLogDomain");
                    return;
                }

                roundCopy.setUserKey(config.getUserName());
                roundCopy.setReportDatetime(DeviceInfo.getElapsedTime());
                roundCopy.setNetworkKind(config.getNetworkType());

                byte[] roundData = roundCopy.toBytes();
                if (null == roundData || roundData.length <= 0) {
                    return;
                }

                final byte[] gzipped = DeviceInfo.gzipBytes(roundData);

                CrashHeaders.HeadersBuilder headersBuilder = new CrashHeaders.HeadersBuilder();
                headersBuilder.setGameCode(config.getAppKey());
                headersBuilder.setSessionKey(config.getSessionId());
                headersBuilder.setAppVersion(config.getAppVersion());
                headersBuilder.setBuildCode(config.getBuildCode());
                headersBuilder.setMarketName(config.getMarketName());
                headersBuilder.setContentFormat(ndkSupport.isFlatbuffersLoaded() ? CrashHeaders.ContentFormat.FlatbuffersV4 : CrashHeaders.ContentFormat.Json);

                Map<String, String> headersMap = headersBuilder.build().buildHeaders(CrashHeaders.LogType.CommonLog);
                CrashReportApi.sendBytes(roundUrl, "POST", gzipped, headersMap, new ApiRequestHandler.ResponseCallback() {
                    @Override
                    public void onResponse(CrashResult result, Map<String, List<String>> headers, String resultDataJsonStr) {
                        // The bytes are saved only after a reply with a nonzero code, so a
                        // successful round leaves no file behind.
                        if (result.getCode() != 0) {
                            try {
                                saveRoundFile(ndkSupport.isFlatbuffersLoaded(), gzipped);
                            } catch (IOException e) {
                                CrashLogger.logError("Error to save RoundLog");
                            }
                        }
                    }
                });
            }
        };
        executor.execute(roundThread);
    }
}
