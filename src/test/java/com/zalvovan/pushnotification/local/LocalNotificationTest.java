/*
 * Tests local notifications scheduled through PushNotification.setLocalNotification. It returns a
 * positive id or a negative error code and enqueues unique WorkManager work named
 * "CPP-Local-<id>". The worker posts the notification after the delay. Tests call inBackground
 * because in the foreground nothing is posted unless AllowForegroundLocalPush is "true". runUntil
 * moves both clocks forward so WorkManager's delays elapse.
 */
package com.zalvovan.pushnotification.local;

import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.PushNotification;
import com.zalvovan.pushnotification.PushTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest extends PushTestBase {

    /**
     * Only message, index and delay vary; the click URL, the stage extra and the big text and
     * title stay fixed.
     */
    private int schedule(String message, int index, int delaySeconds) {
        return PushNotification.setLocalNotification(message, "Title", index, delaySeconds,
                "http://127.0.0.1/event", "", "{\"stage\":\"7\"}", "", "Big text", "Big title", app);
    }

    private WorkInfo.State state(int id) throws Exception {
        // Looks the work up by the unique name built from the returned id.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("CPP-Local-" + id).get().get(0).getState();
    }

    @Test
    public void workerPostsNotificationWithSummaryAndClickExtrasAfterTheDelay() throws Exception {
        inBackground();
        int id = schedule("Hello <b>you</b>", 3, 2);

        assertTrue(id > 0);
        // Index 3 with a 2 s delay: nothing by 1.5 s, then within 5 s both the notification and
        // its group summary, id 300000003, are posted.
        assertFalse(runUntil(1500, () -> posted(id) != null));
        assertTrue(runUntil(5000, () -> posted(id) != null && posted(300000003) != null));

        Notification n = posted(id);
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // HTML markup is stripped from the message: "Hello <b>you</b>" becomes "Hello you".
        assertEquals("Hello you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Big title", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Big text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("CPP-Local-300000003", n.getGroup());
        Notification summary = posted(300000003);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("CPP-Local-300000003", summary.getGroup());

        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.zalvovan.game.push.action.CLICK", click.getAction());
        assertEquals("com.zalvovan.example.ExampleActivity", click.getComponent().getClassName());
        // The JSON {"stage":"7"} given at scheduling becomes a string extra on the click intent.
        assertEquals("7", click.getStringExtra("stage"));
        assertEquals("http://127.0.0.1/event", click.getStringExtra("pushExecuteUrl"));
    }

    @Test
    public void cancelledNotificationsNeverPost() throws Exception {
        inBackground();
        int kept = schedule("kept", 0, 1);
        int cancelled = schedule("cancelled", 0, 1);
        assertTrue(PushNotification.cancelLocalNotification(app, cancelled));
        // 0 is never a returned id, so there is nothing to cancel and the call returns false.
        assertFalse(PushNotification.cancelLocalNotification(app, 0));

        assertTrue(runUntil(15000, () -> posted(kept) != null));
        assertEquals(WorkInfo.State.SUCCEEDED, state(kept));
        assertEquals(WorkInfo.State.CANCELLED, state(cancelled));
        assertNull(posted(cancelled));

        int all = schedule("all", 1, 1);
        PushNotification.cancelAllLocalNotifications(app);
        assertEquals(WorkInfo.State.CANCELLED, state(all));
        // The condition never holds, so this simply waits 2.5 s, giving a cancelled worker time to
        // post if it could.
        runUntil(2500, () -> false);
        assertNull(posted(all));
    }

    @Test
    public void eachCheckReturnsItsErrorCode() {
        // Delay 0 gives -1, index -1 gives -2, and an empty or null message gives -4.
        assertEquals(-1, schedule("message", 0, 0));
        assertEquals(-2, schedule("message", -1, 5));
        assertEquals(-4, schedule("", 0, 5));
        assertEquals(-4, schedule(null, 0, 5));
    }

    @Test
    public void inTheForegroundOnlyAllowedLocalNotificationsShow() throws Exception {
        // Still in the foreground, so the work succeeds but posts nothing.
        int blocked = schedule("blocked", 0, 1);
        assertTrue(runUntil(5000, () -> state(blocked) == WorkInfo.State.SUCCEEDED));
        assertTrue(posted().isEmpty());

        setting("AllowForegroundLocalPush", "true");
        int allowed = schedule("allowed", 0, 1);
        assertTrue(runUntil(5000, () -> posted(allowed) != null));
    }
}
