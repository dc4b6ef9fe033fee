package com.zalvovan.pushnotification.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.zalvovan.pushnotification.data.NotificationPayload;
import com.zalvovan.pushnotification.util.Utils;

import t.h_2;
import t.k_2;

public class NotificationController
{
    /**
     * Push titles and texts may carry HTML markup; every title and text shown in a notification
     * passes through here.
     */
    private Spanned fromHtml(String text)
    {
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Prefers a drawable named "push_icon" in the app. getIdentifier returns 0 when none exists,
     * and then the app's own icon is used.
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
     * Summary notification for the group key shared by the single notifications. It is posted
     * under notificationGroupId after each single notification.
     */
    private Notification makeGroupNotification(Context context, NotificationPayload payload)
    {
        String applicationLabel = Utils.getApplicationLabel(context);
        return new h_2.e_2(context.getApplicationContext(), "default")
                .m(applicationLabel) // Application label
                .l(applicationLabel) // Application label
                .B(getSmallIconResourceId(context)) // Ringer Icon
                .y(2)
                .q(payload.notificationGroupKey) // Ringer Group Key
                .s(true) // Ringer Group summary
                .r(2)
                .f(true) // Auto remove ringer
                .b();
    }

    public void showNotification(final Context context, final NotificationPayload payload)
    {
        // Nothing is posted for an empty text, and the channel is not created either.
        if (payload.contentText.isEmpty())
        {
            return;
        }

        // Creating default channel in notification manager.
        new NotificationChannelManager().createDefaultChannel(context);

        // The notification is built only inside onComplete, so largeIconBitmap and
        // bigPictureBitmap are read after setImageBitmap has run.
        new ImageLoader().setImageBitmap(payload, new ImageLoader.CompleteListener()
        {
            @Override
            public void onComplete()
            {
                // Create a notification for this single ringer
                h_2.e_2 builder =
                        new h_2.e_2(context, "default")
                                .m(fromHtml(payload.contentTitle)) // Ringer title
                                .l(fromHtml(payload.contentText)) // Ringer text
                                .B(getSmallIconResourceId(context)) // Ringer Icon
                                .y(2)
                                .n(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .f(true); // Auto remove ringer
                builder.q(payload.notificationGroupKey)
                        .r(2);

                if (payload.largeIconBitmap != null)
                {
                    builder.t(payload.largeIconBitmap);
                }

                // Getting body texts for multi line style.
                String bigTitle = !payload.bigContentTitle.isEmpty() ? payload.bigContentTitle : payload.contentTitle;
                String bigText = !payload.bigContentText.isEmpty() ? payload.bigContentText : payload.contentText;

                // A picture style is used only when a big picture bitmap is present; otherwise a
                // text-only expanded style is used. Both show bigTitle and bigText.
                if (payload.bigPictureBitmap != null)
                {
                    h_2.b_2 bigStyle = new h_2.b_2();
                    bigStyle
                            .i(payload.bigPictureBitmap) // Set the big picture
                            .h(null)
                            .j(fromHtml(bigTitle)) // Set the big picture title
                            .k(fromHtml(bigText)); // Set the big picture text

                    builder.D(bigStyle);
                }
                else
                {
                    h_2.c_2 bigStyle = new h_2.c_2();
                    bigStyle
                            .i(fromHtml(bigTitle)) // Set the big title
                            .h(fromHtml(bigText)); // Set the big text

                    builder.D(bigStyle);
                }

                if (payload.clickIntent != null)
                {
                    builder.k(payload.clickIntent);
                }

                if (payload.dismissIntent != null)
                {
                    builder.o(payload.dismissIntent);
                }

                // Include the single notification and group notification
                k_2 nm = k_2.b(context);
                // The single notification is posted first, then the summary. The group id is the
                // same for every push, so each post replaces the previous summary instead of
                // adding another.
                nm.d(payload.notificationId, builder.b());
                Notification groupNotification = makeGroupNotification(context, payload);
                nm.d(payload.notificationGroupId, groupNotification);
            }
        });
    }
}
