// Stand-in for Play Games Services v2 (com.google.android.gms.games.PlayGames): hands out the games clients of an
// activity. The sign-in state and the player id live in the app's SharedPreferences, so they last for the installation.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class PlayGames {

    static final String KEY_SIGNED_IN = "signedIn";
    static final String KEY_PLAYER_ID = "playerId";

    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(state(activity));
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(state(activity));
    }

    static SharedPreferences state(Activity activity) {
        return activity.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
    }

    static Exception signInRequired() {
        return new IllegalStateException("Sign-in required: the player is not signed in");
    }
}
