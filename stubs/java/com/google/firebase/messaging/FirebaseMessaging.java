/*
 * Stand-in for Firebase Messaging's FirebaseMessaging (its token needs Google's servers and the project's keys).
 * getToken hands back a real Task (play-services-tasks) that completes off the main thread with this
 * installation's token: generated at random once per installation and kept in the app's preferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static final String PREFERENCES = "com.google.firebase.messaging.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Executor executor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** This installation's token. */
    public Task<String> getToken() {
        // Firebase takes the application context from its start-up provider; the stand-in asks the app's process.
        Context context = ActivityThread.currentApplication();
        return Tasks.call(executor, () -> {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(KEY_TOKEN, null);
            if (token == null) {
                token = random(16) + ":" + random(96);
                preferences.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        });
    }

    private static String random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
