// Stand-in for Play Games Services v2 (com.google.android.gms.games.PlayersClient): the signed-in player's id.
package com.google.android.gms.games;

import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private final SharedPreferences state;

    PlayersClient(SharedPreferences state) {
        this.state = state;
    }

    public Task<String> getCurrentPlayerId() {
        if (!state.getBoolean(PlayGames.KEY_SIGNED_IN, false)) {
            // Fails with IllegalStateException here, where the library fails with an ApiException.
            return Tasks.forException(PlayGames.signInRequired());
        }
        return Tasks.forResult(state.getString(PlayGames.KEY_PLAYER_ID, null));
    }
}
