package com.zalvovan.pushnotification.local;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;

import java.util.concurrent.TimeUnit;

/**
 * Schedules local notifications as one-time WorkManager work and cancels them by tag or by unique
 * work name.
 */
public class LocalNotificationManager {

    private static final String TAG = "LocalPushNotification";

    /**
     * Every request carries TAG_MAIN_WORK and a "CPP-Local-Group-<index>" tag. Each is enqueued
     * under the unique name "CPP-Local-<notificationId>", and cancelLocalNotification depends on
     * that name.
     */
    private static final String TAG_MAIN_WORK = "CPP-Local-Notification";
    private static final String TAG_PREFIX_GROUP = "CPP-Local-Group-";
    private static final String TAG_PREFIX_WORK = "CPP-Local-";

    /**
     * Error codes are negative so callers can tell them apart from a returned notification id.
     */
    static final int ERR_SECONDS = -1;
    static final int ERR_GROUP_ID = -2;
    static final int ERR_CONTENT = -4;

    private static LocalNotificationManager INSTANCE;

    private LocalNotificationManager() {
    }

    public static synchronized LocalNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LocalNotificationManager();
        }

        return INSTANCE;
    }


    /**
     * Cancels all pending requests, because every request carries TAG_MAIN_WORK.
     */
    public void cancelAllLocalNotifications(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG_MAIN_WORK);
    }

    public boolean cancelLocalNotification(Context context, int notificationId) {
        DLog.d("cancelNotification - notificationID: " + notificationId);

        // Zero and negative ids are rejected. For any other id this returns true even when no work
        // with that name exists.
        if (notificationId <= 0) {
            Log.d(TAG, "notificationID must be greater than 0.");
            return false;
        }

        WorkManager.getInstance(context).cancelUniqueWork(TAG_PREFIX_WORK + notificationId);

        return true;
    }

    /**
     * Schedules a local notification for the user application.
     *
     * @param message           The text shown in the notification; must not be empty.
     * @param title             The title shown in the notification.
     * @param notificationIndex Group index of the local notification, 0 or a natural number.
     * @param delaySeconds      The number of seconds after which to present the notification. This should
     *                          be a value higher than 0.
     * @param executeUrl        URL put into the launch intent when the user clicks the notification.
     * @param bigPictureUrl     URL of the picture shown in the notification's expanded layout.
     * @param extra             JSON object whose key/value pairs are put into the launch intent.
     * @param largeIconUrl      Image URL to be set as notification's large icon image.
     * @param bigContentText    The content text field to be set in the notification's expanded layout.
     * @param bigContentTitle   The title field to be set in the notification's expanded layout.
     * @param context           The context object that calls this API.
     * @return the scheduled notification id, or a negative error code.
     */
    public int setLocalNotification(String message, String title, int notificationIndex,
                                    int delaySeconds, String executeUrl, String bigPictureUrl, String extra,
                                    String largeIconUrl, String bigContentText, String bigContentTitle,
                                    Context context) {

        DLog.d("Call setLocalNotification ----------\n" +
                "message: " + message + "\n" +
                "title: " + title + "\n" +
                "groupId: " + notificationIndex + "\n" +
                "delaySeconds: " + delaySeconds + "\n" +
                "executeUrl: " + executeUrl + "\n" +
                "attachmentUrl: " + bigPictureUrl + "\n" +
                "extra: " + extra + "\n" +
                "largeIconUrl: " + largeIconUrl + "\n" +
                "bigContentText: " + bigContentText + "\n" +
                "bigContentTitle: " + bigContentTitle + "\n" +
                "----------");

        // Checks run in this order, so when several arguments are bad only the first error code is
        // returned. A null message throws NullPointerException at isEmpty instead of returning
        // ERR_CONTENT.
        if (delaySeconds <= 0) {
            Log.d(TAG, "seconds must be greater than 0");
            return ERR_SECONDS;
        }

        if (notificationIndex < 0) {
            Log.d(TAG, "groupId must be equal to or greater than 0");
            return ERR_GROUP_ID;
        }

        if (message.isEmpty()) {
            Log.d(TAG, "payload.content is empty");
            return ERR_CONTENT;
        }

        int notificationId = NotificationUtils.getNotificationId(
                context.getApplicationContext());

        // For index 5 the group id is 300000005 and the group key is "CPP-Local-300000005". An
        // index above 1847483647 overflows int and wraps to a negative group id.
        int notificationGroupId = NotificationPayload.DEFAULT_LOCAL_GROUP_ID + notificationIndex;
        String notificationGroupKey = TAG_PREFIX_WORK + notificationGroupId;

        // These keys must match the ones read in LocalNotificationWorker.makePayloadFromInputData.
        // WorkManager rejects Data larger than its 10 KB limit, so a very large extra JSON string
        // makes build() throw.
        Data data = new Data.Builder()
                .putInt("notificationId",notificationId)
                .putInt("groupId", notificationGroupId)
                .putString("groupKey", notificationGroupKey)
                .putString("title",title)
                .putString("alert", message)
                .putString("large-icon", largeIconUrl)
                .putString("big-title", bigContentTitle)
                .putString("big-alert", bigContentText)
                .putString("bigPictureUrl", bigPictureUrl)
                .putString("executeUrl", executeUrl)
                .putString("extraKeys", extra)
                .build();

        OneTimeWorkRequest work =
                new OneTimeWorkRequest.Builder(LocalNotificationWorker.class)
                        .setInputData(data)
                        .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                        .addTag(TAG_MAIN_WORK)
                        .addTag(TAG_PREFIX_GROUP + notificationIndex) // for group
                        .build();

        // APPEND chains this request after any pending work with the same name, so a reused id
        // fires after the earlier request instead of replacing it.
        WorkManager.getInstance(context).enqueueUniqueWork(
                TAG_PREFIX_WORK + notificationId, ExistingWorkPolicy.APPEND, work);

        DLog.d("LocalNotification scheduled - notificationId: " + notificationId);

        return notificationId;
    }
}
