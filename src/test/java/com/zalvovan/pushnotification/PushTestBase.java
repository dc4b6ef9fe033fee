package com.zalvovan.pushnotification;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import reportserver.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/** The app's process as Android starts it (manifest providers), with the game's settings and its log server. */
public abstract class PushTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected ReportServer server;

    @Before
    public void startProcess() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        server = ReportServer.start(0, folder.getRoot());
        setting("GameCode", "game_test");
        setting("LogURL", server.url() + "/push/log");
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zalvovan.game.androidx-startup");
        Robolectric.setupContentProvider(ApplicationInitProvider.class, "com.zalvovan.game.pushnotification.ApplicationInitProvider");
    }

    @After
    public void endProcess() throws Exception {
        server.stop();
        newProcess();
    }

    /** WorkManager and androidx.startup keep their instances in statics that outlive a test; a new process has none. */
    private static void newProcess() throws Exception {
        if (WorkManagerImpl.isInitialized()) {
            WorkManagerImpl.getInstance().getWorkDatabase().close();
        }
        for (Field f : new Field[]{WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance"), AppInitializer.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected void setting(String key, String value) {
        app.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    protected void inBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    protected List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    protected Notification posted(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Lets time pass (the wall clock that WorkManager reads and the main looper's clock, which lags it) until the
     * condition holds or the time is up; returns the condition.
     */
    protected static boolean runUntil(long millis, Callable<Boolean> condition) throws Exception {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** The log uploads the server has kept, un-gzipped, once it holds count of them. */
    protected List<String> logs(int count) throws Exception {
        runUntil(10000, () -> server.received().size() >= count);
        return server.received();
    }
}
