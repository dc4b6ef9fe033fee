/*
 * Wraps Play Games sign-in and player-id retrieval behind callbacks. signIn runs the sign-in flow.
 * getPlayerIdWithAuthCode checks authentication, then requests server-side access with the web
 * client id, and only after that succeeds fetches the current player id. Results reach
 * PGSCompleteListener from the Task completion callbacks, so they arrive asynchronously. Success
 * carries the message "Success", while failures go through sendFailCallback with an empty player
 * id.
 */
package com.zalvovan.pgs;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class PGS {

    private final String KEY_PGS_SERVER_AUTH_CODE = "serverAuthCode";
    private final String KEY_PGS_PLAYER_ID = "playerId";

    private final String ERROR_MESSAGE_SUCCESS = "Success";

    interface AuthenticateListener {

        void onAuthenticated(boolean isAuthenticated);

    }

    public interface PGSCompleteListener {

        void onComplete(boolean isSuccess, String errorMessage, String playerId);
    }

    /**
     * Returns "" for a null exception or a null exception message, so callers can test isEmpty
     * without checking for null.
     */
    final String getMessage(Exception e) {
        String message = "";
        if (e != null) {
            message = e.getMessage();
            if (message == null) {
                message = "";
            }
        }
        return message;
    }

    /**
     * A failed task counts as not authenticated. getResult is read only after isSuccessful returns
     * true, since reading the result of a failed task throws.
     */
    private void isAuthenticated(Activity activity, final AuthenticateListener listener) {
        PlayGames.getGamesSignInClient(activity).isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
                        listener.onAuthenticated(isAuthenticated);
                    }
                });
    }

    /**
     * Failures always report an empty player id, never null.
     */
    final void sendFailCallback(PGSCompleteListener listener, String error) {
        listener.onComplete(false, error, "");
    }

    public void getPlayerIdWithAuthCode(Activity activity, String oAuthWebClientId, final PGSCompleteListener listener) {
        if (activity == null) {
            sendFailCallback(listener, "Getting serverSideAccessToken is failed : Activity is null");
            return;
        }

        // oAuthWebClientId must be non-null, because isEmpty is called on it directly. Only the
        // empty string is reported through the listener.
        if (oAuthWebClientId.isEmpty()) {
            sendFailCallback(listener, "Getting serverSideAccessToken is failed : oAuthWebClientId is empty");
            return;
        }

        isAuthenticated(activity, new AuthenticateListener() {
            @Override
            public void onAuthenticated(boolean isAuthenticated) {
                if (isAuthenticated) {
                    // forceRefreshToken is false. This step acts as a gate: the player id is
                    // requested only after server-side access succeeds.
                    PlayGames.getGamesSignInClient(activity).requestServerSideAccess(oAuthWebClientId, /* forceRefreshToken= */ false)
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> authCodeTask) {
                                    if (!authCodeTask.isSuccessful()) {
                                        StringBuilder message = new StringBuilder();
                                        message.append("Getting serverSideAccessToken is failed");
                                        String exceptionMessage = getMessage(authCodeTask.getException());
                                        // The exception text is appended only when non-empty. For
                                        // example, an exception message "X" gives "Getting
                                        // serverSideAccessToken is failed : X", and an empty one
                                        // leaves just the prefix.
                                        if(!exceptionMessage.isEmpty()) {
                                            message.append(" : ");
                                            message.append(exceptionMessage);
                                        }
                                        sendFailCallback(listener, message.toString());
                                        return;
                                    }

                                    PlayGames.getPlayersClient(activity).getCurrentPlayerId().addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(Task<String> task) {
                                            if (task.isSuccessful()) {
                                                listener.onComplete(true, ERROR_MESSAGE_SUCCESS, task.getResult());
                                            } else {
                                                // This failure message is fixed and does not include
                                                // the task's exception text.
                                                sendFailCallback(listener, "getPlayerId: Failed to start the task to get current player id");
                                            }
                                        }
                                    });
                                }
                            });
                } else {
                    sendFailCallback(listener, "Getting serverSideAccessToken is failed : not authenticated yet");
                }
            }
        });
    }

    public void signIn(Activity activity, final PGSCompleteListener listener) {
        if (activity == null) {
            sendFailCallback(listener, "PGS sign-in failed : Activity is null");
            return;
        }

        PlayGames.getGamesSignInClient(activity).signIn()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        // A failed task is reported with the exception text appended, which may be
                        // empty and leave just "PGS sign-in failed : ". A successful task whose
                        // result is not authenticated is reported as a user cancellation.
                        if (task.isSuccessful())
                        {
                            if (task.getResult().isAuthenticated())
                            {
                                listener.onComplete(true, ERROR_MESSAGE_SUCCESS, "");
                            }
                            else
                            {
                                sendFailCallback(listener, "PGS sign-in failed : User canceled");
                            }
                        }
                        else
                        {
                            sendFailCallback(listener, "PGS sign-in failed : " + getMessage(task.getException()));
                        }
                    }
                });
    }

    public PGS() {
    }
}
