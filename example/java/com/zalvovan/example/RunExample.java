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
        ExampleActivity.serverUrl = reportserver.ReportServer.shared(new java.io.File("stubs/server/data")).url();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        activity.billing();
        activity.playGames();
        activity.push();
        activity.crash();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
    }
}
