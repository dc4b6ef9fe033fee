/*
 * Mutable carrier for one notification's text, grouping, click and dismiss intents and bitmaps;
 * LocalNotificationWorker fills it from its work input data and passes it to
 * NotificationController.showNotification.
 */
package com.zalvovan.pushnotification.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * Push message payload
 */
public class NotificationPayload {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_ANIMATION = 2;
    public static final int TYPE_MOVIE = 3;

    public static final int TYPE_EXPANDED = 10;

    public static final int DEFAULT_REMOTE_GROUP_ID = 200000;
    public static final String DEFAULT_REMOTE_GROUP_KEY = "Default";

    /**
     * Local notifications add the caller's group index to this base, so index 3 gives group id
     * 300000003, apart from the remote default of 200000.
     */
    public static final int DEFAULT_LOCAL_GROUP_ID = 300000000;
    public static final String DEFAULT_LOCAL_GROUP_KEY = "Local";

    public int notificationId;

    /**
     * Starts at the remote defaults; the local worker replaces both from its input data.
     */
    public int notificationGroupId = DEFAULT_REMOTE_GROUP_ID;
    public String notificationGroupKey = DEFAULT_REMOTE_GROUP_KEY;

    // Notification Properties
    public String contentTitle = "";
    public String contentText = "";
    public String largeIconUrl = "";
    public String bigContentTitle = "";
    public String bigContentText = "";
    public String bigPictureUrl = "";

    public PendingIntent clickIntent;
    public PendingIntent dismissIntent;

    public Bitmap largeIconBitmap;
    public Bitmap bigPictureBitmap;

    /**
     * Holds one of the TYPE_ constants and stays TYPE_DEFAULT unless set; the local worker does
     * not set it.
     */
    public int remoteType = TYPE_DEFAULT;
}
