/*
 * Robolectric tests built on CrashPopupHost. start initializes the SDK for a fresh player,
 * startWithPendingCrash leaves an uncaught exception for the next start, and received and
 * awaitReceived read the requests kept since the test began. Each test sets the outcome through
 * server settings, agreedElsewhere or a dialog button. It then checks which of /crash/crash,
 * /crash/minimal and /crash/agreement arrived, and whether always-agree was kept. rotate and a
 * rebuilt activity check that a pending dialog and its privacy page come back.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvovan.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Agreement flag, the agreement check at start with a pending crash, the agreement dialog and its re-showing. */
@RunWith(RobolectricTestRunner.class)
public class CrashAgreementTest extends CrashPopupHost {

    @Test
    public void agreementFlagIsPostedAndKeptOnSuccess() throws Exception {
        start();
        // The post carries "Y" with the player and game code. alwaysAgreed turns true only after
        // the reply is handled on the main looper, which await idles.
        CrashReportUnityPlugin.setAgreementFlag(true);
        awaitReceived("POST /crash/agreement");
        String request = received("POST /crash/agreement").get(0);
        assertTrue(request, request.contains("\"agreementFlag\":\"Y\"") && request.contains("\"playerId\":\"" + player + "\"")
                && request.contains("\"gameCode\":\"game\""));
        await(this::alwaysAgreed);
        // The server's lookup for this player then answers errorCode 0.
        assertEquals("{\"errorCode\":0}", http("GET", server.url() + "/crash/agreement?gameCode=game&playerId=" + player, null));

        // Turning the flag off posts "N" as the second agreement request and clears always-agree.
        CrashReportUnityPlugin.setAgreementFlag(false);
        await(() -> !alwaysAgreed());
        assertTrue(received("POST /crash/agreement").get(1).contains("\"agreementFlag\":\"N\""));
    }

    @Test
    public void agreedPlayerSendsPendingCrashWithoutDialog() throws Exception {
        // With "Y" recorded on the server before start, the start's check sends the pending full
        // crash and shows no dialog.
        agreedElsewhere("Y");
        startWithPendingCrash();
        awaitReceived("POST /crash/crash");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sendWithBoxCheckedAgreesSendsFullReportAndThanks() throws Exception {
        startWithPendingCrash();
        // Passing null accepts any showing alert dialog. Its four texts come from the crash_popup
        // string resources.
        AlertDialog dialog = awaitNewAgreementDialog(null);
        assertEquals(activity.getString(R.string.crash_popup_title), text(dialog, R.id.nm_crash_alert_title));
        assertEquals(activity.getString(R.string.crash_popup_message), text(dialog, R.id.nm_crash_alert_content));
        assertEquals(activity.getString(R.string.crash_popup_privacy), text(dialog, R.id.nm_crash_alert_privacy));
        assertEquals(activity.getString(R.string.crash_popup_checkbox), text(dialog, R.id.nm_crash_alert_checkbox));

        ((CheckBox) dialog.findViewById(R.id.nm_crash_alert_checkbox)).setChecked(true);
        // Sending with the box checked keeps always-agree, posts "Y", shows the completion toast
        // and sends the full report, never the minimal one.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(alwaysAgreed());
        assertEquals(activity.getString(R.string.crash_popup_complete_message), ShadowToast.getTextOfLatestToast());
        awaitReceived("POST /crash/crash");
        awaitReceived("POST /crash/agreement");
        assertTrue(received("POST /crash/agreement").get(0).contains("\"agreementFlag\":\"Y\""));
        assertTrue(received("POST /crash/minimal").isEmpty());

        // The server answers 30001 again, but always-agree is kept: the next crash is sent without asking.
        agreedElsewhere("N");
        // The SDK's installed default handler is called directly, as it would be for an uncaught
        // exception. The latest alert dialog stays the old one, so no new dialog is shown.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        start();
        await(() -> received("POST /crash/crash").size() == 2);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sendWithoutBoxSendsFullReportOnly() {
        startWithPendingCrash();
        // Sending without the box sends the full report once, but always-agree stays false and
        // nothing is posted to /crash/agreement.
        click(awaitNewAgreementDialog(null), DialogInterface.BUTTON_POSITIVE);
        awaitReceived("POST /crash/crash");
        assertFalse(alwaysAgreed());
        assertTrue(received("POST /crash/agreement").isEmpty());
    }

    @Test
    public void doNotSendAndCancelSendOnlyTheMinimalReport() {
        startWithPendingCrash();
        AlertDialog dialog = awaitNewAgreementDialog(null);
        // The negative button sends only the minimal report. Later, cancelling the next dialog
        // counts as declining too: two minimal reports, no full report and no toast.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        awaitReceived("POST /crash/minimal");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
        start();
        awaitNewAgreementDialog(dialog).cancel();
        await(() -> received("POST /crash/minimal").size() == 2);
        assertTrue(received("POST /crash/crash").isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedCheckAsksThePlayer() throws Exception {
        // A 500 reply to the agreement check still leads to the dialog, and agreement_more_info
        // "0" hides its privacy link.
        setting("reply./crash/agreement.status", "500");
        setting("agreement_more_info", "0");
        startWithPendingCrash();
        AlertDialog dialog = awaitNewAgreementDialog(null);
        assertEquals(View.GONE, dialog.findViewById(R.id.nm_crash_alert_privacy).getVisibility());
        assertTrue(received("POST /crash/crash").isEmpty());
    }

    @Test
    public void popupOffSendsWithoutAsking() throws Exception {
        // With agreement_popup "0" the pending crash is sent with no dialog and no toast.
        setting("agreement_popup", "0");
        startWithPendingCrash();
        awaitReceived("POST /crash/crash");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void rotationReshowsPendingDialogs() {
        startWithPendingCrash();
        AlertDialog dialog = awaitNewAgreementDialog(null);
        // The privacy link opens a CrashWebViewDialog, which becomes the latest dialog.
        dialog.findViewById(R.id.nm_crash_alert_privacy).performClick();
        CrashWebViewDialog page = (CrashWebViewDialog) ShadowDialog.getLatestDialog();

        // Turning to landscape dismisses both dialogs and shows new instances of each.
        rotate(Surface.ROTATION_90);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing() && !dialog.isShowing());
        CrashWebViewDialog pageAgain = (CrashWebViewDialog) ShadowDialog.getLatestDialog();
        assertNotSame(page, pageAgain);
        assertTrue(pageAgain.isShowing() && !page.isShowing());

        // A turn that stays landscape re-shows nothing; a page the player closed is not brought back.
        pageAgain.findViewById(R.id.nm_crash_webview_close).performClick();
        rotate(Surface.ROTATION_270);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        rotate(Surface.ROTATION_0);
        // Back in portrait a new alert is shown, and it is also the latest dialog of any kind, so
        // the closed page was not opened again.
        assertNotSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
        assertFalse(pageAgain.isShowing());
    }

    @Test
    public void recreatedActivityReshowsPendingDialog() {
        startWithPendingCrash();
        AlertDialog dialog = awaitNewAgreementDialog(null);
        // Destroying the activity dismisses the dialog. The SDK then shows it again on the next
        // activity, whose base context it uses, and declining there still sends the minimal
        // report.
        game.pause().stop().destroy();
        assertFalse(dialog.isShowing());

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog again = awaitNewAgreementDialog(dialog);
        assertSame(next, ((ContextWrapper) again.getContext()).getBaseContext());
        click(again, DialogInterface.BUTTON_NEGATIVE);
        awaitReceived("POST /crash/minimal");
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling the main looper runs the work posted by the click before the caller asserts.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void rotate(int rotation) {
        // Sets the rotation of the shadow display, then broadcasts CONFIGURATION_CHANGED. The
        // re-show checks depend on this broadcast, which is delivered when the looper idles.
        shadowOf(activity.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(rotation);
        activity.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
    }
}
