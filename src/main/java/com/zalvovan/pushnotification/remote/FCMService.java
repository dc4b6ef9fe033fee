/*
 * Receives Firebase data messages, turns each one into a NotificationPayload shown by
 * NotificationController, and logs receive events through PushLogSender along the way.
 * onMessageReceived fills the per-message fields (game code, push id, abTest, in-game flag) that
 * the intent builders read, so those fields must be set before makePayloadFromRemoteData runs. The
 * click and dismiss intents carry the same fields to NotificationClickReceiver and
 * NotificationDismissReceiver, which log the matching events. In the foreground, settings can
 * suppress the notification after the receive logs have already been sent.
 */
package com.zalvovan.pushnotification.remote;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.notification.NotificationController;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.util.DLog;
import com.zalvovan.pushnotification.util.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService
{
    private final String TAG = "FCMService";

    /**
     * Per-message state written by onMessageReceived and read by the intent builders; each new
     * message overwrites it.
     */
    private String mGameCode = "";
    private String mPushId = "";
    private String mABTest = "";
    private boolean mIsInGamePush = false;

    /**
     * URL-decodes the text as UTF-8, e.g. "Big%20Sale" becomes "Big Sale". If decoding throws or
     * yields an empty string, the input is returned unchanged.
     */
    private String decodeString(String str)
    {
        String text = "";
        try
        {
            text = URLDecoder.decode(str, "UTF-8");
        }
        catch (Exception ignore)
        {

        }

        if(!text.isEmpty())
        {
            str = text;
        }

        return str;
    }

    private PendingIntent getNotificationClickIntent(String executeUrl, int requestCode)
    {
        // A click reopens the app's own launcher activity. If the package has none, null is
        // returned and the notification gets no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        if(launchIntent != null)
        {
            // Store data to intent
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject = jsonObject.put("gameCode", mGameCode)
                        .put("pushId", mPushId);

                if (mABTest != null && !mABTest.isEmpty())
                {
                    jsonObject.put("abTest", mABTest);
                }
            }
            catch (JSONException jsonException)
            {
                // do nothing
            }

            // The log fields travel as one JSON string, which NotificationClickReceiver parses to
            // send the CLICK log.
            launchIntent.putExtra("pushClickLog", jsonObject.toString());

            // Execute URLs are attached only to pushes that are not in-game, and only when the URL
            // is non-empty.
            if (!mIsInGamePush && !executeUrl.isEmpty())
            {
                launchIntent.putExtra("pushExecuteUrl", executeUrl);
            }

            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // This action matches the filter NotificationClickReceiver registers, which is built
            // from the same package name.
            launchIntent.setAction(getPackageName() + ".push.action.CLICK");

            return PendingIntent.getActivity(getApplicationContext(), requestCode, launchIntent, NotificationUtils.getUpdateCurrentFlag());
        }
        return null;
    }

    /**
     * Sends an explicit broadcast to NotificationDismissReceiver. Its extras mirror the click log
     * fields, and the receiver checks the action before logging DISMISS.
     */
    private PendingIntent getNotificationDismissIntent(int requestCode)
    {
        Intent intent = new Intent(getApplicationContext(), NotificationDismissReceiver.class);
        intent.putExtra("gameCode", mGameCode)
                .putExtra("pushId", mPushId);

        if (mABTest != null && !mABTest.isEmpty())
        {
            intent.putExtra("abTest", mABTest);
        }

        intent.setAction(NotificationDismissReceiver.ACTION_DISMISS);
        return PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, NotificationUtils.getUpdateCurrentFlag());
    }

    /**
     * A message counts as an in-game push when its pushId resolves to an empty string.
     */
    private boolean isInGamePush(Map<String, String> remoteData)
    {
        String pushId = Utils.optString(remoteData.get("pushId"));
        return TextUtils.isEmpty(pushId);
    }

    private NotificationPayload makePayloadFromRemoteData(Map<String, String> remoteData)
    {
        // Build notification
        int notificationId = NotificationUtils.getNotificationId(getApplicationContext());

        String contentData = remoteData.get("content-data");

        String bigTitle = "";
        String bigText = "";
        String bigPictureUrl = "";
        int remoteType = NotificationPayload.TYPE_DEFAULT;
        String dataUrl = "";

        // content-data is optional JSON holding the expanded title, text, picture URL, type and
        // execute URL. If parsing fails, any field not read before the failure keeps its empty
        // default.
        if(contentData != null)
        {
            try
            {
                JSONObject contentDataObject = new JSONObject(contentData);
                bigTitle = contentDataObject.optString("big-title", "");
                bigText = contentDataObject.optString("big-alert", "");
                bigPictureUrl = contentDataObject.optString("url", "");
                remoteType = contentDataObject.optInt("type", NotificationPayload.TYPE_DEFAULT);

                JSONObject executeObject = contentDataObject.optJSONObject("execute-data");
                if (executeObject != null)
                {
                    dataUrl = executeObject.optString("url", "");
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Request codes come from the clock so each message's pending intents stay distinct. At
        // 1234567890123 ms the click uses 67890123 and the dismiss, after the pre-decrement, uses
        // 67890122.
        int unique_id = (int)(System.currentTimeMillis() % 100000000L);
        String title = remoteData.get("title");
        String alert = remoteData.get("alert");
        String largeIconUrl = remoteData.get("large-icon");

        NotificationPayload payload = new NotificationPayload();
        payload.notificationId = notificationId;
        // Every remote message shares one group id and key, so all of them stack under a single
        // summary.
        payload.notificationGroupId = NotificationPayload.DEFAULT_REMOTE_GROUP_ID;
        payload.notificationGroupKey = NotificationPayload.DEFAULT_REMOTE_GROUP_KEY; // any unique string

        // A missing title falls back to the app label. An empty alert leaves contentText empty,
        // which makes showNotification skip the message.
        payload.contentTitle = title != null ? decodeString(title) : Utils.getApplicationLabel(getApplicationContext());
        payload.contentText = decodeString(Utils.optString(alert));
        payload.largeIconUrl = Utils.optString(largeIconUrl);
        payload.bigContentTitle = bigTitle;
        payload.bigContentText = bigText;
        payload.bigPictureUrl = bigPictureUrl;
        payload.clickIntent = getNotificationClickIntent(dataUrl, unique_id);
        payload.dismissIntent = getNotificationDismissIntent(--unique_id);
        payload.remoteType = remoteType;

        return payload;
    }

    private void sendReceivePushLog()
    {
        ArrayList<String> codeList = new ArrayList<>();
        codeList.add("RECEIVED");

        // check user push opt-in
        if (!NotificationUtils.isNotificationEnabled(getApplicationContext()))
        {
            codeList.add("PUSH_OFF");
        }

        // Send push statistics
        new PushLogSender().sendLog(getApplicationContext(), codeList, mGameCode, mPushId, mABTest);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> remoteData = remoteMessage.getData();
        DLog.d("onMessageReceived: " + remoteData);

        mGameCode = SettingDataManager.getInstance().getGameCode(getApplicationContext());
        // Without a stored game code, nothing is logged or shown.
        if (mGameCode.isEmpty())
        {
            DLog.d("Did not show notification because the game code is empty");
            return;
        }

        mPushId = Utils.optString(remoteData.get("pushId"), "0");
        mABTest = Utils.optString(remoteData.get("abTest"));

        // Send receive log ignoring option condition
        sendReceivePushLog();

        // The in-game flag must be set before the payload is built, because the click intent reads
        // it.
        mIsInGamePush = isInGamePush(remoteData);
        NotificationPayload payload = makePayloadFromRemoteData(remoteData);

        NotificationController controller = new NotificationController();
        // In the foreground an extra RECEIVED_RUN log is sent, and then the game or notice setting
        // decides whether the notification is shown.
        if (NotificationUtils.isAppForeground(getApplicationContext()))
        {
            // Send receive log ignoring option condition
            ArrayList<String> codeList = new ArrayList<>();
            codeList.add("RECEIVED_RUN");
            new PushLogSender().sendLog(getApplicationContext(), codeList, mGameCode, mPushId, mABTest);

            if (mIsInGamePush)
            {
                if (!SettingDataManager.getInstance().isAllowForegroundGamePush(getApplicationContext()))
                {
                    Log.d(TAG, "Foreground game notification is NOT allowed");
                    return;
                }
            }
            else
            {
                if (!SettingDataManager.getInstance().isAllowForegroundNoticePush(getApplicationContext()))
                {
                    Log.d(TAG, "Foreground notice notification is NOT allowed");
                    return;
                }
            }
        }

        controller.showNotification(getApplicationContext(), payload);
    }

    @Override
    public void onNewToken(@NonNull String token)
    {
        // Token refreshes are only logged here; nothing is stored or sent.
        Log.d(TAG, "onNewToken: " + token);
    }
}
