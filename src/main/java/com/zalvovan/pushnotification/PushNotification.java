package com.zalvovan.pushnotification;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.local.LocalNotificationManager;
import com.zalvovan.pushnotification.notification.NotificationChannelManager;
import com.zalvovan.pushnotification.notification.NotificationUtils;
import com.zalvovan.pushnotification.permission.PermissionRequestManager;
import com.zalvovan.pushnotification.remote.RemoteNotificationManager;
import com.zalvovan.pushnotification.util.DLog;

/**
 * Push notification API class.
 */
public class PushNotification {

    /**
     * Permission code is denied.
     */
    public static int PERMISSION_CODE_DENIED = -1;

    /**
     * Permission code is granted.
     */
    public static int PERMISSION_CODE_GRANTED = 0;

    /**
     * Permission is none(Targeting lower than Tiramisu version).
     */
    public static int PERMISSION_CODE_NONE = -99;

    /**
     * Interface definition for a callback to be invoked when receiving token.
     */
    public interface RemotePushTokenListener {
        /**
         * This hook is called when receiving a token for Push Notification.
         * @param token   Push token.
         */
        void onNewToken(String token);
    }

    /**
     * Interface definition for a callback to be invoked when requesting android local notification.
     */
    public interface NotificationPermissionResultListener {
        /**
         * This hook is called when android local notification permission is requested.
         */
        void onRequestPermissionResult(int resultCode);
    }

    /**
     * Get a device push token.
     *
     * @param applicationContext Application context.
     * @param listener           The {@link RemotePushTokenListener listener}.
     */
    public static void requestRemotePushToken(Context applicationContext, @NonNull RemotePushTokenListener listener) {
        // Always uses the application context, even when an Activity is passed, and sets it before
        // anything else runs.
        SettingDataManager.getInstance().setUseLog(applicationContext.getApplicationContext());

        DLog.d("Call requestRemotePushToken");

        // The token arrives asynchronously; the listener is called from the manager's callback,
        // not before this method returns.
        RemoteNotificationManager.getInstance().requestRemotePushToken(new RemoteNotificationManager.RemotePushTokenListener() {
            /**
             * Receive the current token.
             * @param token - the current token.
             */
            @Override
            public void onComplete(String token) {
                DLog.d("onNewToken : " + token);
                listener.onNewToken(token);
            }
        });
    }

    /**
     * Get android notification permission code.
     *
     * @param context Context.
     */
    public static int getCurrentNotificationPermissionCode(Context context) {
        DLog.d("Call getCurrentNotificationPermissionCode");

        int permissionCode;
        // Below Android 13 there is no runtime notification permission, so NONE is returned
        // without checking the settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean areNotificationsEnabled = PermissionRequestManager.getInstance().areNotificationsEnabled(context);
            if (areNotificationsEnabled) {
                permissionCode = PERMISSION_CODE_GRANTED;
            } else {
                permissionCode = PERMISSION_CODE_DENIED;
            }
        } else {
            permissionCode = PERMISSION_CODE_NONE;
        }

        return permissionCode;
    }

    /**
     * Requests Android notification permission.
     *
     * @param context Context.
     * @param listener The {@link NotificationPermissionResultListener listener}.
     */
    public static void requestNotificationPermission(Context context, @NonNull NotificationPermissionResultListener listener) {
        DLog.d("Call requestNotificationPermission");

        int resultCode;
        // There are three outcomes. If the device and the app target are both Android 13 or later,
        // a runtime request is made and its result is delivered later. A device on 13 or later
        // with an older target creates the default channel and reports NONE. Older devices report
        // NONE. In each case the listener is called exactly once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isTargetingTiramisuOrHigher(context)) {
                String[] permissionArray = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                PermissionRequestManager.getInstance().requestPermission(context, permissionArray, new PermissionRequestManager.PermissionsResultListener() {
                    @Override
                    public void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean isAllPermissionsGranted) {
                        int resultCode = isAllPermissionsGranted ? PERMISSION_CODE_GRANTED : PERMISSION_CODE_DENIED;
                        listener.onRequestPermissionResult(resultCode);
                    }
                });
                // Returning here keeps the synchronous NONE callback below from firing in addition
                // to the asynchronous result.
                return;
            } else {
                // Apps targeting below Android 13 get the system prompt when they create their
                // first notification channel, so creating the channel stands in for the request.
                // The result is NONE whatever the user chooses.
                NotificationChannelManager notificationChannelManager = new NotificationChannelManager();
                notificationChannelManager.createDefaultChannel(context);
                resultCode = PERMISSION_CODE_NONE;
            }
        } else {
            resultCode = PERMISSION_CODE_NONE;
        }
        listener.onRequestPermissionResult(resultCode);
    }

    /**
     * True for a target SDK of 33 or higher, not strictly more. getTargetSdkVersion by package
     * name exists only from Android 12. On older releases, or on NameNotFoundException, targetSdk
     * stays 0 and the result is false.
     */
    private static boolean isTargetingTiramisuOrHigher(Context context) {
        int targetSdk = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                targetSdk = context.getPackageManager().getTargetSdkVersion(context.getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return targetSdk >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Open a screen where you can change your notification settings for your application.
     *
     * @param context Context.
     */
    public static void openAppNotificationSettings(Context context) {
        DLog.d("Call openAppNotificationSettings");
        PermissionRequestManager.getInstance().openAppNotificationSettings(context);
    }

    /**
     * Get a current notification setting.
     *
     * @param context   Context.
     */
    public static int getNotificationSetting(Context context) {
        DLog.d("Call getNotificationSetting");
        // Returns 2 when notifications are enabled and 1 otherwise, not the PERMISSION_CODE
        // values.
        return NotificationUtils.isNotificationEnabled(context)
                ? NotificationUtils.GRANTED_CODE_AUTHORIZED : NotificationUtils.GRANTED_CODE_DENIED;
    }

    /**
     * This method is useful for notifying a message to a user even if a user is not using a device.
     *
     * @param message           Local notification message; must not be empty.
     * @param title             Local notification title.
     * @param notificationIndex Local notification group index, 0 or a natural number.
     * @param delaySeconds      Seconds after which the notification is presented; greater than 0.
     * @param executeUrl        URL put into the launch intent when a user taps the local notification.
     * @param bigPictureUrl     URL of the picture shown in the notification's expanded layout.
     * @param extra             Local notification custom data JSON String, put into the launch intent.
     * @param largeIconUrl      Android only large icon URL that will be displayed in the notification panel.
     * @param bigContentText    Text shown in the notification's expanded layout.
     * @param bigContentTitle   Title shown in the notification's expanded layout.
     * @param context           Application context.
     * @return the triggered local notification identifier, or a negative error code.
     */
    public static int setLocalNotification(String message,
                                           String title,
                                           int notificationIndex,
                                           int delaySeconds,
                                           String executeUrl,
                                           String bigPictureUrl,
                                           String extra,
                                           String largeIconUrl,
                                           String bigContentText,
                                           String bigContentTitle,
                                           Context context) {
        // Every String argument becomes "" when null, so the manager never receives null strings.
        // notificationIndex, delaySeconds and context pass through unchanged, and the manager's
        // identifier is returned as is.
        return LocalNotificationManager.getInstance().setLocalNotification(
                (message != null ? message : ""),
                (title != null ? title : ""),
                notificationIndex,
                delaySeconds,
                (executeUrl != null ? executeUrl : ""),
                (bigPictureUrl != null ? bigPictureUrl : ""),
                (extra != null ? extra : ""),
                (largeIconUrl != null ? largeIconUrl : ""),
                (bigContentText != null ? bigContentText : ""),
                (bigContentTitle != null ? bigContentTitle : ""),
                context);
    }

    /**
     * Cancel the identifier of a Local Notification received from {@link #setLocalNotification}.
     *
     * @param context      Application context.
     * @param identifier Local notification identifier.
     * @return the cancellation result.
     */
    public static boolean cancelLocalNotification(Context context, int identifier) {
        DLog.d("Call cancelLocalNotification : " + identifier);
        // Returns the manager's result directly.
        return LocalNotificationManager.getInstance().cancelLocalNotification(context, identifier);
    }

    /**
     * Cancel all local notifications triggered by {@link #setLocalNotification}.
     *
     * @param context Application context.
     */
    public static void cancelAllLocalNotifications(Context context) {
        DLog.d("Call cancelAllLocalNotifications");
        LocalNotificationManager.getInstance().cancelAllLocalNotifications(context);
    }
}
