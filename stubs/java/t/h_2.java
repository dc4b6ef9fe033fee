/*
 * Stand-in for the notification compat library's notification class (its builder e_2 and its big-picture and
 * big-text styles b_2 / c_2) under the name the push code uses. Each call hands on to the platform's
 * android.app.Notification.Builder and its styles.
 */
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class h_2 {

    /** A notification style, set on a builder with e_2.D. */
    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    /** Big-picture style. */
    public static class b_2 extends Style {
        private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

        /** Big picture. */
        public b_2 i(Bitmap bitmap) {
            style.bigPicture(bitmap);
            return this;
        }

        /** Large icon shown when expanded (null hides it). */
        public b_2 h(Bitmap bitmap) {
            style.bigLargeIcon(bitmap);
            return this;
        }

        /** Title when expanded. */
        public b_2 j(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** Text when expanded. */
        public b_2 k(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return style;
        }
    }

    /** Big-text style. */
    public static class c_2 extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Title when expanded. */
        public c_2 i(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        /** Text when expanded. */
        public c_2 h(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        Notification.Style platformStyle() {
            return style;
        }
    }

    /** Notification builder for a channel. */
    @SuppressWarnings("deprecation")
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Content title. */
        public e_2 m(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public e_2 l(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public e_2 B(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Priority. */
        public e_2 y(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Default sound, vibration and lights. */
        public e_2 n(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Removed when clicked. */
        public e_2 f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Group key. */
        public e_2 q(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        /** Group alert behaviour. */
        public e_2 r(int groupAlertBehavior) {
            builder.setGroupAlertBehavior(groupAlertBehavior);
            return this;
        }

        /** Group summary. */
        public e_2 s(boolean isGroupSummary) {
            builder.setGroupSummary(isGroupSummary);
            return this;
        }

        /** Large icon. */
        public e_2 t(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Style. */
        public e_2 D(Style style) {
            builder.setStyle(style.platformStyle());
            return this;
        }

        /** Click intent. */
        public e_2 k(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Dismiss intent. */
        public e_2 o(PendingIntent intent) {
            builder.setDeleteIntent(intent);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
