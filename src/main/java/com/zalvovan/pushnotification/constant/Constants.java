/*
 * Holds the shared string keys for the push notification code: click intent action suffix and
 * extra names, the keys used in scheduled-work input data, and default channel values.
 */
package com.zalvovan.pushnotification.constant;

public class Constants {

    /**
     * Appended to the application's package name to form the click intent action, so a package
     * named a.b gives the action a.b.push.action.CLICK.
     */
    public static final String SUFFIX_PUSH_ACTION_CLICK = ".push.action.CLICK";

    public static final String KEY_PUSH_INTENT_EXECUTE_URL = "pushExecuteUrl";
    public static final String KEY_PUSH_INTENT_CLICK_LOG = "pushClickLog";
    public static final String KEY_NOTIFICATION_ID = "notificationId";

    public static final String KEY_EXTRAS_PREFIX = "extras_";
    public static final String KEY_EXTRAS_KEYS = "extraKeys";
    /**
     * These values equal the literal keys that LocalNotificationManager writes and
     * LocalNotificationWorker reads, but those classes use the literals, not these constants, so a
     * value changed here won't reach them.
     */
    public static final String KEY_EXECUTE_URL = "executeUrl";
    public static final String KEY_URL = "url";

    public static final String KEY_CONTENT_TITLE = "title";
    public static final String KEY_CONTENT_TEXT = "alert";
    public static final String KEY_LARGE_ICON_URL = "large-icon";
    public static final String KEY_BIG_CONTENT_TITLE = "big-title";
    public static final String KEY_BIG_CONTENT_TEXT = "big-alert";
    public static final String KEY_BIG_PICTURE_URL = "bigPictureUrl";

    public static final String KEY_REMOTE_TYPE = "type";

    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_GROUP_KEY = "groupKey";

    public static final String DEFAULT_CHANNEL_ID = "default";
    public static final String DEFAULT_CHANNEL_NAME = "Channel";
}
