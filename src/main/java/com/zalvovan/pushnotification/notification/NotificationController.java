/*
 * Turns a NotificationPayload into a posted notification plus a group summary. showNotification
 * drops payloads with empty text, makes sure the "default" channel exists, then asks ImageLoader
 * to fill in the payload's bitmaps. It builds the notification in the completion callback, so the
 * large icon and big picture are read only after loading ends. The child is posted under the
 * payload's notification id and the summary under its group id, and both share the group key so
 * the system stacks them.
 */
package com.zalvovan.pushnotification.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.Utils;

public class NotificationController
{
    private Spanned fromHtml(String text)
    {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Prefers a drawable named push_icon in the app's own package. getIdentifier returns 0 when no
     * such resource exists, and the app's launcher icon is used instead.
     */
    private int getSmallIconResourceId(Context context)
    {
        // Get application resource id first.
        @SuppressLint("DiscouragedApi")
        int icId = context.getResources().getIdentifier(
                "push_icon", "drawable", context.getPackageName());

        if(icId == 0) // failed to get resource id
        {
            icId = context.getApplicationInfo().icon;
        }

        return icId;
    }

    /**
     * Builds the summary that heads the group. It carries only the app label, and with
     * GROUP_ALERT_CHILDREN the summary itself does not alert when it is posted after each child.
     */
    private Notification makeGroupNotification(Context context, NotificationPayload payload)
    {
        String applicationLabel = Utils.getApplicationLabel(context);
        return new NotificationCompat.Builder(context.getApplicationContext(), "default")
                .setContentTitle(applicationLabel) // Application label
                .setContentText(applicationLabel) // Application label
                .setSmallIcon(getSmallIconResourceId(context)) // Notification icon
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroup(payload.notificationGroupKey) // Notification group key
                .setGroupSummary(true) // Group summary
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true) // Auto remove notification
                .build();
    }

    public void showNotification(final Context context, final NotificationPayload payload)
    {
        // An empty body means nothing is shown at all, and the channel setup is skipped too.
        if (payload.contentText.isEmpty())
        {
            return;
        }

        // Creating default channel in notification manager.
        new NotificationChannelManager().createDefaultChannel(context);

        new ImageLoader().setImageBitmap(payload, new ImageLoader.CompleteListener()
        {
            @Override
            public void onComplete()
            {
                // Create the single notification
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "default")
                                .setContentTitle(fromHtml(payload.contentTitle)) // Notification title
                                .setContentText(fromHtml(payload.contentText)) // Notification text
                                .setSmallIcon(getSmallIconResourceId(context)) // Notification icon
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setAutoCancel(true); // Auto remove notification
                // Children also use GROUP_ALERT_CHILDREN, so each new message alerts while the
                // summary posted below stays quiet.
                builder.setGroup(payload.notificationGroupKey)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);

                if (payload.largeIconBitmap != null)
                {
                    builder.setLargeIcon(payload.largeIconBitmap);
                }

                // Getting body texts for multi line style.
                String bigTitle = !payload.bigContentTitle.isEmpty() ? payload.bigContentTitle : payload.contentTitle;
                String bigText = !payload.bigContentText.isEmpty() ? payload.bigContentText : payload.contentText;

                if (payload.bigPictureBitmap != null)
                {
                    NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
                    // Passing null to bigLargeIcon hides the large icon while the picture is
                    // expanded, so it is not repeated beside the picture.
                    bigStyle
                            .bigPicture(payload.bigPictureBitmap) // Set the big picture
                            .bigLargeIcon(null)
                            .setBigContentTitle(fromHtml(bigTitle)) // Set the big picture title
                            .setSummaryText(fromHtml(bigText)); // Set the big picture text

                    builder.setStyle(bigStyle);
                }
                else
                {
                    NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                    bigStyle
                            .setBigContentTitle(fromHtml(bigTitle)) // Set the big title
                            .bigText(fromHtml(bigText)); // Set the big text

                    builder.setStyle(bigStyle);
                }

                if (payload.clickIntent != null)
                {
                    builder.setContentIntent(payload.clickIntent);
                }

                if (payload.dismissIntent != null)
                {
                    builder.setDeleteIntent(payload.dismissIntent);
                }

                // Include the single notification and group notification
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                // Posting again with an existing notification id replaces that notification. The
                // summary always uses one group id, so each post replaces it rather than adding
                // another.
                nm.notify(payload.notificationId, builder.build());
                Notification groupNotification = makeGroupNotification(context, payload);
                nm.notify(payload.notificationGroupId, groupNotification);
            }
        });
    }
}
