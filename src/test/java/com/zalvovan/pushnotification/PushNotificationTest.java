/*
 * Covers PushNotification's permission, settings and remote-token calls on the process
 * PushTestBase starts. request() plays the whole permission round trip. It finds the
 * PermissionRequestActivity that requestNotificationPermission started, answers that activity's
 * POST_NOTIFICATIONS request, and returns the codes the listener got. Granted is reported as 0 and
 * denied as -1.
 */
package com.zalvovan.pushnotification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalvovan.pushnotification.permission.PermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends PushTestBase {

    /** Asks for the permission, lets the system answer through PermissionRequestActivity; the listener's codes. */
    private List<Integer> request(boolean userGrants) {
        List<Integer> codes = new ArrayList<>();
        PushNotification.requestNotificationPermission(app, codes::add);
        // The activity is started from the application context, so its shadow records the intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionRequestActivity> screen =
                Robolectric.buildActivity(PermissionRequestActivity.class, started).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        if (userGrants) {
            // The shadow's permission state is changed too, so the app's own permission check
            // agrees with the answer delivered below.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{userGrants ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the listener call and the screen's finish.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        shadowOf(app).clearNextStartedActivities();
        return codes;
    }

    @Test
    public void permissionRequestReportsTheSystemsAnswer() {
        // Denied first, so the first request has to show the screen.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(List.of(-1), request(false));
        assertEquals(List.of(0), request(true));

        // Once granted, no screen is shown and the answer comes at once.
        List<Integer> codes = new ArrayList<>();
        PushNotification.requestNotificationPermission(app, codes::add);
        // Once the permission is granted, the answer comes synchronously, with no looper run
        // needed.
        assertEquals(List.of(0), codes);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void permissionCodeAndSettingFollowTheNotificationSwitches() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(0, PushNotification.getCurrentNotificationPermissionCode(app));
        assertEquals(2, PushNotification.getNotificationSetting(app));

        // A channel with IMPORTANCE_NONE moves the setting from 2 to 1 while the permission code
        // stays 0.
        nm.createNotificationChannel(new NotificationChannel("default", "Channel", NotificationManager.IMPORTANCE_NONE));
        assertEquals(1, PushNotification.getNotificationSetting(app));

        shadowOf(nm).setNotificationsEnabled(false);
        // Turning notifications off makes the code -1, while the setting stays at 1.
        assertEquals(-1, PushNotification.getCurrentNotificationPermissionCode(app));
        assertEquals(1, PushNotification.getNotificationSetting(app));
    }

    @Test
    public void openAppNotificationSettingsOpensThisAppsScreen() {
        PushNotification.openAppNotificationSettings(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        // The extra names this app's own package.
        assertEquals("com.zalvovan.game", started.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void remotePushTokenIsThisInstallationsToken() throws Exception {
        List<String> tokens = new ArrayList<>();
        // Two requests in a row; runUntil waits up to 5 s for both asynchronous answers, which
        // must carry the same token.
        PushNotification.requestRemotePushToken(app, tokens::add);
        PushNotification.requestRemotePushToken(app, tokens::add);
        assertTrue(runUntil(5000, () -> tokens.size() == 2));
        assertTrue(tokens.get(0).length() > 20);
        assertEquals(tokens.get(0), tokens.get(1));
    }
}
