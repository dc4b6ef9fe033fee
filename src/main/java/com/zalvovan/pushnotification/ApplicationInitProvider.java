/*
 * Uses a ContentProvider's onCreate as a start-up hook. When the provider is created, it applies
 * the log setting through SettingDataManager and registers the notification-click receiver with
 * the provider's context. The query, insert, update, delete and getType methods only return null
 * or 0, so the provider serves no data.
 */
package com.zalvovan.pushnotification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.pushnotification.data.SettingDataManager;
import com.zalvovan.pushnotification.remote.NotificationClickReceiver;
import com.zalvovan.pushnotification.util.DLog;

public class ApplicationInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        DLog.d("ApplicationInitProvider created");
        Context context = getContext();
        // getContext can return null, and in that case both setup steps are skipped entirely.
        if (context != null) {
            SettingDataManager.getInstance().setUseLog(context);
            new NotificationClickReceiver().setOnIntentEventReceiver(context);
        }
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // query returns null, and the other data methods likewise return null or 0, so any caller
        // of this provider gets no rows, no type and no changed records.
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
