/*
 * Robolectric tests that drive CrashReportUnityPlugin's static entry points and then read back the
 * requests the report server kept, along with the SDK's files under nmscrash in the app's files
 * directory. setUp points the SDK's config at the server, turns the agreement popup off and
 * installs a recording default handler. tearDown restores that handler, the server settings and
 * the process-wide stop-sending switches. find matches kept requests by path and text, waitFor and
 * await poll for them, and reflection reaches private SDK fields such as settings, logHandler and
 * exceptionHandler.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * The crash SDK's jobs as Unity calls them, against the local report server. The SDK caches its
 * URLs for the whole process, so every test uses the one shared server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportUnityPluginTest {
    private ReportServer server;
    private Context context;
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Set by the recording default handler that each test installs; null means no exception was
     * passed on to it.
     */
    private final AtomicReference<Throwable> previousHandlerGot = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = ReportServer.shared(null);
        server.resetSettings();
        // With the popup off, pending crashes are sent without a dialog, so nothing waits on a
        // button.
        server.setting("agreement_popup", "0");
        context = RuntimeEnvironment.getApplication();
        // Writes the config URL under CrashConfigURL in cpp_native_shared, so that initialize asks
        // the local server for its config.
        context.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("CrashConfigURL", server.url() + "/crash/config").commit();
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler the SDK finds installed, as the platform's would be.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.set(e));
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
        server.resetSettings();
        // The "stop sending" switches are process-wide: back to their start.
        switches().clear();
        // The map is cleared, then these four types are set back to false. The Retry-When tests
        // turn a type to true, and true stops that type from being sent.
        for (ReportType type : new ReportType[]{ReportType.EXCEPTION, ReportType.CUSTOM, ReportType.NETWORK, ReportType.ANR}) {
            switches().put(type, false);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<ReportType, Boolean> switches() throws Exception {
        // crashTypeEnabled is static, which is why it is read with get(null).
        Field field = CrashReportComponent.class.getDeclaredField("crashTypeEnabled");
        field.setAccessible(true);
        return (Map<ReportType, Boolean>) field.get(null);
    }

    private void initialize() throws Exception {
        CrashReportUnityPlugin.initialize(context, "test_game");
        waitFor(() -> CrashReporterImpl.getInstance().isEnabled());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 100 times, 100 ms apart, for about 10 s before failing.
        for (int i = 0; i < 100; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out");
    }

    /** The kept request to path whose text contains every given part. */
    private String find(String path, String... parts) throws Exception {
        for (String request : server.received()) {
            // The path must be followed by a space or a newline, so a longer path that starts with
            // the same text does not match. The first match in receive order is returned, or null.
            boolean all = request.startsWith("POST " + path + " ") || request.startsWith("POST " + path + "\n");
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                return request;
            }
        }
        return null;
    }

    private String await(String path, String... parts) throws Exception {
        waitFor(() -> find(path, parts) != null);
        // find runs again because waitFor keeps only whether the condition held, not the request
        // itself.
        return find(path, parts);
    }

    private File dir(String name) {
        return new File(context.getFilesDir(), "nmscrash/" + name);
    }

    private String breadcrumbTexts() throws Exception {
        StringBuilder texts = new StringBuilder();
        // listFiles order is not sorted, so the result is used only for contains checks.
        for (File file : dir("bc_current").listFiles()) {
            texts.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return texts.toString();
    }

    private void crashInNewThread(String message) throws Exception {
        // The exception thrown in run goes to the default uncaught handler, and join returns only
        // after that handler has finished.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void initializeRequestsConfigBuildsComponentsAndSendsAppLoadLog() throws Exception {
        // A user key set before initialize shows up as userKey in the appload log.
        CrashReportUnityPlugin.setUserKey("loader-7");
        initialize();

        String appLoad = await("/crash/appload", "\"userKey\":\"loader-7\"");
        assertTrue(appLoad.contains("Game-code: test_game"));
        assertTrue(appLoad.contains("Session-key: " + CrashComponent.sessionId));
        assertTrue(appLoad.contains("Content-format: json"));
        assertTrue(appLoad.contains("\"gameCd\":\"test_game\""));
        assertTrue(appLoad.contains("\"city\":\"KR-11\""));
        // The reply's extraInfo is kept for the next start, with clientIp from the request.
        assertEquals("127.0.0.1", CrashReportComponent.loadJsonMap(context, "test_game").get("clientIp"));
        // NDK support is on (backend not "mono") though its library is absent.
        Field settings = CrashReporterImpl.class.getDeclaredField("settings");
        settings.setAccessible(true);
        assertTrue(((CrashReportComponent) settings.get(CrashReporterImpl.getInstance())).isNdkSupported());
    }

    @Test
    public void unityExceptionsAreSentInEveryFormAndBadArgumentsSendNothing() throws Exception {
        initialize();
        CrashReportUnityPlugin.leaveBreadcrumb("entered the forest");
        // Waits until bc_current holds at least two files, so the breadcrumb is on disk before the
        // exception report reads it.
        waitFor(() -> dir("bc_current").list().length >= 2);

        // Each line of the string stack becomes an "at" frame. The slash in the file path is
        // escaped as \/ in the JSON, and the report has Crash-type 5.
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "no hero",
                "Hero.Update () (at Assets/Hero.cs:42)\nGame.Tick ()\n");
        String report = await("/crash/exception", "NullReferenceException: no hero");
        assertTrue(report.contains("Crash-type: 5"));
        assertTrue(report.contains("\"exceptionName\":\"NullReferenceException\""));
        assertTrue(report.contains("at Hero.Update () (at Assets\\/Hero.cs:42)"));
        assertTrue(report.contains("entered the forest"));

        String[] classes = {"Boss", "Arena"};
        String[] methods = {"Attack", "Fight"};
        String[] files = {"Boss.cs", "Arena.cs"};
        // The array form joins class, method, file and line at each index, so index 0 gives "at
        // Boss.Attack(Boss.cs:3)".
        CrashReportUnityPlugin._logHandledException("ArgumentException", "bad frames", classes, methods, files, new int[]{3, 9});
        CrashReportUnityPlugin._logCrashException("IndexOutOfRangeException", "crash text", "Map.Load ()");
        CrashReportUnityPlugin._logCrashException("KeyNotFoundException", "crash frames", classes, methods, files, new int[]{5, 6});
        CrashReportUnityPlugin._logCrashException(new UnsupportedOperationException("crash throwable"));
        assertTrue(await("/crash/exception", "ArgumentException: bad frames").contains("at Boss.Attack(Boss.cs:3)"));
        // Unity crashes take the handled path: sent at once as UNITY_CHECKED.
        assertTrue(await("/crash/exception", "IndexOutOfRangeException: crash text").contains("Crash-type: 5"));
        assertTrue(await("/crash/exception", "KeyNotFoundException: crash frames").contains("at Arena.Fight(Arena.cs:6)"));
        await("/crash/exception", "UnsupportedOperationException: crash throwable");

        // A null message, arrays of unequal length and a null throwable are each dropped. The
        // later "after bad calls" report plus 300 ms gives any stray report time to arrive, and no
        // dump file is left.
        CrashReportUnityPlugin._logHandledException("E", null, "stack");
        CrashReportUnityPlugin._logCrashException("E", "unequal arrays", classes, methods, new String[]{"Boss.cs"}, new int[]{1, 2});
        CrashReportUnityPlugin._logCrashException((Throwable) null);
        CrashReportUnityPlugin._logHandledException("E", "after bad calls", "X.Y ()");
        await("/crash/exception", "after bad calls");
        Thread.sleep(300);
        assertNull(find("/crash/exception", "unequal arrays"));
        assertEquals(0, dir("dump_current").list().length);
    }

    @Test
    public void javaHandledExceptionCarriesUserKeyCustomEntryAndBreadcrumbs() throws Exception {
        initialize();
        // Without a message it is dropped, and its breadcrumb no longer kills the breadcrumb thread.
        CrashReportUnityPlugin.logHandledException(new RuntimeException());
        // A user key changed after initialize still reaches later reports.
        CrashReportUnityPlugin.setUserKey("player-42");
        CrashReportUnityPlugin.reportCustomLog("stage", "castle-2");
        CrashReportUnityPlugin.leaveBreadcrumb("opened the chest");
        CrashReportUnityPlugin.leaveBreadcrumb("drank a potion");
        waitFor(() -> dir("bc_current").list().length >= 3);

        CrashReportUnityPlugin.logHandledException(new IllegalStateException("inventory full"));
        String report = await("/crash/exception", "IllegalStateException: inventory full");
        assertTrue(report.contains("Crash-type: 2"));
        assertTrue(report.contains("Log-type: crash"));
        assertTrue(report.contains("\"exceptionName\":\"java.lang.IllegalStateException\""));
        assertTrue(report.contains("\"userKey\":\"player-42\""));
        // Custom entries sit inside a string value, so their quotes arrive escaped.
        assertTrue(report.contains("\\\"stage\\\":\\\"castle-2\\\""));
        // Breadcrumbs keep the order in which they were left.
        assertTrue(report.indexOf("opened the chest") < report.indexOf("drank a potion"));
        // A handled exception neither reaches the previous handler nor leaves a file in
        // dump_current.
        assertNull(previousHandlerGot.get());
        assertEquals(0, dir("dump_current").list().length);
    }

    @Test
    public void uncaughtExceptionIsStoredAndSentAtNextInitialize() throws Exception {
        initialize();
        CrashReportUnityPlugin.reportCustomLog("level", "7");
        CrashReportUnityPlugin.leaveBreadcrumb("before the crash");
        waitFor(() -> dir("bc_current").list().length >= 2);

        // The uncaught exception is passed on to the previous handler and stored as one
        // .absent.stacktrace file. Nothing is sent during this run, which the 300 ms wait checks.
        crashInNewThread("uncaught boom");
        assertEquals("uncaught boom", previousHandlerGot.get().getMessage());
        String[] stored = dir("dump_current").list();
        assertEquals(1, stored.length);
        assertTrue(stored[0].endsWith(".absent.stacktrace"));
        assertTrue(new String(Files.readAllBytes(new File(dir("dump_current"), stored[0]).toPath()),
                StandardCharsets.UTF_8).contains("uncaught boom"));
        Thread.sleep(300);
        assertNull(find("/crash/crash", "uncaught boom"));

        // The next run: the platform's handler is the default again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.set(e));
        // The next initialize sends the stored crash with Crash-type 1, together with the crashed
        // run's breadcrumbs and custom entry, and then deletes the file.
        initialize();
        String report = await("/crash/crash", "uncaught boom");
        assertTrue(report.contains("Crash-type: 1"));
        assertTrue(report.contains("before the crash"));
        assertTrue(report.contains("\\\"level\\\":\\\"7\\\""));
        waitFor(() -> dir("dump_current").list().length == 0);
    }

    @Test
    public void repeatedHandledExceptionIsSkipped() throws Exception {
        initialize();
        // reportCrash returns true for the first exception and false for a repeat with the same
        // message and type. Only one request ever carries "java.lang.Exception: same message".
        assertTrue(CrashReporterImpl.getInstance().reportCrash(new Exception("same message"), CrashType.JAVA_CHECKED));
        assertFalse(CrashReporterImpl.getInstance().reportCrash(new Exception("same message"), CrashType.JAVA_CHECKED));
        CrashReportUnityPlugin._logHandledException("E", "same message", "A.B ()");
        for (int i = 0; i < 4; i++) {
            CrashReportUnityPlugin.logHandledException(new Exception("same message"));
        }
        CrashReportUnityPlugin.logHandledException(new Exception("other message"));
        await("/crash/exception", "Exception: other message");
        Thread.sleep(300);
        assertEquals(1, server.received().stream().filter(r -> r.startsWith("POST /crash/exception")
                && r.contains("java.lang.Exception: same message")).count());
        // The repeats stay one breadcrumb, which the next exception leaves in place.
        waitFor(() -> breadcrumbTexts().contains("other message"));
        // The repeats are kept as one breadcrumb whose text ends in "same message : occurred".
        assertTrue(breadcrumbTexts().contains("same message : occurred"));
        // A user breadcrumb without content is still written.
        Field field = CrashReporterImpl.class.getDeclaredField("breadcrumbs");
        field.setAccessible(true);
        // The file count is taken first, so that a breadcrumb with null content is shown to add
        // exactly one file.
        int files = dir("bc_current").list().length;
        ((BreadcrumbComponent) field.get(CrashReporterImpl.getInstance()))
                .leaveBreadcrumb(null, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_USER_DEFINED, null);
        waitFor(() -> dir("bc_current").list().length == files + 1);
    }

    @Test
    public void handledExceptionsAreSentOnlyWhenAgreementApiIsOn() throws Exception {
        // With agreement_api "0", a handled exception is not sent within 1 s.
        server.setting("agreement_api", "0");
        initialize();
        CrashReportUnityPlugin.logHandledException(new Exception("not agreed"));
        Thread.sleep(1000);
        assertNull(find("/crash/exception", "not agreed"));
    }

    @Test
    public void retryWhenNeverStopsLaterExceptionReports() throws Exception {
        // A reply header of Retry-When: never sets the EXCEPTION switch to true, and the second
        // report is then not sent.
        server.setting("reply./crash/exception.header.Retry-When", "never");
        initialize();
        CrashReportUnityPlugin.logHandledException(new Exception("first report"));
        await("/crash/exception", "Exception: first report");
        waitFor(() -> Boolean.TRUE.equals(switches().get(ReportType.EXCEPTION)));
        CrashReportUnityPlugin.logHandledException(new Exception("second report"));
        Thread.sleep(1000);
        assertNull(find("/crash/exception", "second report"));
    }

    @Test
    public void earlierSessionNetworkLogIsSentAndRetryWhenNeverStopsNetworkLogs() throws Exception {
        initialize();
        // A request log left by an earlier session (JSON, as written without the native library).
        File saved = new File(dir("network"), "EARLIERSESSION.000");
        Files.write(saved.toPath(), new CrashFormats.NetworkBreadcrumb("https", "GET", "https", "game.example",
                200, "", 0, 10L, 20L, "wifi", 0L, "", "", false).toJson());
        server.setting("reply./crash/latency.header.Retry-When", "never");

        initialize();
        String log = await("/crash/latency", "game.example");
        assertTrue(log.contains("\"city\":\"KR-11\""));
        assertFalse(saved.exists());
        waitFor(() -> Boolean.TRUE.equals(switches().get(ReportType.NETWORK)));
    }

    @Test
    public void retryCodesKeepTheCrashFileForTheNextStart() throws Exception {
        initialize();
        crashInNewThread("kept for later");
        // The 503 reply is set only after the crash is stored. The resend at the next initialize
        // then fails, and the file moves from dump_current to dump_cached.
        server.setting("reply./crash/crash.status", "503");
        // Reinstalling the recording handler stands for a new run, where the platform's handler is
        // the default again.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.set(e));
        initialize();
        await("/crash/crash", "kept for later");
        waitFor(() -> dir("dump_cached").list().length == 1);
        assertEquals(0, dir("dump_current").list().length);

        server.resetSettings();
        server.setting("agreement_popup", "0");
        // Counts the earlier requests with this text, so the wait below needs a new resend of the
        // cached file.
        long before = server.received().stream().filter(r -> r.contains("kept for later")).count();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previousHandlerGot.set(e));
        initialize();
        waitFor(() -> server.received().stream().filter(r -> r.contains("kept for later")).count() > before);
        waitFor(() -> dir("dump_cached").list().length == 0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void ignoredCrashListChangesReachThePreferencesFile() throws Exception {
        initialize();
        CrashReportComponent settings = field(CrashReporterImpl.getInstance(), "settings");
        settings.addIgnoredCrash("first.stacktrace");
        settings.addIgnoredCrash("second.stacktrace");
        settings.removeIgnoredCrash("first.stacktrace");
        // What the next run reads back.
        File stored = field(field(settings, "crashPrefs"), "mFile");
        String xml = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("second.stacktrace"));
        assertFalse(xml.contains("first.stacktrace"));
    }

    @Test
    public void handlerTurnedOffButStillInstalledPassesTheExceptionOn() throws Exception {
        initialize();
        // A second enable turns the component off; it stays the default handler.
        ((ExceptionHandlerComponent) field(CrashReporterImpl.getInstance(), "exceptionHandler")).enable();
        // The handler is turned off, yet the uncaught exception still reaches the previous
        // handler.
        crashInNewThread("while turned off");
        assertEquals("while turned off", previousHandlerGot.get().getMessage());
    }

    @Test
    public void newSessionIdBecomesTheSessionKeyOfLaterReports() throws Exception {
        initialize();
        ((CrashLogHandler) field(CrashReporterImpl.getInstance(), "logHandler")).setSessionId("RENAMEDSESSION");
        CrashReportUnityPlugin.logHandledException(new Exception("after renaming"));
        String report = await("/crash/exception", "after renaming");
        assertTrue(report.contains("\"sessionKey\":\"RENAMEDSESSION\""));
        assertFalse(report.contains("\"version\":\"RENAMEDSESSION\""));
    }
}
