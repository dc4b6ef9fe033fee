/*
 * Drives PGS sign-in and the player-id lookup under Robolectric. Each PGS call reports through a
 * PGSCompleteListener once its Task listeners run on the main looper. run flattens that report to
 * "isSuccess|errorMessage|playerId". Per-test shadows make signIn, requestServerSideAccess or
 * getCurrentPlayerId fail, so each failure message is reached. getPlayerIdWithAuthCode only
 * succeeds after signIn.
 */
package com.zalvovan.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PGSTest {

    /**
     * Any non-empty value gets past the oAuthWebClientId check; only an empty one is rejected.
     */
    private static final String CLIENT_ID = "web-client.apps.googleusercontent.com";

    /**
     * JUnit makes a new instance per test, so sign-in state does not carry over.
     */
    private final PGS pgs = new PGS();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs a job, lets the Task listeners run on the main looper and returns what the listener got. */
    private String run(Consumer<PGS.PGSCompleteListener> job) {
        // An array so the lambda can write to it; if the listener never fires, run returns null.
        String[] got = {null};
        job.accept((isSuccess, errorMessage, playerId) -> got[0] = isSuccess + "|" + errorMessage + "|" + playerId);
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    @Test
    public void signIn() {
        // A plain sign-in reports an empty player id.
        assertEquals("true|Success|", run(l -> pgs.signIn(activity, l)));
    }

    @Test
    public void getPlayerIdWithAuthCode() {
        run(l -> pgs.signIn(activity, l));
        String got = run(l -> pgs.getPlayerIdWithAuthCode(activity, CLIENT_ID, l));
        // After sign-in the player id part must be non-empty.
        assertTrue(got, got.matches("true\\|Success\\|.+"));
    }

    @Test
    @Config(shadows = FailingSignIn.class)
    public void signInFailures() {
        // Static, so it is reset here. Null means the user closed the sign-in, which is reported
        // as "User canceled".
        FailingSignIn.error = null;
        // A null activity is rejected before any task starts.
        assertEquals("false|PGS sign-in failed : Activity is null|", run(l -> pgs.signIn(null, l)));
        assertEquals("false|PGS sign-in failed : User canceled|", run(l -> pgs.signIn(activity, l)));
        FailingSignIn.error = new Exception("Network error");
        // A task exception's message is appended after "PGS sign-in failed : ".
        assertEquals("false|PGS sign-in failed : Network error|", run(l -> pgs.signIn(activity, l)));
    }

    @Test
    public void playerIdChecksBeforeAccess() {
        // Checks run in order: activity, then client id, then authentication, which fails here
        // because signIn was never called.
        assertEquals("false|Getting serverSideAccessToken is failed : Activity is null|",
                run(l -> pgs.getPlayerIdWithAuthCode(null, CLIENT_ID, l)));
        assertEquals("false|Getting serverSideAccessToken is failed : oAuthWebClientId is empty|",
                run(l -> pgs.getPlayerIdWithAuthCode(activity, "", l)));
        assertEquals("false|Getting serverSideAccessToken is failed : not authenticated yet|",
                run(l -> pgs.getPlayerIdWithAuthCode(activity, CLIENT_ID, l)));
    }

    @Test
    @Config(shadows = RefusedAccess.class)
    public void accessRequestFails() {
        // Signs in first, so the failure below comes from the access request itself.
        run(l -> pgs.signIn(activity, l));
        assertEquals("false|Getting serverSideAccessToken is failed : Access refused|",
                run(l -> pgs.getPlayerIdWithAuthCode(activity, CLIENT_ID, l)));
    }

    @Test
    @Config(shadows = NoPlayerId.class)
    public void playerIdFails() {
        run(l -> pgs.signIn(activity, l));
        // This message does not include the task exception's text.
        assertEquals("false|getPlayerId: Failed to start the task to get current player id|",
                run(l -> pgs.getPlayerIdWithAuthCode(activity, CLIENT_ID, l)));
    }

    /** Sign-in the user closes (the player stays signed out), or that fails with {@link #error}. */
    @Implements(GamesSignInClient.class)
    public static class FailingSignIn {
        static Exception error;
        @RealObject GamesSignInClient real;

        @Implementation
        protected Task<AuthenticationResult> signIn() {
            // The real isAuthenticated task yields a signed-out result, the same as the user
            // closing the screen.
            return error == null ? real.isAuthenticated() : Tasks.forException(error);
        }
    }

    /** Server-side access the server refuses. */
    @Implements(GamesSignInClient.class)
    public static class RefusedAccess {
        @Implementation
        protected Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
            return Tasks.forException(new Exception("Access refused"));
        }
    }

    /** A player id that can't be had. */
    @Implements(PlayersClient.class)
    public static class NoPlayerId {
        @Implementation
        protected Task<String> getCurrentPlayerId() {
            return Tasks.forException(new Exception("Player unavailable"));
        }
    }
}
