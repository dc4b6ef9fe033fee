package com.zalvovan.pushnotification.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Utils {

    public interface AdvertisingIdListener {
        void onCompleted(String advertisingId);
    }

    // Google Play services must not be asked on the main thread; one thread keeps the lookups in call order.
    private static final Executor advertisingIdExecutor = Executors.newSingleThreadExecutor();

    /**
     * "" for null.
     */
    public static String optString(String value) {
        return optString(value, "");
    }

    /**
     * defaultValue for null or "".
     */
    public static String optString(String value, String defaultValue) {
        return (value == null || value.isEmpty()) ? defaultValue : value;
    }

    public static String getApplicationLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's versionName, "" when unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            return optString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Formats a time in milliseconds with the pattern, in UTC or in the device's time zone.
     */
    public static String convertTime(long millis, String pattern, Locale locale, boolean isUtc) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        if (isUtc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(millis));
    }

    /**
     * The device's time zone offset from UTC now, e.g. "+09:00".
     */
    public static String getTimeZoneStr() {
        return new SimpleDateFormat("XXX", Locale.US).format(new Date()).replace("Z", "+00:00");
    }

    public static String getAndroidId(Context context) {
        return optString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Asks Google Play services for the advertising id off the main thread; the listener gets "" when Play
     * services is absent or the id can't be read.
     */
    public static void getAdvertisingId(Context context, AdvertisingIdListener listener) {
        final Context appContext = context.getApplicationContext();
        advertisingIdExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String advertisingId = "";
                try {
                    advertisingId = optString(AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId());
                } catch (Exception e) {
                    DLog.w("Advertising id is not available : " + e);
                }
                listener.onCompleted(advertisingId);
            }
        });
    }
}
