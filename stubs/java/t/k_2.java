/*
 * Stand-in for the notification compat library's notification manager under the name the push code uses.
 * Hands on to the platform's android.app.NotificationManager.
 */
package t;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class k_2 {
    private final NotificationManager manager;

    private k_2(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The manager for a context. */
    public static k_2 b(Context context) {
        return new k_2(context);
    }

    /** Whether the user lets the app post notifications. */
    public boolean a() {
        return manager.areNotificationsEnabled();
    }

    /** Posts a notification under an id. */
    public void d(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
