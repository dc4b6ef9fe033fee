/*
 * Drives the terms-page dialog under Robolectric: opening it from the agreement dialog's privacy
 * text, the URL it loads, and the switch between the web view and its error layout when the server
 * is unreachable or a page never finishes. The report server, the activity and the load and await
 * helpers come from the CrashPopupHost base. Each test shows the dialog itself through open and
 * reaches the WebView through webView. The last test covers the close button, a back press that
 * first goes back in history, and a tap on the surrounding frame.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.game.R;

import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

/** The terms page the agreement dialog opens: loading, the error layout and its reload, closing. */
@RunWith(RobolectricTestRunner.class)
public class CrashWebViewDialogTest extends CrashPopupHost {

    @Test
    public void privacyTextOpensTheTermsPage() {
        startWithPendingCrash();
        awaitNewAgreementDialog(null).findViewById(R.id.nm_crash_alert_privacy).performClick();
        // The privacy click shows the page at once, so the newest dialog is the terms page.
        CrashWebViewDialog page = (CrashWebViewDialog) ShadowDialog.getLatestDialog();
        assertTrue(page.isShowing());
        WebView web = webView(page);
        // The dialog adds the locale as the lcLocale query, en under the test's default
        // configuration.
        assertEquals(server.url() + "/crash/terms?lcLocale=en", shadowOf(web).getLastLoadedUrl());

        assertTrue(load(web).contains("<title>Crash reports</title>"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.nm_crash_webview_titlebar).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.nm_crash_webview_error_layout).getVisibility());
    }

    @Test
    public void errorLayoutWhileServerIsDownThenTapReloads() throws Exception {
        // Starting on port 0 picks a free port, which is kept so the server can come back at the
        // same URL after being stopped; until then the URL refuses connections.
        java.io.File folder = Files.createTempDirectory("terms").toFile();
        ReportServer terms = ReportServer.start(0, folder);
        int port = URI.create(terms.url()).getPort();
        terms.stop();
        CrashWebViewDialog page = open(terms.url() + "/crash/terms");
        WebView web = webView(page);
        View error = page.findViewById(R.id.nm_crash_webview_error_layout);

        // With nothing listening, load gives null and the dialog hides the web view behind the
        // error layout.
        assertNull(load(web));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The error layout's second child holds the message text.
        assertEquals(activity.getString(R.string.crash_popup_network_error),
                ((TextView) ((ViewGroup) error).getChildAt(1)).getText().toString());

        terms = ReportServer.start(port, folder);
        try {
            // Tapping the error layout reloads the WebView once; with the server back, the page
            // arrives and the views swap back.
            error.performClick();
            assertEquals(1, shadowOf(web).getReloadInvocations());
            assertTrue(load(web).contains("Crash reports"));
            assertEquals(View.GONE, error.getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());
        } finally {
            terms.stop();
        }
    }

    @Test
    public void pageThatNeverFinishesShowsErrorLayoutAfterTenSeconds() throws Exception {
        String url = server.url() + "/crash/terms";
        CrashWebViewDialog page = open(url);
        WebView web = webView(page);
        // The page start is reported to the dialog's client directly, so its timeout runs without
        // the page ever finishing.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        View error = page.findViewById(R.id.nm_crash_webview_error_layout);
        // After nine seconds the error layout must still be hidden; await then waits for the
        // timeout to show it.
        Thread.sleep(9000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, error.getVisibility());
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void closeButtonBackAndTapOutsideClose() {
        String url = server.url() + "/crash/terms";
        CrashWebViewDialog page = open(url);
        page.findViewById(R.id.nm_crash_webview_close).performClick();
        assertFalse(page.isShowing());

        page = open(url);
        WebView web = webView(page);
        // While the WebView can go back, a back press only goes back in its history and the dialog
        // stays open; once it can't, the press closes the dialog.
        shadowOf(web).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(page.isShowing());
        shadowOf(web).setCanGoBack(false);
        page.onBackPressed();
        assertFalse(page.isShowing());

        page = open(url);
        // The frame is the area around the content, so a tap on it counts as a tap outside.
        page.findViewById(R.id.nm_crash_webview_frame).performClick();
        assertFalse(page.isShowing());
    }

    private CrashWebViewDialog open(String url) {
        CrashWebViewDialog page = new CrashWebViewDialog(activity, android.R.style.Theme_NoTitleBar, url);
        page.show();
        return page;
    }

    private static WebView webView(CrashWebViewDialog page) {
        // The dialog puts its WebView as the first child of this container.
        return (WebView) ((ViewGroup) page.findViewById(R.id.nm_crash_webview_webview)).getChildAt(0);
    }
}
