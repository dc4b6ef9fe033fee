/*
 * Runs when a scheduled local notification's delay expires. If the app is in the foreground and
 * foreground local notifications are not allowed, it shows nothing. Otherwise it rebuilds a
 * NotificationPayload from the work input data, using the keys LocalNotificationManager wrote, and
 * passes it to NotificationController. While building the payload it calls
 * getNotificationClickIntent to create the launch intent, which carries the execute URL and the
 * JSON extras. The work reports success in both cases.
 */
package com.zalvovan.pushnotification.local;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.constant.Constants;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For LocalPushNotification
 */
public class LocalNotificationWorker extends Worker {

    private static final String TAG = "LocalNotificationWorker";

    public LocalNotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private PendingIntent getNotificationClickIntent(Context context, String execUrl,
                                                     int allocRequestCode, String extraKeys) {
        // Uses the app's launcher activity; if the package has none, null is returned and the
        // payload's clickIntent stays null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }

        // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP reuses
        // an instance already at the top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every value is added as a string through optString, so {"id":5} yields an extra id with
        // the value "5"; malformed JSON is printed and skipped, and the intent is still built.
        if (!extraKeys.isEmpty()) {
            // extra key&value pairs to intent
            try {
                JSONObject extraObj = new JSONObject(extraKeys);
                Iterator<String> keys = extraObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, extraObj.optString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Added after the JSON extras, so a non-empty execUrl replaces any extra that used the
        // same key.
        if (!execUrl.isEmpty()) {
            intent.putExtra(Constants.KEY_PUSH_INTENT_EXECUTE_URL, execUrl);
        }

        // The package name plus the click suffix gives the launched activity an action that
        // differs from a normal launch.
        intent.setAction(context.getPackageName() + Constants.SUFFIX_PUSH_ACTION_CLICK);

        // PendingIntents with the same request code and an equal intent are matched as one, so a
        // different code per call keeps each notification's extras apart.
        return PendingIntent.getActivity(context, allocRequestCode, intent,
                NotificationUtils.getUpdateCurrentFlag());
    }

    private NotificationPayload makePayloadFromInputData(Context context, Data data) {
        String executeUrl = Utils.optString(data.getString("executeUrl"));
        // Milliseconds modulo 100,000,000 keeps the code inside int range, so 5,000,000,123 ms
        // gives 123; payloads built in the same millisecond, or exactly 100,000,000 ms apart, get
        // equal codes.
        int allocRequestCode = (int) (System.currentTimeMillis() % 100000000L);
        String extraKeys = Utils.optString(data.getString("extraKeys"));

        NotificationPayload payload = new NotificationPayload();

        // Falls back to 0 if the key is missing, but LocalNotificationManager always writes it.
        payload.notificationId = data.getInt("notificationId", 0);

        payload.notificationGroupId = data.getInt("groupId",
                NotificationPayload.DEFAULT_LOCAL_GROUP_ID);
        payload.notificationGroupKey = Utils.optString(data.getString("groupKey"),
                NotificationPayload.DEFAULT_LOCAL_GROUP_KEY);

        // When no title was stored, the application's label is used as the title.
        payload.contentTitle = Utils.optString(data.getString("title"),
                Utils.getApplicationLabel(context));

        payload.contentText = Utils.optString(data.getString("alert"));
        payload.largeIconUrl = Utils.optString(data.getString("large-icon"));
        payload.bigContentTitle = Utils.optString(data.getString("big-title"));
        payload.bigContentText = Utils.optString(data.getString("big-alert"));
        payload.bigPictureUrl = Utils.optString(data.getString("bigPictureUrl"));

        payload.clickIntent = getNotificationClickIntent(context, executeUrl,
                allocRequestCode, extraKeys);

        return payload;
    }

    @NonNull
    @Override
    public Result doWork() {

        // Notifications are suppressed only when both conditions hold; in the background the
        // payload is always built and passed on.
        if (NotificationUtils.isAppForeground(getApplicationContext()) &&
                !SettingDataManager.getInstance().isAllowForegroundLocalPush(getApplicationContext())) {

            Log.d(TAG, "Foreground local notification is NOT allowed");

        }  else {
            NotificationPayload payload = makePayloadFromInputData(getApplicationContext(),
                    getInputData());

            DLog.d("doWork - notificationPayload: " + payload);

            new NotificationController().showNotification(getApplicationContext(), payload);
        }

        // Success is returned for both branches, so a suppressed notification is dropped and not
        // retried.
        return Result.success();
    }
}
