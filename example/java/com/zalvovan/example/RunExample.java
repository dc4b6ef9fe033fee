package com.zalvovan.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the example activity under Robolectric (Android) and runs each plug-in's part in turn. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        reportserver.ReportServer server = reportserver.ReportServer.shared(new java.io.File("stubs/server/data"));
        ExampleActivity.serverUrl = server.url();
        // Android creates the manifest's providers when the app's process starts.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.zalvovan.game.androidx-startup");
        Robolectric.setupContentProvider(com.zalvovan.pushnotification.ApplicationInitProvider.class,
                "com.zalvovan.game.pushnotification.ApplicationInitProvider");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        activity.billing();
        activity.playGames();
        activity.push();
        activity.crash();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        // What the report server holds (un-gzipped, also under target/example-server/received), once uploads settle.
        for (int seen = -1; seen != server.received().size(); Thread.sleep(500)) {
            seen = server.received().size();
        }
        for (String request : server.received()) {
            System.out.println("[server] " + request.replace("\n", "\n[server] "));
        }
        server.stop();
    }
}
