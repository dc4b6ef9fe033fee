/*
 * Robolectric tests that hand FCMService a Firebase messaging intent, wait until the service stops
 * itself, and then inspect the posted notification and the log uploads kept by the test server.
 * message builds the incoming intent. deliver runs the service through create and startCommand,
 * shown waits for the message's own notification, and entry pulls one event out of an upload's
 * JSON body. Before delivering, each test sets the app's state (background, notification
 * permission) and the pushed settings. It then relies on the base class's runUntil, posted, logs
 * and setting helpers to wait for and read the results.
 */
package com.zalvovan.pushnotification.remote;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.zalvovan.pushnotification.PushTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest extends PushTestBase {

    /** A message as Firebase delivers it to the service; pushId null makes it an in-game push. */
    private Intent message(String pushId, String imageUrl) {
        // The title and alert extras arrive percent- and plus-encoded, and the first test expects
        // "Sale today" and "50% off", so the service decodes them. content-data carries the
        // big-picture texts, the image url, a type and the execute url that a click later opens.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "1234")
                .putExtra("title", "Sale%20today").putExtra("alert", "50%25+off").putExtra("large-icon", imageUrl)
                .putExtra("content-data", "{\"big-title\":\"Big sale\",\"big-alert\":\"All day\",\"url\":\"" + imageUrl
                        + "\",\"type\":1,\"execute-data\":{\"url\":\"http://127.0.0.1/event\"}}");
        // Only a notice push gets pushId and abTest. In the RECEIVED and CLICK log entries, pushId
        // "901" becomes instanceId and abTest "7" becomes the integer value 7.
        return pushId == null ? intent : intent.putExtra("pushId", pushId).putExtra("abTest", "7");
    }

    private void deliver(Intent message) throws Exception {
        // startCommand(0, 1) starts the service with flags 0 and start id 1. The work finishes
        // asynchronously, so the test polls up to 5000 ms for stopSelf, which marks the message as
        // handled.
        FCMService service = Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1).get();
        assertTrue(runUntil(5000, () -> shadowOf(service).isStoppedBySelf()));
    }

    private Notification shown() throws Exception {
        // Waits up to 5000 ms for anything to be posted, then skips notifications that carry
        // FLAG_GROUP_SUMMARY, so the one returned is the message itself; get() throws if only a
        // summary was posted.
        assertTrue(runUntil(5000, () -> posted(200000) != null));
        return posted().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0).findFirst().get();
    }

    /** The log entries (I_LogDes) of an upload the server kept. */
    private static JSONObject entry(String request, int index) throws Exception {
        // Headers and body of a kept request are split by a blank line. The body is "body="
        // followed by JSON, so the first 5 characters are cut. Each element of the outer I_LogDes
        // array wraps another I_LogDes object, and index picks the event in upload order.
        String body = request.substring(request.indexOf("\n\n") + 2);
        assertTrue(body.startsWith("body="));
        return new JSONObject(body.substring(5)).getJSONArray("I_LogDes").getJSONObject(index).getJSONObject("I_LogDes");
    }

    @Test
    public void messageIsShownWithBigPictureAndReceivedLogIsUploaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG, served from a free local port (port 0), is the big picture and large icon
        // the service downloads.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        inBackground();
        TimeZone zone = TimeZone.getDefault();
        // The zone is changed only around the delivery and restored in finally, so later tests see
        // the default. The request-time check below passes only if I_NMRequestTime is epoch
        // millis, not shifted by the Seoul offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        try {
            deliver(message("901", "http://127.0.0.1:" + images.getAddress().getPort() + "/pic.png"));
        } finally {
            TimeZone.setDefault(zone);
        }

        Notification n = shown();
        // The image server is stopped only after the notification appears, because the picture
        // download has to finish first.
        images.stop(0);
        assertEquals("Sale today", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("50% off", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The big-picture template uses big-title as its expanded title and big-alert as its
        // summary text.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Big sale", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("All day", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue(n.getLargeIcon() != null);

        List<String> logs = logs(1);
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).startsWith("POST /push/log\n") && logs.get(0).contains("gzip"));
        // The offset 7 skips the blank line and "body=" so the top-level upload JSON is parsed.
        String body = logs.get(0).substring(logs.get(0).indexOf("\n\nbody=") + 7);
        assertTrue(Math.abs(System.currentTimeMillis() - new JSONObject(body).getLong("I_NMRequestTime")) < 60000);
        JSONObject received = entry(logs.get(0), 0);
        assertEquals("RECEIVED", received.getString("eventType"));
        assertEquals("game_test", received.getString("GameCode"));
        assertEquals("901", received.getString("instanceId"));
        assertEquals(7, received.getInt("value"));
    }

    @Test
    public void withoutGameCodeNothingIsShownOrSent_withoutLogUrlNothingIsSent() throws Exception {
        inBackground();
        // With an empty GameCode nothing is posted within 1000 ms. With GameCode set but LogURL
        // empty, the message is shown but the server receives nothing.
        setting("GameCode", "");
        deliver(message("901", ""));
        assertFalse(runUntil(1000, () -> !posted().isEmpty()));

        setting("GameCode", "game_test");
        setting("LogURL", "");
        deliver(message("901", ""));
        shown();
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void pushOffIsLoggedWithReceivedWhenNotificationsAreOff() throws Exception {
        inBackground();
        // With notifications disabled the single upload holds two entries, RECEIVED first and
        // PUSH_OFF second.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        deliver(message("901", ""));
        String upload = logs(1).get(0);
        assertEquals("RECEIVED", entry(upload, 0).getString("eventType"));
        assertEquals("PUSH_OFF", entry(upload, 1).getString("eventType"));
    }

    @Test
    public void inTheForegroundReceivedRunIsLoggedAndOnlyAllowedPushesShow() throws Exception {
        // Without inBackground the app counts as in the foreground, so neither the notice push nor
        // the in-game push (pushId null) is shown. Each delivery still logs RECEIVED_RUN, seen in
        // the second and fourth kept uploads.
        deliver(message("901", ""));
        deliver(message(null, ""));
        assertFalse(runUntil(1000, () -> !posted().isEmpty()));
        List<String> logs = logs(4);
        assertEquals("RECEIVED_RUN", entry(logs.get(1), 0).getString("eventType"));
        assertEquals("RECEIVED_RUN", entry(logs.get(3), 0).getString("eventType"));

        // AllowForegroundNoticePush lets a notice push show while in the foreground, with
        // pushExecuteUrl in its content intent. cancelAll clears it so that the next shown() call
        // finds the new notification.
        setting("AllowForegroundNoticePush", "true");
        deliver(message("901", ""));
        assertEquals("http://127.0.0.1/event", shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));
        app.getSystemService(NotificationManager.class).cancelAll();

        // AllowForegroundGamePush does the same for in-game pushes, whose content intent carries
        // no pushExecuteUrl.
        setting("AllowForegroundGamePush", "true");
        deliver(message(null, ""));
        assertNull(shadowOf(shown().contentIntent).getSavedIntent().getStringExtra("pushExecuteUrl"));
    }

    @Test
    public void clickBroadcastFromTheGameSendsClickLogAndOpensTheUrl() throws Exception {
        inBackground();
        deliver(message("901", ""));
        Intent launch = shadowOf(shown().contentIntent).getSavedIntent();
        // The content intent does not open the url directly; it carries the game's CLICK action
        // for the game to pass on.
        assertEquals("com.zalvovan.game.push.action.CLICK", launch.getAction());

        // The game's activity, started by the click, hands its intent on.
        app.sendBroadcast(new Intent(launch.getAction()).setPackage(app.getPackageName()).putExtras(launch));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/event", opened.getDataString());
        JSONObject click = entry(logs(2).get(1), 0);
        assertEquals("CLICK", click.getString("eventType"));
        assertEquals("901", click.getString("instanceId"));
        assertEquals(7, click.getInt("value"));

        app.sendBroadcast(new Intent(launch.getAction()).setPackage(app.getPackageName()).putExtra("pushExecuteUrl", "game://stage"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dismissSendsDismissLog() throws Exception {
        inBackground();
        deliver(message("901", ""));
        // Firing the delete intent stands for the player swiping the notification away; the second
        // upload then holds DISMISS with the game code and instance id.
        shown().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        JSONObject dismiss = entry(logs(2).get(1), 0);
        assertEquals("DISMISS", dismiss.getString("eventType"));
        assertEquals("game_test", dismiss.getString("GameCode"));
        assertEquals("901", dismiss.getString("instanceId"));
    }
}
