/*
 * Listens at runtime for the app's own push-click broadcast and, for each one, sends a CLICK log
 * and may open a web link. setOnIntentEventReceiver must be called with a context before any click
 * is handled; it creates the receiver once and registers it for the package-specific click action.
 * pushClick reads the pushClickLog JSON written by FCMService and the optional pushExecuteUrl
 * extra.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClickReceiver
{
    /**
     * Created on the first setOnIntentEventReceiver call and reused by later calls.
     */
    private BroadcastReceiver mOnNewIntentReceiver = null;

    private void pushClick(Context context, Intent intent)
    {
        if (intent != null)
        {
            String eventName = intent.getStringExtra("broadcastSenderName");
            if (eventName != null)
            {
                DLog.d("Received new intent event from " + eventName);
            }

            // A missing or malformed pushClickLog skips the log but still lets the execute URL be
            // opened.
            String pushClickLog = intent.getStringExtra("pushClickLog");
            if (pushClickLog != null)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(pushClickLog);

                    String gameCode = jsonObject.optString("gameCode");
                    String pushId = jsonObject.optString("pushId");

                    // abTest is present only when the sender had a non-empty value, so its absence
                    // is treated as an empty string.
                    String abTest = "";
                    if (jsonObject.has("abTest"))
                    {
                        abTest = jsonObject.optString("abTest");
                    }

                    ArrayList<String> codeList = new ArrayList<>();
                    codeList.add("CLICK");

                    // Send push statistics
                    new PushLogSender().sendLog(context, codeList, gameCode, pushId, abTest);
                }
                catch (JSONException jsonException)
                {
                    // do nothing
                }
            }

            String executeUrl = intent.getStringExtra("pushExecuteUrl");
            if (executeUrl != null && (executeUrl.contains("http://") || executeUrl.contains("https://")))
            {
                Intent executeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(executeUrl));
                executeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(executeIntent);
            }
        }
    }

    public void setOnIntentEventReceiver(Context context)
    {
        DLog.d("Set intent event receiver");

        if (mOnNewIntentReceiver == null)
        {
            mOnNewIntentReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (context != null)
                    {
                        pushClick(context, intent);
                    }
                    else
                    {
                        DLog.w("Context is null");
                    }
                }
            };
        }

        if (context != null)
        {
            IntentFilter clickFilter = new IntentFilter();
            clickFilter.addAction(context.getPackageName() + ".push.action.CLICK");

            // Not exported, so broadcasts with this action from other apps are not delivered.
            context.registerReceiver(mOnNewIntentReceiver, clickFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
