/*
 * Fetches the Firebase Messaging push token through a lazily made singleton.
 * requestRemotePushToken only registers a completion listener on Firebase's token task, so it
 * returns at once. The listener is called from both branches: with the token on success, and after
 * the task's exception is logged otherwise.
 */
package com.zalvovan.pushnotification.remote;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalvovan.pushnotification.util.DLog;

/**
 * Asks Firebase Messaging for this installation's push token.
 */
public class RemoteNotificationManager {

    public interface RemotePushTokenListener {
        void onComplete(String token);
    }

    private static RemoteNotificationManager INSTANCE;

    private RemoteNotificationManager() {
    }

    /**
     * Synchronized so that two threads calling it first at the same time still share one instance.
     */
    public static synchronized RemoteNotificationManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RemoteNotificationManager();
        }
        return INSTANCE;
    }

    /**
     * The listener gets the token on the main thread, or "" when Firebase could not give one.
     */
    public void requestRemotePushToken(RemotePushTokenListener listener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    listener.onComplete(task.getResult());
                } else {
                    DLog.e("Fetching the push token failed : " + task.getException());
                    listener.onComplete("");
                }
            }
        });
    }
}
