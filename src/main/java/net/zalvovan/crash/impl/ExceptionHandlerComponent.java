/*
 * Collects crash and error reports and moves them between local report folders and the
 * crash-report server. A fatal Java crash or an NDK crash callback builds a log through
 * reportBuilder, writes it to dump_current under this session's prefix, and stores a CrashSummary
 * in settings under the same prefix; handled exceptions, custom reports and ANRs are built and
 * posted at once instead. enable() must run first: it installs this object as the default
 * uncaught-exception handler, turns "absent" files into full reports, retries files in
 * dump_cached, and then sends dump_current either directly or after the agreement check. Sends
 * that end in a connection failure or server error move or copy the report into dump_cached for a
 * later enable(), and files that cannot be deleted go on the ignored-crash list so a later pass
 * deletes them.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashContext;
import net.zalvovan.crash.CrashReporter;
import net.zalvovan.crash.impl.BreadcrumbComponent.BreadcrumbType;
import net.zalvovan.crash.impl.CrashFormats.CrashReport;
import net.zalvovan.crash.impl.CrashFormats.CrashSummary;
import net.zalvovan.crash.impl.CrashHeaders.ContentFormat;
import net.zalvovan.crash.impl.CrashHeaders.HeadersBuilder;
import net.zalvovan.crash.impl.CrashHeaders.LogType;
import net.zalvovan.crash.impl.CrashPopupController.AgreementListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ExceptionHandlerComponent extends CrashComponent implements Thread.UncaughtExceptionHandler
{
    /**
     * Collaborators set by the public constructor, which throws unless each one is present and
     * reported enabled by ReflectionUtils; settings supplies the URLs, preferences and flags used
     * by every path in this class.
     */
    private CrashReportComponent settings;
    private CrashReportNDKSupport ndkSupport;
    private BreadcrumbComponent breadcrumbs;
    private CrashLogHandler reportBuilder;
    private CrashPopupController agreementComponent;

    /**
     * At most one listener is called per crash: when both are set, uncaughtException and
     * handleNdkException call only the context listener.
     */
    private CrashReporter.OnCrashListener crashListener;
    private CrashReporter.OnCrashWithContextListener crashListenerWithContext;
    /**
     * Built in the constructor through CrashContext's declared no-argument constructor; it stays
     * null if that reflection fails, and the context listener then receives null.
     */
    private CrashContext crashContext;
    /** This session's id: the name of its crash files and the key of their stored summaries. */
    private final String filePrefix = CrashComponent.sessionId;

    /**
     * Upper bound in characters for the stack trace passed to handleCustomException; longer text
     * is cut to its first 65535 characters before the report is built.
     */
    private final int maxMessageLength = 65535;
    /**
     * Read when this object is created, which is before enable() installs it as the default
     * handler, so it holds the previous handler; uncaughtException forwards to it and
     * handleNdkException reinstalls it.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Set by the first call to uncaughtException through getAndSet, so only that crash is
     * processed; handleAnrException gives up while it is set, and no method of this class clears
     * it.
     */
    private AtomicBoolean handlingCrash = new AtomicBoolean(false);
    private CrashCustomData customData;

    // keeps the hashes of the most recent handled messages to skip duplicates
    private Map<Integer, Long> recentCrashHashes;
    /**
     * Synchronized view over recentCrashHashes, used for every lookup and insert, keyed by the
     * hashCode of a handled exception's message or a custom report's reason. Only the key's
     * presence is checked and the elapsed-time value is never read. Because recentCrashHashes
     * drops its oldest key once it passes 10, a message is suppressed only while it is among the
     * 10 most recently inserted keys.
     */
    private Map<Integer, Long> syncedCrashHashes;

    /**
     * Registered on agreementComponent in the constructor; the popup's result is forwarded to
     * sendPendingReports, and sendMinimalOnly chooses the minimal path.
     */
    private AgreementListener agreementListener = new AgreementListener()
    {
        @Override
        public void onResult(boolean sendMinimalOnly)
        {
            sendPendingReports(sendMinimalOnly);
        }
    };

    /**
     * Builds only the deduplication maps; context, settings and the other collaborators stay
     * unset.
     */
    private ExceptionHandlerComponent()
    {
        recentCrashHashes = new LinkedHashMap<Integer, Long>() {
            protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
                // The map keeps insertion order, so a put that makes the size 11 removes the first
                // key inserted, which caps the map at 10 entries.
                return 10 < size();
            }
        };
        syncedCrashHashes = Collections.synchronizedMap(recentCrashHashes);
    }

    /**
     * Wires the collaborators and prepares the CrashContext without installing any handler;
     * enable() does that later.
     */
    ExceptionHandlerComponent(Context context, CrashReportComponent settings,
                              CrashReportNDKSupport ndkBridge, BreadcrumbComponent breadcrumbComponent,
                              CrashLogHandler reportBuilderComponent,
                              CrashPopupController agreementComponent) throws Exception
    {
        recentCrashHashes = new LinkedHashMap<Integer, Long>() {
            protected boolean removeEldestEntry(Map.Entry<Integer, Long> eldest) {
                return 10 < size();
            }
        };
        syncedCrashHashes = Collections.synchronizedMap(recentCrashHashes);

        // Validation runs before any field other than the maps is assigned, so a failed
        // construction throws a plain Exception and registers nothing on agreementComponent.
        if (context == null
                || !ReflectionUtils.isComponentEnabled(settings)
                || ndkBridge == null
                || !ReflectionUtils.isComponentEnabled(breadcrumbComponent)
                || !ReflectionUtils.isComponentEnabled(reportBuilderComponent)
                || !ReflectionUtils.isComponentEnabled(agreementComponent)
                )
            throw new Exception("Invalid construct arguments.");
        this.context = context;
        this.settings = settings;
        this.ndkSupport = ndkBridge;
        this.breadcrumbs = breadcrumbComponent;
        this.reportBuilder = reportBuilderComponent;
        this.agreementComponent = agreementComponent;

        // From here on, an agreement dialog result starts sendPendingReports through
        // agreementListener.
        this.agreementComponent.setListener(agreementListener);

        try
        {
            // getDeclaredConstructor with setAccessible reaches a constructor that need not be
            // public; any of the four reflection exceptions is swallowed.
            Constructor<CrashContext> ctx = CrashContext.class.getDeclaredConstructor();
            ctx.setAccessible(true);
            this.crashContext = ctx.newInstance();
        }
        catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
                InvocationTargetException e)
        {
        }

        customData = CrashCustomData.getInstance();
    }

    /**
     * Chooses the ContentFormat header value from substrings of the report file name. An empty
     * name, or one without "fbs", gives Json; otherwise "v4", "v3" and "v2" are tested in that
     * order, and FlatbuffersV1 is the fallback. For example, "S1.fbs.v4.stacktrace" gives
     * FlatbuffersV4 and "S1.minimal.stacktrace" gives Json. The whole name is searched, so these
     * substrings count wherever they appear, including in the session prefix.
     */
    private ContentFormat resolveSerializeType(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
        {
            return ContentFormat.Json;
        }

        if (fileName.contains("fbs"))
        {
            if (fileName.contains("v4"))
            {
                return ContentFormat.FlatbuffersV4;
            }
            else if (fileName.contains("v3"))
            {
                return ContentFormat.FlatbuffersV3;
            }
            else if (fileName.contains("v2"))
            {
                return ContentFormat.FlatbuffersV2;
            }
            else
            {
                return ContentFormat.FlatbuffersV1;
            }
        }
        else
        {
            return ContentFormat.Json;
        }
    }

    /**
     * Deletes the entries directly inside files/nmscrash/ndk_crashes and is called when
     * dump_current holds no reports; File.delete does not remove a subdirectory that still has
     * content.
     */
    private void deleteNdkCrashFiles(Context context)
    {
        File src = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
        if (!src.exists())
        {
            return;
        }

        File[] subFiles = src.listFiles();
        for (File subFile : subFiles)
        {
            subFile.delete();
        }
    }

    /**
     * Sends every report left in dump_current, after pruning to the last three names in sorted
     * order. Each file is classified by its name and first byte. It is then either posted in full
     * to the CRASH URL or, when sendMinimalOnly is true, reduced to a minimal report and posted to
     * the CRASH_MINIMAL URL. Deletion, the ignored-crash list and the summary preference are
     * updated per file, partly inside response callbacks, so a file's fate can be settled only
     * when its response arrives.
     */
    private void sendPendingReports(boolean sendMinimalOnly)
    {
        String endpoint = settings.getUrlForType(ReportType.CRASH);
        String endpointMinimal = settings.getUrlForType(ReportType.CRASH_MINIMAL);
        // Both URLs are required even though each pass uses only one of them; if either is empty,
        // nothing is sent, pruned or deleted.
        if (TextUtils.isEmpty(endpoint)
                || TextUtils.isEmpty(endpointMinimal))
        {
            CrashLogger.logError("Invalid CrashReportURL. Do nothing.");
            return;
        }

        String[] latestFiles = CrashFileUtils.listReportFiles(context, "/dump_current");
        // With nothing pending, leftover native crash files are removed and breadcrumbs are kept,
        // because the clearing at the end of this method is not reached.
        if (null == latestFiles || 0 >= latestFiles.length)
        {
            deleteNdkCrashFiles(context);
            return;
        }

        // Sorting is by String order of the names, which start with the session prefix, and only
        // the last three survive. For example, five files give start = 2, so indexes 0 and 1 are
        // deleted along with their summary preferences, and indexes 2 to 4 are sent.
        Arrays.sort(latestFiles);
        if (3 < latestFiles.length)
        {
            int start = latestFiles.length - 3;
            for (int i = 0; i < start; ++i)
            {
                // The text before the first dot is the session prefix, which is also the
                // preference key of the stored CrashSummary.
                String filePrefix = stripFileExtension(latestFiles[i]);

                CrashFileUtils.deleteReport(context, "/dump_current", latestFiles[i]);
                settings.removePref(filePrefix);
            }
            latestFiles = Arrays.copyOfRange(latestFiles, start, latestFiles.length);
        }

        for (String fileName : latestFiles)
        {
            String filePrefix = stripFileExtension(fileName);

            CrashLogger.logInfo("Sending Crash Report file : " + fileName);

            // A name on the ignored list is a file that an earlier pass failed to delete. Deletion
            // is retried and the entry is cleared only when it succeeds, so such a file is never
            // sent.
            if (settings.isIgnoredCrash(fileName))
            {
                if (CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                {
                    settings.removeIgnoredCrash(fileName);
                    settings.removePref(filePrefix);
                }
                continue;
            }

            byte[] reportData = CrashFileUtils.readReport(context, "/dump_current", fileName);
            // An unreadable or empty file cannot be sent. It is deleted, or listed as ignored if
            // deletion fails, and its summary preference is removed in both cases.
            if (null == reportData || 1 > reportData.length)
            {
                if (!CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                {
                    settings.addIgnoredCrash(fileName);
                }
                settings.removePref(filePrefix);
                continue;
            }

            HeadersBuilder headersBuilder = new HeadersBuilder();

            final boolean isFlatbuffersData;
            // A name containing "fbs" is taken as binary flatbuffers data without looking at the
            // bytes.
            if (fileName.contains("fbs"))
            {
                isFlatbuffersData = true;
            }
            else
            {
                // Other files whose first byte is not '{' are treated as a properties dump and
                // converted to a JSON body by prepareDumpPayload, which also fills the headers. If
                // conversion fails, the file is deleted without touching the ignored list or the
                // preference. Files that start with '{' are sent as they are.
                if ("{".getBytes()[0] != reportData[0])
                {
                    reportData = prepareDumpPayload(fileName, headersBuilder);
                    if (null == reportData)
                    {
                        CrashFileUtils.deleteReport(context, "/dump_current",
                                fileName);
                        continue;
                    }
                }
                isFlatbuffersData = false;
            }

            // Minimal mode never sends the stored file itself. It sends a smaller report derived
            // from the stored summary or from fields of the JSON file, and every branch ends with
            // continue, so the full-send code below is skipped.
            if (sendMinimalOnly)
            {
                // With minimal sending turned off in settings, the pending file is discarded
                // rather than kept for a later full send.
                if (!settings.isMinimalInfoSend())
                {
                    CrashLogger.logInfo("Dont Send Minimal Crash Report file : " + fileName);
                    if (!CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                    {
                        settings.addIgnoredCrash(fileName);
                    }
                    settings.removePref(filePrefix);
                    continue;
                }

                CrashLogger.logInfo("Sending Minimal Crash Report file : " + fileName);

                if (isFlatbuffersData)
                {
                    // A flatbuffers minimal report needs both the loaded flatbuffers support and a
                    // valid stored CrashSummary. Otherwise the file is deleted, or listed as
                    // ignored, and its preference is removed at the end of this branch.
                    if (ndkSupport.isFlatbuffersLoaded())
                    {
                        final String _filePrefix = filePrefix;
                        final String _fileName = fileName;

                        final CrashSummary crashSummary = loadCrashInfo(filePrefix);
                        if (null != crashSummary
                                && crashSummary.isValid())
                        {
                            headersBuilder.setGameCode(crashSummary.getGameCd())
                                    .setAppVersion(crashSummary.getVersion())
                                    .setCrashType(crashSummary.getType())
                                    .setReportDatetimeMillis(crashSummary.getCrashDatetime())
                                    .setSessionKey(crashSummary.getSessionKey())
                                    .setBuildCode(crashSummary.getBuildCode())
                                    .setMarketName(crashSummary.getMarketName());

                            ContentFormat contentFormat = resolveSerializeType(_fileName);
                            headersBuilder.setContentFormat(contentFormat);

                            Map<String, String> headers = headersBuilder.build().buildHeaders(LogType.CrashLog);
                            // The body is the summary's own flatbuffers encoding, not the file
                            // contents, and the outcome is handled in the callback. continue skips
                            // the preference removal below, so the callback alone decides what
                            // happens to the file and the preference.
                            CrashReportApi.reportCrash(endpointMinimal, _fileName.contains("fbs"), crashSummary.toFlatbuffers(), headers, new ApiRequestHandler.ResponseCallback()
                            {
                                @Override
                                public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response)
                                {
                                    // For result codes 65537 and 65540, the minimal summary is
                                    // copied to dump_cached and the pref entry is kept, because
                                    // resendCachedReports rebuilds its headers from that pref. Any
                                    // other result removes the pref. In both cases the file leaves
                                    // dump_current, unless the copy to dump_cached fails.
                                    if (ApiRequestHandler.RESULT_CONNECTION_FAILED == crashResult.getCode()
                                            || ApiRequestHandler.RESULT_SERVER_ERROR == crashResult.getCode())
                                    {
                                        CrashLogger.logInfo(_fileName + " Error Occurred!\n");

                                        // The cached name keeps the prefix and adds "minimal" and
                                        // "fbs.v4", so resendCachedReports sends it to the
                                        // CRASH_MINIMAL URL with the FlatbuffersV4 format and
                                        // finds its headers through the kept preference. For
                                        // example, prefix S1 gives S1.minimal.fbs.v4.stacktrace.
                                        String stackTraceName = _filePrefix + ".minimal.fbs.v4.stacktrace";
                                        try
                                        {
                                            CrashFileUtils.writeReport(context, crashSummary.toFlatbuffers(), "/dump_cached", stackTraceName);
                                        }
                                        catch (IOException e)
                                        {
                                            return;
                                        }

                                    }
                                    else
                                    {
                                        settings.removePref(_filePrefix);
                                    }

                                    if (!CrashFileUtils.deleteReport(context, "/dump_current", _fileName))
                                    {
                                        settings.addIgnoredCrash(_fileName);
                                    }
                                }
                            });
                            continue;
                        }
                        else
                        {
                            // A flatbuffers file without a valid summary cannot produce minimal
                            // headers, so it is dropped.
                            if (!CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                            {
                                settings.addIgnoredCrash(fileName);
                            }
                        }
                    }
                    else
                    {
                        if (!CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                        {
                            settings.addIgnoredCrash(fileName);
                        }
                    }

                    settings.removePref(filePrefix);
                    continue;
                }
                else
                {
                    JSONObject parsedData;
                    try
                    {
                        // The file bytes are decoded with the platform default charset and parsed
                        // as one JSON object; a parse failure lands in the catch below, which
                        // drops the file.
                        String reportDataStr = new String(reportData);
                        parsedData = new JSONObject(reportDataStr);

                        // The defaults -1 and "0" mark missing fields. If crashDatetime, type or
                        // version is missing, the file is deleted and the loop moves on without
                        // touching the preference or the ignored list. For example, a file with no
                        // "version" key reads appVersion as "0" and is discarded.
                        long crashTimestamp = parsedData.optLong("crashDatetime", -1);
                        String crashType = parsedData.optString("type", "0");
                        String appVersion = parsedData.optString("version", "0");
                        String sessionKey = parsedData.optString("sessionKey", "");

                        if (-1 == crashTimestamp
                                || crashType.equals("0")
                                || appVersion.equals("0"))
                        {
                            CrashFileUtils.deleteReport(context, "/dump_current", fileName);
                            continue;
                        }

                        byte[] minimalCrashReport;
                        // The minimal body is built from these four fields alone; with
                        // reportBuilder disabled, an empty body is posted.
                        if (ReflectionUtils.isComponentEnabled(reportBuilder))
                            minimalCrashReport = reportBuilder.buildEventLog(isFlatbuffersData, appVersion,
                                    crashType, crashTimestamp, sessionKey);
                        else
                        {
                            minimalCrashReport = new byte[0];
                        }
                        final byte[] _minimalCrashReport = minimalCrashReport;

                        final String _filePrefix = filePrefix;
                        final String _fileName = fileName;

                        // Game code, build code and market name come from the current settings,
                        // while version, type, time and session key come from the stored JSON.
                        headersBuilder.setGameCode(settings.getAppKey())
                                .setAppVersion(appVersion)
                                .setCrashTypeText(crashType)
                                .setReportDatetimeMillis(crashTimestamp)
                                .setSessionKey(sessionKey)
                                .setBuildCode(settings.getBuildCode())
                                .setMarketName(settings.getMarketName());

                        ContentFormat contentFormat = resolveSerializeType(_fileName);
                        headersBuilder.setContentFormat(contentFormat);

                        Map<String, String> headers = headersBuilder.build().buildHeaders(LogType.CrashLog);

                        CrashReportApi.reportCrash(endpointMinimal, _fileName.contains("fbs"),
                                minimalCrashReport, headers, new ApiRequestHandler.ResponseCallback()
                                {
                                    @Override
                                    public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response)
                                    {
                                        if (ApiRequestHandler.RESULT_CONNECTION_FAILED == crashResult.getCode()
                                                || ApiRequestHandler.RESULT_SERVER_ERROR == crashResult.getCode())
                                        {
                                            CrashLogger.logInfo(_fileName + " Error Occurred!\n");

                                            // This cached name has no "fbs", so when
                                            // resendCachedReports picks it up the content format
                                            // resolves to Json, and "minimal" selects the
                                            // CRASH_MINIMAL URL.
                                            String stackTraceName = _filePrefix + ".minimal.stacktrace";
                                            try
                                            {
                                                CrashFileUtils.writeReport(context, _minimalCrashReport, "/dump_cached", stackTraceName);
                                            }
                                            catch (IOException e)
                                            {
                                                return;
                                            }

                                        }
                                        else
                                        {
                                            settings.removePref(_filePrefix);
                                        }

                                        if (!CrashFileUtils.deleteReport(context, "/dump_current", _fileName))
                                        {
                                            settings.addIgnoredCrash(_fileName);
                                        }
                                    }
                                });
                        continue;
                    }
                    catch (JSONException e)
                    {
                        // Unparseable JSON is dropped, and the shared step after this branch then
                        // removes the preference.
                        if (!CrashFileUtils.deleteReport(context, "/dump_current", fileName))
                        {
                            settings.addIgnoredCrash(fileName);
                        }
                    }
                }

                settings.removePref(filePrefix);
                continue;
            }

            // Full send, reached only when sendMinimalOnly is false and the file was readable; the
            // body is either the file contents or the JSON built by prepareDumpPayload.
            final String finalFileName = fileName;
            final String finalFilePrefix = filePrefix;

            // A valid stored summary overrides any header values that prepareDumpPayload set.
            // Without one, the headers carry only what that conversion set, or just the content
            // format for files sent as they are.
            CrashSummary crashSummary = loadCrashInfo(filePrefix);
            if (null != crashSummary
                    && crashSummary.isValid())
            {
                headersBuilder.setGameCode(crashSummary.getGameCd())
                        .setAppVersion(crashSummary.getVersion())
                        .setCrashType(crashSummary.getType())
                        .setReportDatetimeMillis(crashSummary.getCrashDatetime())
                        .setSessionKey(crashSummary.getSessionKey())
                        .setBuildCode(crashSummary.getBuildCode())
                        .setMarketName(crashSummary.getMarketName());
            }
            headersBuilder.setContentFormat(resolveSerializeType(fileName));

            Map<String, String> headers = headersBuilder.build().buildHeaders(LogType.CrashLog);
            // On connection failure or server error, the file is renamed into dump_cached under
            // the same name and its preference is kept, so resendCachedReports can rebuild its
            // headers at a later enable(). Any other result deletes the file and the preference.
            // The send-button flag is cleared after every response.
            CrashReportApi.reportCrash(endpoint, fileName.contains("fbs"), reportData, headers, new ApiRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response) {
                    if (ApiRequestHandler.RESULT_CONNECTION_FAILED == crashResult.getCode()
                            || ApiRequestHandler.RESULT_SERVER_ERROR == crashResult.getCode()) {
                        CrashLogger.logInfo(finalFileName + " Error Occurred!\n");

                        // keep the report for the next launch
                        new File(context.getFilesDir(), "/nmscrash//dump_current/" + finalFileName)
                                .renameTo(new File(context.getFilesDir(), "/nmscrash//dump_cached/" + finalFileName));

                    } else {
                        CrashLogger.logInfo(finalFileName + " file Send Completed!\n");

                        if (!CrashFileUtils.deleteReport(context, "/dump_current", finalFileName)) {
                            settings.addIgnoredCrash(finalFileName);
                        }

                        settings.removePref(finalFilePrefix);
                    }

                    if (settings.isSendButtonChecked()) {
                        settings.setSendButtonFlag(false);
                    }
                }
            });
            // The completion toast is shown once per file after each full-send request is issued,
            // whatever its result, and only in popup mode.
            if (settings.isAgreementPopup() && !sendMinimalOnly) {
                UiUtils.showToast(context, ResourceIds.getStringId(context, "crash_popup_complete_message"));
            }
        }
        // Breadcrumbs from earlier sessions are cleared once after the loop, whether or not any
        // file was sent; the early return above skips this step.
        breadcrumbs.clearPreviousBreadcrumbs();
    }

    /**
     * Turns a non-JSON report into a JSON body. The file's stored properties supply the app
     * version, crash type text and timestamp string for the headers, and the game code comes from
     * settings. It returns null when the properties cannot be loaded or buildPayload fails, and
     * the caller then deletes the file.
     */
    private byte[] prepareDumpPayload(String fileName, HeadersBuilder headersBuilder)
    {
        Map<String, Object> reportProps = CrashFileUtils.loadReportProperties(context, "/dump_current", fileName);

        if (null == reportProps)
        {
            return null;
        }

        headersBuilder.setGameCode(settings.getAppKey());
        headersBuilder.setAppVersion((String) reportProps.get(CrashInfoKey.APP_VERSION_NAME.name()));
        headersBuilder.setCrashTypeText((String) reportProps.get("type"));
        headersBuilder.setReportDatetime((String) reportProps.get(CrashInfoKey.CRASH_TIMESTAMP.name()));

        return buildPayload(reportProps);
    }

    /**
     * Maps each CrashInfoKey property to the server's JSON field name and returns the JSON text as
     * bytes in the platform default charset, or null on any JSONException.
     */
    private byte[] buildPayload(Map<String, Object> reportProps)
    {
        JSONObject reportJson = new JSONObject();
        try
        {
            String stackTrace = (String) reportProps.get(CrashInfoKey.STACK_TRACE.name());
            String userId = settings.getUserName();
            String appVersion = (String) reportProps.get(CrashInfoKey.APP_VERSION_NAME.name());
            String crashType = (String) reportProps.get("type");
            String cpuType = DeviceInfo.getCpuAbi();

            // A file without a type is reported as JAVA_UNCHECKED.
            if (null == crashType)
            {
                crashType = String.valueOf(CrashType.getCode(CrashType.JAVA_UNCHECKED));
            }

            JSONObject userInfo = new JSONObject();

            String appCode = settings.getAppKey();
            if (!TextUtils.isEmpty(appCode))
            {
                reportJson.put("gameCd", appCode);
            }


            reportJson.put("packageName", settings.getPackageName());
            reportJson.put("deviceOs", "android");

            reportJson.put("userKey", userId);

            reportJson.put("version", appVersion);
            reportJson.put("SDKVer", "v1.7.0");

            reportJson.put("type", crashType);
            reportJson.put("cpuType", cpuType);

            // Native crashes and empty stack traces keep the placeholder "N/A"; otherwise the
            // summary line is extracted from the trace.
            String errorSummary = "N/A";
            if (!TextUtils.isEmpty(stackTrace)
                && !crashType.equals(String.valueOf(CrashType.getCode(CrashType.NDK))))
            {
                errorSummary = DeviceInfo.extractErrorSummary(stackTrace);
            }
            reportJson.put("exceptionName", errorSummary);
            reportJson.put("exceptionDetail", stackTrace);

            // org.json drops a key whose value is null, so properties missing from the file leave
            // these fields out of the body rather than sending null.
            userInfo.put("device", (String) reportProps.get(CrashInfoKey.PHONE_MODEL.name()));
            userInfo.put("os", (String) reportProps.get(CrashInfoKey.ANDROID_VERSION.name()));
            userInfo.put("geo", settings.getCountryCode());
            userInfo.put("city", settings.getIsoCity());
            reportJson.put("userInfo", userInfo);

            reportJson.put("product", (String) reportProps.get(CrashInfoKey.PRODUCT.name()));

            String carrier = (String) reportProps.get(CrashInfoKey.CARRIER.name());
            if (!TextUtils.isEmpty(carrier))
            {
                reportJson.put("carrier", carrier);
            }
            reportJson.put("locale", (String) reportProps.get(CrashInfoKey.LOCALE.name()));

            reportJson.put("memfree", (String) reportProps.get(CrashInfoKey.FREE_MEM_SIZE.name()));
            reportJson.put("memtotal", (String) reportProps.get(CrashInfoKey.TOTAL_MEM_SIZE.name()));
            reportJson.put("memFreeVm", (String) reportProps.get(CrashInfoKey.VM_FREE_MEM.name()));
            reportJson.put("memMaxVm", (String) reportProps.get(CrashInfoKey.VM_MAX_MEM.name()));

            reportJson.put("disktotal", (String) reportProps.get(CrashInfoKey.DISK_TOTAL.name()));
            reportJson.put("diskfree", (String) reportProps.get(CrashInfoKey.DISK_FREE.name()));
            reportJson.put("sdtotal", (String) reportProps.get(CrashInfoKey.SD_TOTAL.name()));
            reportJson.put("sdfree", (String) reportProps.get(CrashInfoKey.SD_FREE.name()));

            reportJson.put("battery", (String) reportProps.get(CrashInfoKey.BATTERY.name()));
            reportJson.put("orientation", (String) reportProps.get(CrashInfoKey.ORIENTATION.name()));

            String breadcrumbs = (String) reportProps.get(CrashInfoKey.BREADCRUMB.name());
            // Breadcrumbs and library info are stored as JSON array text. An absent value becomes
            // an empty array, while malformed text throws JSONException and makes the whole
            // payload null.
            if (!TextUtils.isEmpty(breadcrumbs))
            {
                reportJson.put("breadcrumbs", new JSONArray(breadcrumbs));
            }
            else
            {
                reportJson.put("breadcrumbs", new JSONArray());
            }

            reportJson.put("pirated", (String) reportProps.get(CrashInfoKey.PIRATED.name()));
            reportJson.put("timeZone", (String) reportProps.get(CrashInfoKey.TIME_ZONE.name()));
            reportJson.put("crashDatetime", (String) reportProps.get(CrashInfoKey.CRASH_TIMESTAMP.name()));

            String soData = (String) reportProps.get(CrashInfoKey.SO_DATA.name());
            if (!TextUtils.isEmpty(soData))
            {
                reportJson.put("soFileInfo", new JSONArray(soData));
            }
            else
            {
                reportJson.put("soFileInfo", new JSONArray());
            }
            String unityVersionInfo = (String) reportProps.get(CrashInfoKey.UNITY_VERSION.name());
            reportJson.put("unityVersion", !TextUtils.isEmpty(unityVersionInfo) ? unityVersionInfo : "");

            // A native crash report must carry an encoded dump; if loading or encoding yields
            // nothing, the payload is null and the caller drops the report.
            if (!TextUtils.isEmpty(crashType)
                    && crashType.equals(String.valueOf(CrashType.getCode(CrashType.NDK))))
            {
                String ndkDump = DeviceInfo.encodeNdkDump(DeviceInfo.loadNdkDump((String) reportProps.get(CrashInfoKey.NDK_DUMPDATA.name())));
                if (TextUtils.isEmpty(ndkDump))
                {
                    return null;
                }
                reportJson.put("ndkDump", ndkDump);
            }

            String tag = (String) reportProps.get(CrashInfoKey.TAG.name());
            // A missing tag is sent as "-1".
            reportJson.put("tag", TextUtils.isEmpty(tag) ? "-1" : tag);
        }
        catch (JSONException e)
        {
            return null;
        }

        return reportJson.toString().getBytes();
    } // buildPayload


    /**
     * Parses the CrashSummary stored in preferences under the session prefix and returns null
     * unless it passes isValid, so callers need only test for null.
     */
    private CrashSummary loadCrashInfo(String filePrefix)
    {
        String serialized = settings.getPrefString(filePrefix);
        CrashSummary crashSummary = new CrashSummary(serialized);

        return crashSummary.isValid() ? crashSummary : null;
    }

    /**
     * Returns the text before the first dot, used as the session prefix. For example,
     * "S1.fbs.v4.stacktrace" gives "S1", a name without dots is returned whole, and a name made
     * only of dots splits to an empty array and gives "".
     */
    private String stripFileExtension(String fileName)
    {
        String[] splitName = fileName.split("\\.");
        if (0 < splitName.length)
        {
            return splitName[0];
        }
        return "";
    }

    /**
     * Writes the string form of CrashCustomData to nmscrash/dump_context/<session id> under the
     * app's files directory. Nothing is written when that string is empty, and write errors are
     * ignored.
     */
    private void saveCrashContext()
    {
        String genericData = CrashCustomData.getInstance().toString();
        if (TextUtils.isEmpty(genericData))
        {
            return;
        }

        String filePrefix = settings.getSessionId();
        // The extra slashes around the folder names produce doubled separators, which java.io.File
        // collapses when it normalizes the path.
        File file = new File(context.getFilesDir() + File.separator + "/nmscrash"
                + File.separator + "/dump_context" + File.separator + filePrefix);
        try
        {
            CrashFileUtils.writeFile(genericData.getBytes(), file);
        }
        catch (IOException e)
        {

        }
    }

    /**
     * Handles a native crash reported through ndkSupport, on which enable() registers this object.
     * It marks the session as crashed and builds a log from the dump path, tag and backtrace. The
     * log is written to dump_current as an "absent" file plus a copy in dump_last, and the summary
     * preference is stored. It then notifies the listener and reinstalls the previous default
     * handler. An IOException from either write skips everything after it, including the summary
     * and the listener.
     */
    void handleNdkException(String dumpPath, int tag, String backtrace)
    {
        if (!isEnabled())
        {
            CrashLogger.logError("ExceptionHandlerComponent is not available.");
            return;
        }

        long crashTime = DeviceInfo.getElapsedTime();
        CrashLogger.logDebug("[" + crashTime + "] NDK Exception handling start");

        if (ReflectionUtils.isComponentEnabled(settings))
            settings.setDidCrashOnLastSession(true);

        if (ReflectionUtils.isComponentEnabled(breadcrumbs))
            breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbType.BREADCRUMB_CRASH, null);

        /**
         * write stacktrace to file
         */
        try
        {
            final boolean isFlatbuffersData = ndkSupport.isFlatbuffersLoaded();

            byte[] stackTraceData;
            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                stackTraceData = reportBuilder.buildCrashLog(true,
                        context, CrashType.NDK, crashTime, null, null, tag, dumpPath, backtrace);
            else
            {
                stackTraceData = new byte[0];
            }

            // An empty log ends handling with no file, summary or listener call.
            if (null != stackTraceData && 1 > stackTraceData.length)
            {
                return;
            }

            CrashLogger.logDebug("write file start");

            final String MINIMAL_FILE_PREFIX = "absent";
            // The "absent" marker makes recoverAbsentReports rebuild this file into a full report
            // at the next enable(). For example, prefix S1 gives S1.fbs.v4.absent.stacktrace with
            // flatbuffers loaded, and S1.absent.stacktrace otherwise.
            String stackTraceName = filePrefix + "." + MINIMAL_FILE_PREFIX + ".stacktrace";
            if (isFlatbuffersData)
            {
                stackTraceName = filePrefix + ".fbs.v4." + MINIMAL_FILE_PREFIX + ".stacktrace";
            }
            CrashFileUtils.writeReport(context, stackTraceData, "/dump_current", stackTraceName);

            // dump_last keeps only the newest crash, because each crash overwrites
            // lastCrash.stacktrace.
            CrashFileUtils.writeReport(context, stackTraceData, "/dump_last", "lastCrash.stacktrace");

            int crashType = CrashType.getCode(CrashType.NDK);
            CrashSummary crashSummary = new CrashSummary(
                    settings.getAppKey(), settings.getAppVersion(),
                    crashType, crashTime,
                    settings.getSessionId(), settings.getBuildCode(), settings.getMarketName(),
                    isFlatbuffersData);
            String serialized = new String(crashSummary.toJson());
            // The key is the same prefix that stripFileExtension recovers from the file name,
            // which is how sendPendingReports and resendCachedReports find this summary later.
            settings.putPrefString(filePrefix, serialized);


            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                reportBuilder.flushConsole();

            // Here the custom context is saved only when the context listener is set, whereas
            // uncaughtException saves it in every case.
            if (null != crashListenerWithContext)
            {
                crashListenerWithContext.onCrash(crashContext);
                saveCrashContext();
            }
            else if (null != crashListener)
            {
                crashListener.onCrash();
            }

            // Reinstalls the handler captured at construction, so a later Java crash goes straight
            // to it instead of this object.
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
        catch (IOException e)
        {
            CrashLogger.logError("Failed to save CrashReport files");
        }

    }

    void setOnCrashListener(CrashReporter.OnCrashListener listener)
    {
        this.crashListener = listener;
    }

    void setOnCrashWithContextListener(CrashReporter.OnCrashWithContextListener listener)
    {
        this.crashListenerWithContext = listener;
    }

    /**
     * Reports a caller-supplied reason and stack trace as a CUSTOM crash. The breadcrumb is left
     * before any check, and a reason seen among the recent keys is dropped. The built report is
     * posted only when the agreement API flag is on, and nothing is written to disk. Returns true
     * once a non-empty report was built, whether or not it was posted.
     */
    synchronized boolean handleCustomException(String reason, String stackTrace)
    {
        if (!isEnabled())
        {
            CrashLogger.logError("ExceptionHandlerComponent is not available.");
            return false;
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs))
            breadcrumbs.leaveBreadcrumb(reason, BreadcrumbType.BREADCRUMB_USER_DEFINED, null);

        // A true value stops reporting. The response callback below sets it when the server
        // answers with a Retry-When value of "never", so one such answer silences later custom
        // reports.
        if (settings.isCrashTypeEnabled(ReportType.CUSTOM))
        {
            return false;
        }


        long crashTime = DeviceInfo.getElapsedTime();

        String endpoint = "";
        if (ReflectionUtils.isComponentEnabled(settings))
            endpoint = settings.getUrlForType(ReportType.CUSTOM);
        if (TextUtils.isEmpty(endpoint))
        {
            CrashLogger.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        // For example, a 70000-character trace keeps its first 65535 characters.
        if (stackTrace.length() > maxMessageLength)
        {
            stackTrace = stackTrace.substring(0, maxMessageLength);
        }

        CrashLogger.logDebug("[" + crashTime + "] handleCustomException handling start");
        final boolean isFlatbuffersData = ndkSupport.isFlatbuffersLoaded();

        // An empty reason returns false with no report. Reasons are matched by hashCode, so two
        // different reasons with equal hashes also count as duplicates.
        if (!TextUtils.isEmpty(reason))
        {

            /**
             * compare previous stacktrace
             */
            if (null != syncedCrashHashes.get(reason.hashCode()))
            {
                return false;
            }
            // The key is stored before the report is built, so a reason whose build yields an
            // empty log is still suppressed while it stays in the map.
            syncedCrashHashes.put(reason.hashCode(), DeviceInfo.getElapsedTime());

            /**
             * build
             */
            byte[] stackTraceData;
            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                stackTraceData = reportBuilder.buildCrashLog(false,
                        context, CrashType.CUSTOM, crashTime, new Throwable(reason), stackTrace, OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null);
            else
            {
                stackTraceData = new byte[0];
            }

            if (null != stackTraceData && 1 > stackTraceData.length)
            {
                return false;
            }

            CrashLogger.logError("write file start");

            final String _endpoint = endpoint;

            boolean agreementApi = false;
            if (ReflectionUtils.isComponentEnabled(settings))
                agreementApi = settings.isAgreementApi();

            if (agreementApi)
            {
                HeadersBuilder headersBuilder = new HeadersBuilder()
                        .setGameCode(settings.getAppKey())
                        .setAppVersion(settings.getAppVersion())
                        .setCrashType(CrashType.CUSTOM)
                        .setReportDatetimeMillis(crashTime)
                        .setSessionKey(settings.getSessionId())
                        .setBuildCode(settings.getBuildCode())
                        .setMarketName(settings.getMarketName());

                headersBuilder.setContentFormat(isFlatbuffersData ?
                        ContentFormat.FlatbuffersV4 : ContentFormat.Json);

                CrashReportApi.reportCrash(_endpoint, isFlatbuffersData, stackTraceData,
                        headersBuilder.build().buildHeaders(LogType.CrashLog),
                        new ApiRequestHandler.ResponseCallback()
                        {
                            @Override
                            public void onResponse(CrashResult crashResult,
                                                   Map<String, List<String>> headers, String response)
                            {
                                if (null == headers)
                                {
                                    return;
                                }

                                // Only the first Retry-When value is read, lower-cased with the
                                // default locale before comparison; a missing header or an empty
                                // value leaves the setting untouched.
                                List<String> headerList = headers.get("Retry-When");
                                if (null == headerList)
                                {
                                    return;
                                }

                                String headerVal = headerList.get(0);
                                if (TextUtils.isEmpty(headerVal))
                                {
                                    return;
                                }

                                if (headerVal.toLowerCase(Locale.getDefault())
                                        .equals("never"))
                                {
                                    settings.setCrashTypeEnabled(ReportType.CUSTOM, true);
                                }
                            }
                        });
            }

            return true;
        }

        return false;
    }

    /**
     * Posts an ANR report built from the given stack trace and crash type. Unlike handled
     * exceptions, it has no duplicate check and does not depend on the agreement API flag, and it
     * gives up while a fatal crash is being handled. A Retry-When value of "never" in the response
     * stops later ANR reports through the ANR flag.
     */
    synchronized boolean handleAnrException(String stackTrace, CrashType type)
    {
        if (!isEnabled())
        {
            CrashLogger.logError("ExceptionHandlerComponent is not available.");
            return false;
        }

        if (settings.isCrashTypeEnabled(ReportType.ANR))
        {
            return false;
        }


        long crashTime = DeviceInfo.getElapsedTime();

        String endpoint = "";
        if (ReflectionUtils.isComponentEnabled(settings))
            endpoint = settings.getUrlForType(ReportType.ANR);
        if (TextUtils.isEmpty(endpoint))
        {
            CrashLogger.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        CrashLogger.logDebug("[" + crashTime + "] ANR Exception handling start");

        // The flag is only read here; once uncaughtException has set it, every later ANR is
        // dropped.
        boolean isCrashAlreadyOnGoing = handlingCrash.get();
        if (isCrashAlreadyOnGoing)
        {
            return false;
        }

        if (ReflectionUtils.isComponentEnabled(breadcrumbs))
            breadcrumbs.leaveBreadcrumb("ANR_OCCURRED", BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);

        final boolean isFlatbuffersData = ndkSupport.isFlatbuffersLoaded();

        /**
         * build anr
         */
        byte[] stackTraceData;
        if (ReflectionUtils.isComponentEnabled(reportBuilder))
            stackTraceData = reportBuilder.buildCrashLog(false,
                    context, type, crashTime, null, stackTrace, OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null);
        else
        {
            stackTraceData = new byte[0];
        }

        if (1 > stackTraceData.length)
        {
            return false;
        }

        final String _endpoint = endpoint;

        final HeadersBuilder headersBuilder = new HeadersBuilder()
                .setGameCode(settings.getAppKey())
                .setAppVersion(settings.getAppVersion())
                .setCrashType(type)
                .setReportDatetimeMillis(crashTime)
                .setSessionKey(settings.getSessionId())
                .setBuildCode(settings.getBuildCode())
                .setMarketName(settings.getMarketName());

        headersBuilder.setContentFormat(isFlatbuffersData ?
                ContentFormat.FlatbuffersV4 : ContentFormat.Json);

        CrashReportApi.reportCrash(_endpoint, isFlatbuffersData, stackTraceData,
                headersBuilder.build().buildHeaders(LogType.CrashLog),
                new ApiRequestHandler.ResponseCallback()
                {
                    @Override
                    public void onResponse(CrashResult crashResult,
                                           Map<String, List<String>> headers, String response)
                    {
                        if (null == headers)
                        {
                            return;
                        }

                        List<String> headerList = headers.get("Retry-When");
                        if (null == headerList)
                        {
                            return;
                        }

                        String headerVal = headerList.get(0);
                        if (TextUtils.isEmpty(headerVal))
                        {
                            return;
                        }

                        if (headerVal.toLowerCase(Locale.getDefault())
                                .equals("never"))
                        {
                            settings.setCrashTypeEnabled(ReportType.ANR, true);
                        }
                    }
                });
        return true;
    }

    /**
     * Builds a report for the throwable; unchecked crashes are written to disk,
     * handled exceptions are sent right away.
     */
    synchronized boolean handleException(Throwable throwable, CrashType type)
    {
        if (!isEnabled())
        {
            CrashLogger.logError("ExceptionHandlerComponent is not available.");
            return false;
        }
        // Handled types stop when the EXCEPTION flag is true, which a Retry-When: never response
        // sets; JAVA_UNCHECKED ignores that flag.
        if ((type == CrashType.JAVA_CHECKED || type == CrashType.UNITY_CHECKED || type == CrashType.UNITY_UNCHECKED)
                && settings.isCrashTypeEnabled(ReportType.EXCEPTION))
        {
            return false;
        }

        String endpoint = "";
        if (ReflectionUtils.isComponentEnabled(settings))
            endpoint = settings.getUrlForType(ReportType.EXCEPTION);
        // Every type, including fatal crashes that are only written to disk, needs a non-empty
        // EXCEPTION URL to go on.
        if (TextUtils.isEmpty(endpoint))
        {
            CrashLogger.logError("Invalid CrashReportURL. Do nothing.");
            return false;
        }

        final long crashTime = DeviceInfo.getElapsedTime();

        CrashLogger.logDebug("[" + crashTime + "] Uncaught Exception handling start");

        // Marks the session as crashed for every type that gets this far, handled ones included.
        if (ReflectionUtils.isComponentEnabled(settings))
            settings.setDidCrashOnLastSession(true);

        if (null != throwable)
            CrashLogger.logError("caught a " + throwable.getClass().getSimpleName() + " for " + context.getPackageName());

        CrashLogger.logDebug("Building report");
        // After this relabelling, UNITY_UNCHECKED is handled like UNITY_CHECKED: it is
        // deduplicated by message and posted, not written to disk, so only JAVA_UNCHECKED reaches
        // the writing branch below.
        if (CrashType.UNITY_UNCHECKED.equals(type))
            type = CrashType.UNITY_CHECKED;
        if (CrashType.JAVA_UNCHECKED.equals(type))
        {
            if (ReflectionUtils.isComponentEnabled(breadcrumbs))
                breadcrumbs.leaveBreadcrumb("CRASH", BreadcrumbType.BREADCRUMB_CRASH, null);
        }
        else if (CrashType.JAVA_CHECKED.equals(type) || CrashType.UNITY_CHECKED.equals(type))
        {
            // A handled exception without a message leaves no breadcrumb and is not reported at
            // all.
            if (null != throwable && !TextUtils.isEmpty(throwable.getMessage()))
            {
                if (ReflectionUtils.isComponentEnabled(breadcrumbs))
                    breadcrumbs.leaveBreadcrumb(throwable.getMessage(), BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION, null);
            }

            /**
             * compare previous stacktrace
             */
            if (null == throwable
                    || TextUtils.isEmpty(throwable.getMessage()))
            {
                return false;
            }
            // For example, the same message thrown twice returns false the second time, unless ten
            // other keys were added in between and evicted it.
            if (null != syncedCrashHashes
                    .get(throwable.getMessage().hashCode()))
            {
                return false;
            }
            syncedCrashHashes.put(throwable.getMessage().hashCode(), DeviceInfo.getElapsedTime());
        }

        /**
         * build
         */
        final boolean isFlatbuffersData = ndkSupport.isFlatbuffersLoaded();

        byte[] stackTraceData;
        if (CrashType.JAVA_UNCHECKED.equals(type) || CrashType.UNITY_UNCHECKED.equals(type))
        {
            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                stackTraceData = reportBuilder.buildCrashLog(true,
                        context, type, crashTime, throwable, null, OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null);
            else
                stackTraceData = new byte[0];
        }
        else
        {
            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                stackTraceData = reportBuilder.buildCrashLog(false,
                        context, type, crashTime, throwable, null, OutOfMemoryType.DEFAULT_VALUE.getCode(), null, null);
            else
                stackTraceData = new byte[0];
        }

        // An empty log returns false before any write or request.
        if (null != stackTraceData && 1 > stackTraceData.length)
        {
            return false;
        }

        final String MINIMAL_FILE_PREFIX = "absent";
        String stackTraceName = filePrefix + "." + MINIMAL_FILE_PREFIX + ".stacktrace";
        if (isFlatbuffersData)
        {
            stackTraceName = filePrefix + ".fbs.v4." + MINIMAL_FILE_PREFIX + ".stacktrace";
        }

        /**
         * write stacktrace to file
         */
        CrashLogger.logInfo("write file start");


        try
        {
            if (CrashType.JAVA_UNCHECKED.equals(type) || CrashType.UNITY_UNCHECKED.equals(type))
            {
                // Fatal crash: nothing is sent now. The file, its dump_last copy and the summary
                // preference wait for the next sendPendingReports, which enable() starts.
                CrashFileUtils.writeReport(context, stackTraceData, "/dump_current", stackTraceName);
                CrashFileUtils.writeReport(context, stackTraceData, "/dump_last", "lastCrash.stacktrace");

                int crashType = CrashType.getCode(type);
                CrashSummary crashSummary = new CrashSummary(
                        settings.getAppKey(), settings.getAppVersion(),
                        crashType, crashTime,
                        settings.getSessionId(), settings.getBuildCode(), settings.getMarketName(),
                        isFlatbuffersData);
                String serialized = new String(crashSummary.toJson());
                // The summary is stored only after both writes succeed; an IOException returns
                // false and leaves any file already written without a summary.
                settings.putPrefString(filePrefix, serialized);
            }
            else
            {
                final String _endpoint = endpoint;

                boolean agreementApi = false;
                if (ReflectionUtils.isComponentEnabled(settings))
                    agreementApi = settings.isAgreementApi();

                // Handled reports are posted only when the agreement API flag is on, and they are
                // never saved, so nothing is retried if the post fails.
                if (agreementApi)
                {
                    HeadersBuilder headersBuilder = new HeadersBuilder()
                            .setGameCode(settings.getAppKey())
                            .setAppVersion(settings.getAppVersion())
                            .setCrashType(type)
                            .setReportDatetimeMillis(crashTime)
                            .setSessionKey(settings.getSessionId())
                            .setBuildCode(settings.getBuildCode())
                            .setMarketName(settings.getMarketName());

                    headersBuilder.setContentFormat(isFlatbuffersData ?
                            ContentFormat.FlatbuffersV4 : ContentFormat.Json);

                    CrashReportApi.reportCrash(_endpoint, isFlatbuffersData, stackTraceData,
                            headersBuilder.build().buildHeaders(LogType.CrashLog),
                            new ApiRequestHandler.ResponseCallback()
                            {
                                @Override
                                public void onResponse(CrashResult crashResult,
                                                       Map<String, List<String>> headers, String response)
                                {
                                    if (null == headers)
                                    {
                                        return;
                                    }

                                    List<String> headerList = headers.get("Retry-When");
                                    if (null == headerList)
                                    {
                                        return;
                                    }

                                    String headerVal = headerList.get(0);
                                    if (TextUtils.isEmpty(headerVal))
                                    {
                                        return;
                                    }

                                    if (headerVal.toLowerCase(Locale.getDefault())
                                            .equals("never"))
                                    {
                                        settings.setCrashTypeEnabled(ReportType.EXCEPTION, true);
                                    }
                                }
                            });
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Decides whether pending dump_current reports can be sent now. It returns true when the
     * caller should call sendPendingReports itself. It returns false when nothing is pending, or
     * when the decision passes to the agreement request, whose callback sends, shows the dialog or
     * falls back to retryAgreementCheck.
     */
    boolean checkAgreementAndSend()
    {
        String[] latestFiles = CrashFileUtils.listReportFiles(context, "/dump_current");
        // No pending reports: native crash leftovers are cleared and the method reports nothing to
        // send.
        if (null == latestFiles || 0 >= latestFiles.length)
        {
            deleteNdkCrashFiles(context);
            return false;
        }

        // After a crash in the previous session, the send-button flag is reset, and in popup mode
        // the server is asked for the agreement status before anything is sent.
        if (settings.didCrashOnLastSession())
        {
            if (settings.isSendButtonChecked())
            {
                settings.setSendButtonFlag(false);
                CrashLogger.logInfo("setAlwaysAgreementStatus, true -> false");
                CrashLogger.logInfo("getAlwaysAgreementStatus : " + settings.isAlwaysAgreement());
            }

            if (settings.isAgreementPopup())
            {
                ApiRequestHandler.ResponseCallback agreementCallback = new ApiRequestHandler.ResponseCallback() {
                    @Override
                    public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response) {
                        CrashLogger.logInfo("getAgreementStatus onReceive, header : " + headers + ", response : " + response);
                        if (crashResult.isSuccess()) {
                            try {
                                JSONObject resCont = new JSONObject(response);
                                // errorCode 0 sends full reports. 30001 shows the agreement dialog
                                // unless always-agreement is set, in which case it sends. Any
                                // other code, a failed request or an unparseable body falls back
                                // to retryAgreementCheck, and a missing errorCode reads as -1 and
                                // takes that fallback too.
                                int errorCode = resCont.optInt("errorCode", -1);
                                switch (errorCode) {
                                    case 0:
                                        CrashLogger.logDebug("The user has already agreed");
                                        sendPendingReports(false);
                                        return;
                                    case 30001:
                                        CrashLogger.logDebug("The user did not agree.");
                                        if (!settings.isAlwaysAgreement()) {
                                            agreementComponent.showAgreementDialog();
                                        } else {
                                            sendPendingReports(false);
                                        }
                                        return;
                                    default:
                                        CrashLogger.logWarn("Server error(" + errorCode + ") : " + resCont.optString("errorMessage"));
                                        retryAgreementCheck();
                                        return;
                                }
                            } catch (JSONException e) {
                            }
                        }
                        retryAgreementCheck();
                    }
                };
                agreementComponent.requestAgreement(agreementCallback);
                return false;
            }
            return true;
        }

        // Without a crash last session, an unchecked send button in popup mode also asks the
        // server; otherwise the caller sends directly.
        if (!settings.isSendButtonChecked())
        {
            if (settings.isAgreementPopup())
            {
                ApiRequestHandler.ResponseCallback callback = new ApiRequestHandler.ResponseCallback() {
                    @Override
                    public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response) {
                        CrashLogger.logInfo("getAgreementStatus onReceive, header : " + headers + ", response : " + response);
                        if (crashResult.isSuccess()) {
                            try {
                                JSONObject resCont = new JSONObject(response);
                                int errorCode = resCont.optInt("errorCode", -1);
                                switch (errorCode) {
                                    case 0:
                                        CrashLogger.logDebug("The user has already agreed");
                                        sendPendingReports(false);
                                        return;
                                    case 30001:
                                        CrashLogger.logDebug("The user did not agree.");
                                        if (!settings.isAlwaysAgreement()) {
                                            agreementComponent.showAgreementDialog();
                                        } else {
                                            sendPendingReports(false);
                                        }
                                        return;
                                    default:
                                        CrashLogger.logWarn("Server error(" + errorCode + ") : " + resCont.optString("errorMessage"));
                                        retryAgreementCheck();
                                        return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        retryAgreementCheck();
                    }
                };
                agreementComponent.requestAgreement(callback);
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Clears only the enabled flag; this object stays installed as the default handler and, while
     * disabled, forwards crashes to defaultHandler.
     */
    public void disable()
    {
        enabled.set(false);
    }

    /**
     * Starts crash handling; calling it while already enabled disables the component instead. The
     * handler and NDK listener are installed first, so crashes during recovery reach this object.
     * Absent files are rebuilt before sending, so sendPendingReports finds full reports.
     * dump_cached is listed before any send from this launch can move files into it.
     */
    public void enable()
    {
        try
        {
            if (isEnabled())
            {
                CrashLogger.logError("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : Already enabled component.");
                disable();
                return;
            }
            else
            {
                Thread.setDefaultUncaughtExceptionHandler(this);
                if (null != ndkSupport)
                {
                    ndkSupport.setReportListener(this);
                }
                recoverAbsentReports();
                resendCachedReports();

                // enabled becomes true only after recovery and resending return; an exception
                // before this point calls disable() while this object stays the default handler.
                enabled.set(true);
                CrashLogger.logInfo(ExceptionHandlerComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
                // true means no agreement check is pending, so full reports are sent now; false
                // means either nothing is pending or the agreement callback will do the sending.
                if (checkAgreementAndSend())
                {
                    sendPendingReports(false);
                }
            }
        }
        catch (Exception e)
        {
            CrashLogger.logError("Exception occurred during ExceptionHandlerComponent initializing. Exception Message : " + e.getMessage());
            disable();
        }
    }

    /**
     * Rebuilds each "absent" file in dump_current into a full report. CrashReport combines the raw
     * log with the breadcrumbs saved under the same prefix, the result is written under a name
     * without "absent", and the absent file is deleted. For example, S1.fbs.v4.absent.stacktrace
     * becomes S1.fbs.v4.stacktrace when flatbuffers support is loaded now, or S1.stacktrace when
     * it is not, whatever the old name said.
     */
    void recoverAbsentReports()
    {
        String[] latestFiles = CrashFileUtils.listReportFiles(context, "/dump_current");
        if (null == latestFiles || 0 >= latestFiles.length)
        {
            return;
        }

        for (String fileName : latestFiles)
        {
            String filePrefix = stripFileExtension(fileName);
            if (!fileName.contains("absent"))
            {
                continue;
            }

            ArrayList pendingCrumbs = breadcrumbs.loadLastBreadcrumbs(filePrefix);
            byte[] reportData = CrashFileUtils.readReport(context, "/dump_current", fileName);
            byte[] reportDataBuilt;
            try
            {
                CrashReport absentCrash = new CrashReport(settings, reportData, pendingCrumbs,
                        ndkSupport.isFlatbuffersLoaded());
                reportDataBuilt = absentCrash.toBytes();
            }
            catch (JSONException e)
            {
                // Data that CrashReport cannot parse is dropped together with its saved
                // breadcrumbs.
                CrashFileUtils.deleteReport(context, "/dump_current", fileName);
                breadcrumbs.deleteLastByPrefix(filePrefix);
                continue;
            }

            try
            {
                String reportName = filePrefix + ".stacktrace";
                if (ndkSupport.isFlatbuffersLoaded())
                {
                    reportName = filePrefix + ".fbs.v4.stacktrace";
                }
                CrashFileUtils.writeReport(context, reportDataBuilt,
                        "/dump_current", reportName);
                // The absent file is deleted only after the rebuilt one is written; a write
                // failure leaves it for the next enable().
                CrashFileUtils.deleteReport(context, "/dump_current", fileName);
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Retries reports that an earlier send moved or copied into dump_cached. Like
     * sendPendingReports, it keeps only the last three names in sorted order. Each survivor is
     * sent to the CRASH or CRASH_MINIMAL URL with headers rebuilt from its stored summary. A
     * connection failure or server error leaves the file cached for a later enable(); any other
     * result deletes it and its preference.
     */
    void resendCachedReports()
    {
        String[] latestFiles = CrashFileUtils.listReportFiles(context, "/dump_cached");
        if (null == latestFiles || 0 >= latestFiles.length)
        {
            return;
        }

        Arrays.sort(latestFiles);
        if (3 < latestFiles.length)
        {
            int start = latestFiles.length - 3;
            for (int i = 0; i < start; ++i)
            {
                String filePrefix = stripFileExtension(latestFiles[i]);
                // Pruned files lose their preference first. A delete that fails puts the name on
                // the ignored list, and an ignored name is cleared only after a successful delete.
                settings.removePref(filePrefix);

                if (settings.isIgnoredCrash(latestFiles[i]))
                {
                    if (CrashFileUtils.deleteReport(context, "/dump_cached", latestFiles[i]))
                    {
                        settings.removeIgnoredCrash(latestFiles[i]);
                    }
                }
                else if (!CrashFileUtils.deleteReport(context, "/dump_cached", latestFiles[i]))
                {
                    settings.addIgnoredCrash(latestFiles[i]);
                }
            }
            latestFiles = Arrays.copyOfRange(latestFiles, start, latestFiles.length);
        }

        for (String fileName : latestFiles)
        {
            if (settings.isIgnoredCrash(fileName))
            {
                if (CrashFileUtils.deleteReport(context, "/dump_cached", fileName))
                {
                    settings.removeIgnoredCrash(fileName);
                }
                continue;
            }

            String filePrefix = stripFileExtension(fileName);
            ReportType reportType = ReportType.CRASH;
            // Files cached by the minimal path carry "minimal" in their name and go to the minimal
            // URL.
            if (fileName.contains("minimal"))
            {
                reportType = ReportType.CRASH_MINIMAL;
            }
            String endpoint = settings.getUrlForType(reportType);
            if (TextUtils.isEmpty(endpoint))
            {
                CrashLogger.logError("Invalid CrashReportURL. Do nothing.");
                continue;
            }

            CrashSummary crashSummary = loadCrashInfo(filePrefix);
            // Headers cannot be rebuilt without the summary, so the file is deleted; this is why
            // the minimal path keeps the preference when it caches a report.
            if (null == crashSummary)
            {
                CrashFileUtils.deleteReport(context, "/dump_cached", fileName);
                settings.removePref(filePrefix);
                continue;
            }


            HeadersBuilder headersBuilder = new HeadersBuilder()
                    .setGameCode(crashSummary.getGameCd())
                    .setAppVersion(crashSummary.getVersion())
                    .setCrashType(crashSummary.getType())
                    .setReportDatetimeMillis(crashSummary.getCrashDatetime())
                    .setSessionKey(crashSummary.getSessionKey())
                    .setBuildCode(crashSummary.getBuildCode())
                    .setMarketName(crashSummary.getMarketName());

            ContentFormat contentFormat = resolveSerializeType(fileName);
            headersBuilder.setContentFormat(contentFormat);

            Map<String, String> headers = headersBuilder.build().buildHeaders(LogType.CrashLog);
            byte[] reportData = CrashFileUtils.readReport(context, "/dump_cached", fileName);

            final String _fileName = fileName;
            final String _filePrefix = filePrefix;
            CrashReportApi.reportCrash(endpoint, fileName.contains("fbs"), reportData, headers, new ApiRequestHandler.ResponseCallback()
            {
                @Override
                public void onResponse(CrashResult crashResult, Map<String, List<String>> headers, String response)
                {
                    if (ApiRequestHandler.RESULT_CONNECTION_FAILED == crashResult.getCode()
                            || ApiRequestHandler.RESULT_SERVER_ERROR == crashResult.getCode())
                    {
                        CrashLogger.logInfo(_fileName + " Error Occurred!\n");
                    }
                    else
                    {
                        if (!CrashFileUtils.deleteReport(context, "/dump_cached", _fileName))
                        {
                            settings.addIgnoredCrash(_fileName);
                        }

                        settings.removePref(_filePrefix);
                    }
                }
            });
        }
    }

    /**
     * Fallback when the server's agreement answer is unusable: the locally stored always-agreement
     * choice decides between sending full reports at once and showing the dialog.
     */
    void retryAgreementCheck()
    {
        if (!ReflectionUtils.isComponentEnabled(settings))
            return;
        if (settings.isAlwaysAgreement())
        {
            sendPendingReports(false);
        }
        else
        {
            agreementComponent.showAgreementDialog();
        }
    }

    /**
     * Entry point for uncaught Java exceptions once enable() has installed this object. Only the
     * first call while the component is enabled does any work: it writes the report through
     * handleException, notifies the listener, saves the custom context, flushes the console, and
     * then passes the crash on to the previous handler.
     */
    @Override
    public void uncaughtException(Thread thread, final Throwable throwable)
    {
        CrashLogger.logDebug("CrashReporterInternal.uncaughtException() Called: ");

        if (!isEnabled())
        {
            CrashLogger.logError("ExceptionHandlerComponent is not available.");
            if (null != defaultHandler)
            {
                defaultHandler.uncaughtException(thread, throwable);
            }
            return;
        }

        if (ReflectionUtils.isComponentEnabled(settings))
            settings.setDidCrashOnLastSession(true);

        // getAndSet makes the check and the claim one atomic step; a second crash, from any
        // thread, returns here without reaching defaultHandler.
        boolean isCrashAlreadyOnGoing = this.handlingCrash.getAndSet(true);
        if (!isCrashAlreadyOnGoing)
        {
            /**
             * handle java exception
             */
            handleException(throwable, CrashType.JAVA_UNCHECKED);

            if (null != crashListenerWithContext)
            {
                crashListenerWithContext.onCrash(crashContext);
            }
            else if (null != crashListener)
            {
                crashListener.onCrash();
            }
            // The context is saved whichever listener, if any, was set.
            saveCrashContext();

            if (ReflectionUtils.isComponentEnabled(reportBuilder))
                reportBuilder.flushConsole();

            if (null != defaultHandler)
            {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }

}
