/*
 * Broadcast receiver that turns a dismissed push notification into a DISMISS log, using the game
 * code, push id and abTest extras that FCMService put on the dismiss intent.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.util.DLog;

import java.util.ArrayList;

public class NotificationDismissReceiver extends BroadcastReceiver
{
    /**
     * FCMService sets this action on the dismiss intent, and any other action is ignored.
     */
    public static String ACTION_DISMISS = "zalvovan.push.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (context != null && intent != null)
        {
            String actionName = intent.getAction();

            if(actionName != null)
            {
                if(actionName.equals(ACTION_DISMISS))
                {
                    DLog.d("Received event : push notification dismiss");

                    // If the intent has no extras at all, nothing is logged.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null)
                    {
                        String gameCode = bundle.getString("gameCode", "");
                        String pushId = bundle.getString("pushId", "");

                        String abTest = "";
                        if (bundle.containsKey("abTest"))
                        {
                            abTest = bundle.getString("abTest");
                        }

                        // Without a game code no log is sent, while a missing push id is sent as
                        // an empty string.
                        if (!gameCode.isEmpty())
                        {
                            ArrayList<String> codeList = new ArrayList<>();
                            codeList.add("DISMISS");

                            // Send push statistics
                            new PushLogSender().sendLog(context, codeList, gameCode, pushId, abTest);
                        }
                    }
                }
            }
        }
    }
}
