// Stand-in for Play Games Services v2 (com.google.android.gms.games.GamesSignInClient): a plain sign-in without UI.
// The player is not signed in until signIn(); signing in picks the installation's player (a new random id the first
// time, kept afterwards). Server-side access needs a signed-in player and gives a new one-time code per request.
package com.google.android.gms.games;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class GamesSignInClient {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences state;

    GamesSignInClient(SharedPreferences state) {
        this.state = state;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(state.getBoolean(PlayGames.KEY_SIGNED_IN, false)));
    }

    public Task<AuthenticationResult> signIn() {
        SharedPreferences.Editor editor = state.edit().putBoolean(PlayGames.KEY_SIGNED_IN, true);
        if (state.getString(PlayGames.KEY_PLAYER_ID, null) == null) {
            StringBuilder playerId = new StringBuilder("g");
            for (int i = 0; i < 20; i++) {
                playerId.append(RANDOM.nextInt(10));
            }
            editor.putString(PlayGames.KEY_PLAYER_ID, playerId.toString());
        }
        editor.commit();
        return Tasks.forResult(new AuthenticationResult(true));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (!state.getBoolean(PlayGames.KEY_SIGNED_IN, false)) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        byte[] code = new byte[32];
        RANDOM.nextBytes(code);
        return Tasks.forResult(Base64.encodeToString(code, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }
}
