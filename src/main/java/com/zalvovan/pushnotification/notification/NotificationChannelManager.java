/*
 * Registers the app's high-importance notification channel under the id "default", which is the id
 * the builders and the enabled check elsewhere in this package rely on.
 */
package com.zalvovan.pushnotification.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.zalvovan.pushnotification.util.Utils;

public class NotificationChannelManager
{
    public void createDefaultChannel(Context context)
    {
        @SuppressLint("InlinedApi")
        NotificationChannel ch =
                new NotificationChannel("default",
                                        Utils.getApplicationLabel(context),
                                        NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("");
        // Private visibility hides the notification's content on a secure lock screen, and green
        // lights and vibration are turned on for alerts.
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.setLightColor(Color.GREEN);
        ch.enableLights(true);
        ch.enableVibration(true);
        NotificationManager nm =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(ch);
    }
}
