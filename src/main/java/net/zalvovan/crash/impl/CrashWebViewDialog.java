/*
 * Shows a web page in a dialog that fills the window, with a close button, a frame that closes the
 * dialog when tapped, and an error layout that retries. The constructor sets window features.
 * onCreate then inflates the layout, builds the WebView and a black overlay, lets WebViewHolder
 * find and wire the named views, hands them to PageLoadClient and loads the URL. PageLoadClient
 * switches between the page and the error layout after an error, or when the first load has not
 * finished within ten seconds. Closing goes through cancel(), and dismiss() stops the timer and
 * destroys the WebView.
 */
package net.zalvovan.crash.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class CrashWebViewDialog extends Dialog
{
    /**
     * Looks up each view by resource name and wires its listeners. A missing view leaves its field
     * null, which later code checks, except for the frame in bindWebContainer, which the layout
     * must contain.
     */
    private class WebViewHolder
    {
        private Context context;
        private FrameLayout extraContainer;

        private CrashWebViewDialog dialog;

        private WebView webView;
        private LinearLayout titleBar;
        private TextView titleText;
        private Button closeButton;
        private FrameLayout webContainerLayout;
        private View errorLayout;

        /**
         * Binding needs the dialog to search in; with a null dialog every view field stays null.
         */
        private WebViewHolder(Context context,
                               CrashWebViewDialog dialog,
                               WebView webView,
                               FrameLayout extraContainer)
        {
            this.context = context;
            this.dialog = dialog;
            this.webView = webView;
            this.extraContainer = extraContainer;

            if (dialog != null)
                bindViews();
        }

        /**
         * Closes through cancel(), so the dialog's cancel listener runs just as it does for the
         * back key.
         */
        private void bindCloseButton()
        {
            closeButton = (Button)dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_close"));
            if (closeButton == null)
                return;

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.closeDialog();
                }
            });
        }

        private void bindTitleBar()
        {
            titleBar = (LinearLayout)dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_titlebar"));
            if (titleBar == null)
                return;

            titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consumes clicks on the title bar.
                }
            });

            // The bar becomes visible only when the title text view exists as well, since
            // PageLoadClient writes page titles into it.
            titleText = (TextView)dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_title"));
            if (titleText == null)
                return;

            titleBar.setVisibility(View.VISIBLE);
        }

        /**
         * Both stroke views are needed. The dimmed view's background must be a GradientDrawable,
         * because it is cast to one to draw a 6 dp outline in the same colour as the title stroke.
         */
        private void bindTitleStroke() {
            View webviewTitleStroke = dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_title_stroke_view"));
            if (webviewTitleStroke == null)
                return;

            View webviewDimmedStroke = dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_dimmed_stroke_view"));
            if (webviewDimmedStroke == null)
                return;

            // Literal fallback equal to the parsed colour, used if parsing throws.
            int strokeColor = 0xFFFFCC00;
            try {
                strokeColor = Color.parseColor("#FFCC00");
            } catch (IllegalArgumentException e) {
            }

            webviewTitleStroke.setBackgroundColor(strokeColor);

            int strokeWidth = UiUtils.dpToPx(context, 6f);
            GradientDrawable bgShape = (GradientDrawable) webviewDimmedStroke.getBackground();
            bgShape.setStroke(strokeWidth, strokeColor);
        }

        /**
         * The error layout must be a ViewGroup. When its second child is a TextView, that text is
         * replaced by the network-error string if the resource resolves to something non-empty.
         */
        private void bindErrorLayout()
        {
            errorLayout = dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_error_layout"));
            if (errorLayout == null)
                return;

            ViewGroup layout = (ViewGroup)errorLayout;
            if (layout.getChildCount() >= 2)
            {
                View view = layout.getChildAt(1);
                if (view != null && view instanceof TextView && context != null)
                {
                    Resources res = null;

                    try
                    {
                        res = context.getResources();
                        String msg = res.getString(ResourceIds.getStringId(context, "crash_popup_network_error"));
                        if (!TextUtils.isEmpty(msg))
                            ((TextView)view).setText(msg);
                    }
                    catch (Resources.NotFoundException e) {}
                }
            }

            // Tapping the error layout reloads the page; the reload's own result decides what shows.
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pageClient belongs to the outer dialog and is assigned right after this
                    // holder is built, before any tap can reach this listener.
                    pageClient.errorOccurred = false;
                    if (webView != null)
                        webView.reload();
                }
            });
        }

        /**
         * Moves the WebView out of any previous FrameLayout parent and puts it at index 0 of the
         * container, beneath the container's other children.
         */
        private void bindWebContainer()
        {
            webContainerLayout = (FrameLayout)dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_webview"));
            if (webContainerLayout == null)
                return;

            if (webView != null)
            {
                if (webView.getParent() != null)
                    ((FrameLayout)webView.getParent()).removeView(webView);

                webContainerLayout.addView(webView, 0);
            }

            // For dimmed view
            FrameLayout parent = (FrameLayout)dialog.findViewById(ResourceIds.getViewId(context.getApplicationContext(), "nm_crash_webview_frame"));
            // The frame is looked up without a null check, so the layout must define it; tapping
            // it closes the dialog.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.closeDialog();
                }
            });

            // The black overlay is added last, so it sits above the frame's other children; it
            // starts hidden.
            if (extraContainer != null)
            {
                if (extraContainer.getParent() != null)
                    ((FrameLayout)extraContainer.getParent()).removeView(extraContainer);

                parent.addView(extraContainer);
            }
        }

        private void bindViews()
        {
            bindCloseButton();
            bindTitleBar();
            bindTitleStroke();
            bindErrorLayout();
            bindWebContainer();
        }

        private WebView getWebView() { return webView; }
        private FrameLayout getWebContainerLayout() { return webContainerLayout; }
        private TextView getTitleText() { return titleText; }
        private View getErrorLayout() { return errorLayout; }
    }

    /**
     * Tracks one page's load: errors and the timeout set errorOccurred, and updateVisibility turns
     * that flag into which views show.
     */
    private class PageLoadClient extends WebViewClient
    {
        /**
         * Written by the timer thread, the main thread and the error layout's retry tap; only that
         * tap clears it.
         */
        private boolean errorOccurred = false;

        private View errorView;
        private WebView webView;
        private FrameLayout container;
        private TextView titleView;

        /**
         * Each flag only moves from false to true. The first page start arms the timeout, and the
         * timeout can raise its error only if no page has finished yet.
         */
        private AtomicBoolean pageFinished = new AtomicBoolean(false);
        private AtomicBoolean pageStarted = new AtomicBoolean(false);

        private Timer timer = new Timer();
        /**
         * Runs on the Timer's own thread, so the view change is posted to the main thread; nothing
         * is posted when the error layout is already visible.
         */
        private TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (!pageFinished.get())
                {
                    errorOccurred = true;
                    if (errorView != null && errorView.getVisibility() == android.view.View.GONE)
                    {
                        UiUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateVisibility();
                            }
                        });
                    }
                }
            }
        };

        /**
         * Takes the views from the holder once; a null holder leaves all four null, and
         * updateVisibility then does nothing.
         */
        private PageLoadClient(WebViewHolder viewHolder)
        {
            if (viewHolder != null)
            {
                titleView = viewHolder.getTitleText();
                webView = viewHolder.getWebView();
                container = viewHolder.getWebContainerLayout();
                errorView = viewHolder.getErrorLayout();
            }
        }

        /**
         * Needs all four views. The error state hides the container, page and title, shows the
         * error layout and stops loading; otherwise each view gets the reverse.
         */
        private void updateVisibility()
        {
            if (container == null)
                return;

            if (webView == null)
                return;

            if (errorView == null)
                return;

            if (titleView == null)
                return;

            if (errorOccurred)
            {
                container.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                webView.stopLoading();
            }
            else
            {
                container.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }
        }

        /**
         * onReceivedError only sets the flag, so the error layout appears when this method or the
         * timeout next calls updateVisibility.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            titleView.setText(view.getTitle());

            pageFinished.compareAndSet(false, true);
            updateVisibility();

            super.onPageFinished(view, url);
        }

        /**
         * A TimerTask can be scheduled only once, so the guard arms the 10000 ms timeout on the
         * first start only; later starts, such as a retry, are not timed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            titleView.setText(view.getTitle());

            if (pageStarted.compareAndSet(false, true))
                timer.schedule(timeoutTask, (10 * 1000));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            errorOccurred = true;

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Remembers the WebView that is navigating and returns the default result, which leaves
         * the load to the WebView itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView = view;

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    private Context context;

    private FrameLayout webContainer;
    private WebViewHolder viewHolder;

    private WebView webView;
    private PageLoadClient pageClient;

    /**
     * Loaded once, in onCreate.
     */
    private String url;

    /**
     * Every close path uses cancel(), which runs the cancel listener before dismissing.
     */
    private void closeDialog()
    {
        cancel();
    }

    /**
     * Runs after the window features are set. It inflates the layout by name and builds a WebView
     * that fills its parent, with JavaScript and DOM storage on and text zoom fixed at 100
     * percent. It then builds the holder and the client in that order, since the client reads the
     * views the holder found.
     */
    private void setupWebView()
    {
        setContentView(ResourceIds.getLayoutId(context, "nm_crash_webview_dimmed"));

        webView = new WebView(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100); // text size don't change depend on device's font size.
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        syncLocale();

        // Black overlay frame, initially hidden.
        webContainer = new FrameLayout(context);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webContainer.setLayoutParams(containerParams);
        webContainer.setBackgroundColor(Color.BLACK);
        webContainer.setVisibility(View.GONE);

        viewHolder = new WebViewHolder(context, this, webView, webContainer);

        pageClient = new PageLoadClient(viewHolder);
        webView.setWebViewClient(pageClient);
    }

    /**
     * Makes the resources' first locale match Locale.getDefault(): with default en_US and
     * configuration ko_KR, the configuration is reset to en_US, while equal strings leave it
     * alone.
     */
    private void syncLocale()
    {
        Locale local = Locale.getDefault();
        if (local == null)
            return;

        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null)
            return;

        Locale systemLocale = null;
        LocaleList localeList = configuration.getLocales();
        if (localeList.size() > 0)
            systemLocale = localeList.get(0);

        String systemLocalString = (null == systemLocale ? "" : systemLocale.toString());
        if (!local.toString().equals(systemLocalString))
        {
            // sync.
            configuration.setLocales(new LocaleList(local));

            Resources res = context.getResources();
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
    }

    /**
     * Window features are requested here, before onCreate sets the content, as requestFeature
     * requires. The background is transparent so the layout's own dimmed frame shows through.
     */
    CrashWebViewDialog(Context context, int theme, String url)
    {
        super(context, theme);

        Window window = getWindow();
        if (window != null)
        {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        this.context = context;
        this.url = url;
    }

    @Override
    public void dismiss()
    {
        // The page's timeout timer and its WebView end with the dialog.
        if (pageClient != null)
            pageClient.timer.cancel();
        if (webView != null)
            webView.destroy();
        webView = null;
        webContainer = null;
        super.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Back steps through page history first and closes only when there is none, or when dismiss
     * has already cleared the WebView.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            closeDialog();
    }

    /**
     * setupWebView runs on first creation, and the url comes from the constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWebView();

        if (webView != null)
            webView.loadUrl(url);
    }
}
