/*
 * Asks the user whether crash reports may be sent, through an agreement dialog and an optional web
 * page of details, and keeps the answer in step with a server. register() captures the window
 * theme, the localized page URL and the screen orientation once, hooks into activity lifecycle
 * callbacks and listens for configuration broadcasts. showAgreementDialog() and
 * showWebViewDialog() mark a dialog as pending until the user answers or cancels it. A rotation or
 * a newly created activity rebuilds whatever is still pending, while an activity's destruction
 * only dismisses the windows so they can come back later. Answers go to the AgreementListener, and
 * a checked box also saves and uploads permanent agreement.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONException;
import org.json.JSONObject;

class CrashPopupController
        extends CrashComponent
        implements Application.ActivityLifecycleCallbacks
{
    private Context context = null;
    private CrashReportComponent config = null;

    // For system monitoring
    private IntentFilter rotationFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    /**
     * Created lazily on the main thread by registerRotationReceiver and reused on every later
     * registration.
     */
    private BroadcastReceiver rotationReceiver = null;
    /**
     * True means no agreement dialog is waiting for an answer; it turns false only after
     * showAgreementDialog shows one, and back to true on send, don't-send or cancel.
     * showPendingDialogs and onActivityCreated read it to decide what to rebuild.
     */
    private AtomicBoolean agreementDialogDismissed = new AtomicBoolean(true);
    /**
     * Same rule for the detail page: false from the moment it is shown until it is cancelled,
     * which includes its close button, frame tap and back key.
     */
    private AtomicBoolean webViewDismissed = new AtomicBoolean(true);
    /**
     * Theme and URL stay 0 and empty until register() fills them; showWebViewDialog uses whatever
     * is stored at that moment.
     */
    private int theme = 0;
    private String url = "";

    /**
     * Receives the user's choice: disagreed is true for the do-not-send button or a cancel, and
     * false for send.
     */
    interface AgreementListener
    {
        void onResult(boolean disagreed);
    }

    private enum Orientation { PORTRAIT, LANDSCAPE }
    /**
     * Last orientation seen; the rotation receiver rebuilds pending dialogs only when a broadcast
     * reports a different one.
     */
    private Orientation orientation;
    private AlertDialog agreementDialog;
    private CrashWebViewDialog webViewDialog;
    private AgreementListener listener;

    /**
     * Rejects a null context or a config that ReflectionUtils does not report as enabled, so the
     * other methods use both without checks, then marks the component enabled.
     */
    CrashPopupController(Context context, CrashReportComponent config) throws Exception
    {
        if (context == null || !ReflectionUtils.isComponentEnabled(config))
            throw new Exception("Invalid construct arguments.");

        this.context = context;
        this.config = config;
        enabled.set(true);
    }

    /**
     * A null listener is ignored, so an earlier listener stays in place.
     */
    void setListener(AgreementListener listener)
    {
        if (listener != null)
            this.listener = listener;
    }

    /**
     * Reports two facts to the caller: whether the request itself succeeded, and whether the body
     * parsed as JSON with errorCode 0. A body like {"errorCode":3}, or one that fails to parse,
     * gives (true, false); a failed request gives (false, false).
     */
    void checkAgreement(final CrashReporter.OnGetListener listener)
    {
        ApiRequestHandler.ResponseCallback responseCB = new ApiRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(CrashResult result, Map<String, List<String>> header, final String response) {
                boolean success = result.isSuccess();
                boolean isAgreement = false;
                if (success) {
                    try {
                        if (new JSONObject(response).optInt("errorCode", -1) == 0)
                            isAgreement = true;
                    } catch (JSONException e) {
                    }
                }

                listener.onGet(success, isAgreement);
            }
        };

        CrashReportApi.getAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppKey(),
                responseCB);
    }

    /**
     * Same request as checkAgreement, but the caller's callback receives the raw result, headers
     * and body.
     */
    void requestAgreement(ApiRequestHandler.ResponseCallback responseCB)
    {
        CrashReportApi.getAgreementStatus(config.getAgreementUrl(), config.getUserName(), config.getAppKey(),
                responseCB);
    }

    /**
     * Uploads the user's choice. The local always-agreement flag changes here only after the
     * server replies with errorCode 0; other codes are logged with the server's message, and parse
     * failures are ignored.
     */
    void updateAgreementStatus(final boolean isAgreement)
    {
        if (ReflectionUtils.isComponentEnabled(config))
        {
            String url = "";
            String userName = "";
            String appKey = "";
            if (ReflectionUtils.isComponentEnabled(config))
            {
                url = config.getAgreementUrl();
                userName = config.getUserName();
                appKey = config.getAppKey();
            }

            ApiRequestHandler.ResponseCallback responseCB = new ApiRequestHandler.ResponseCallback() {
                @Override
                public void onResponse(CrashResult result, Map<String, List<String>> header, String response)
                {
                    CrashLogger.logInfo("updateAgreementStatus onReceive, header : " + header + ", response : " + response);

                    if (result.isSuccess())
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);

                            int errorCode = jsonObject.optInt("errorCode", -1);
                            if (errorCode != 0)
                                CrashLogger.logWarn("Server error(" + errorCode + ") : " + jsonObject.optString("errorMessage"));
                            else
                                config.setAlwaysAgreement(isAgreement);
                        }
                        catch (JSONException e) {}
                    }
                }
            };

            CrashReportApi.updateAgreementStatus(url, userName, appKey, isAgreement, responseCB);
        }
    }

    /**
     * ROTATION_0 and ROTATION_180 map to PORTRAIT; ROTATION_90 and ROTATION_270 fall through to
     * LANDSCAPE.
     */
    private Orientation toOrientation(int rotation)
    {
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
            return Orientation.LANDSCAPE;

        return Orientation.PORTRAIT;
    }

    /**
     * Closes both windows, drops the references and stops the rotation listener. It does not touch
     * the pending flags, which callers set beforehand.
     */
    private void dismissDialogs()
    {
        if (agreementDialog != null)
        {
            if (agreementDialog.isShowing())
                agreementDialog.dismiss();

            agreementDialog = null;
        }

        if (webViewDialog != null)
        {
            if (webViewDialog.isShowing())
                webViewDialog.dismiss();

            webViewDialog = null;
        }

        unregisterRotationReceiver();
    }

    /**
     * Rebuilds each dialog whose flag still marks it as unanswered, so a rotation gets fresh
     * windows laid out for the new orientation.
     */
    private void showPendingDialogs()
    {
        if (!agreementDialogDismissed.get())
            showAgreementDialog();

        if (!webViewDismissed.get())
            showWebViewDialog();
    }

    /**
     * The receiver is built once and registered on the main thread. Each broadcast reads the
     * display rotation, and only a change of orientation, say ROTATION_0 to ROTATION_90, triggers
     * showPendingDialogs.
     */
    private void registerRotationReceiver()
    {
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (rotationReceiver == null)
                {
                    rotationReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent)
                        {
                            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                            int rotation = windowManager.getDefaultDisplay().getRotation();

                            Orientation current = toOrientation(rotation);
                            if (orientation != current)
                            {
                                orientation = current;
                                showPendingDialogs();
                            }
                        }
                    };
                }

                CrashPopupController.this.context.registerReceiver(rotationReceiver, rotationFilter);
            }
        });
    }

    /**
     * Same mapping the receiver uses; register() calls it to seed orientation before the first
     * broadcast arrives.
     */
    private Orientation currentOrientation()
    {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        return toOrientation(windowManager.getDefaultDisplay().getRotation());
    }

    /**
     * Copies the fullscreen flag of an Activity context's window into the dialog theme; any other
     * context type gets the non-fullscreen theme.
     */
    private int windowTheme()
    {
        boolean isFullscreen = (context instanceof Activity)
                && ((((Activity)context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                == WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return (isFullscreen ? android.R.style.Theme_NoTitleBar_Fullscreen : android.R.style.Theme_NoTitleBar);
    }

    /**
     * Appends lcLocale to the send-info URL, built from the default locale. Chinese with country
     * CN gives zh-cn, Chinese with any other country gives zh-tw, and a language code containing
     * "in" becomes id. Every other locale passes as the bare language, so en_US gives
     * ?lcLocale=en.
     */
    private String buildUrl()
    {
        Locale systemLocale = Locale.getDefault();

        String url = config.getSendInfoUrl();
        String lang = systemLocale.getLanguage();
        String region = "";
        if (lang.contains("zh"))
        {
            if (systemLocale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry()))
                region = systemLocale.getCountry().toLowerCase();
            else
                region = "tw";
        }
        else if (lang.contains("in"))
            lang = "id";

        StringBuilder builder = new StringBuilder().append(lang);
        if (!TextUtils.isEmpty(region))
            builder.append("-").append(region);

        url = url + "?lcLocale=" + Uri.encode(builder.toString());

        return url;
    }

    /**
     * Replaces any showing page dialog with a new one built from the stored theme and url, then
     * marks it pending; the cancel listener clears that mark.
     */
    private void showWebViewDialog()
    {
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (webViewDialog != null && webViewDialog.isShowing())
                    webViewDialog.dismiss();

                webViewDialog = new CrashWebViewDialog(context, theme, url);
                webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        webViewDismissed.set(true);
                    }
                });
                webViewDialog.show();
                webViewDismissed.set(false);
            }
        });
    }

    /**
     * Runs on the main thread. unregisterReceiver throws IllegalArgumentException when the
     * receiver is not registered, and that exception is swallowed, so dismissDialogs and
     * onActivityDestroyed can both call this freely.
     */
    private void unregisterRotationReceiver()
    {
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    context.unregisterReceiver(rotationReceiver);
                }
                catch (IllegalArgumentException e) {}
            }
        });
    }

    /**
     * Does nothing unless the config asks for the popup. Lifecycle callbacks need the Application,
     * taken directly or from an Activity. Theme, url and orientation are captured here, before the
     * receiver starts.
     */
    public void register()
    {
        if (config.isAgreementPopup())
        {
            if (context instanceof Activity)
            {
                Application app= ((Activity)context).getApplication();
                app.registerActivityLifecycleCallbacks(this);
            }
            else if (context instanceof Application)
            {
                Application app = (Application)context;
                app.registerActivityLifecycleCallbacks(this);
            }
            else
            {
                CrashLogger.logDebug("context is not instance of Activity(Application). System Monitoring is not supported.");
            }

            theme = windowTheme();
            url = buildUrl();
            orientation = currentOrientation();
            registerRotationReceiver();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Dialogs need a live window: a controller built on an activity moves to the new one.
        if (context instanceof Activity)
            context = activity;

        // Pending dialogs are rebuilt only when an object from before still exists, so a dialog
        // already cleared by dismissDialogs is not brought back.
        registerRotationReceiver();

        if (agreementDialog != null && !agreementDialogDismissed.get())
            showAgreementDialog();

        if (webViewDialog != null && !webViewDismissed.get())
            showWebViewDialog();
    }

    /**
     * Dismisses the windows without changing the pending flags or nulling the references, which
     * lets onActivityCreated rebuild them for the next activity.
     */
    @Override
    public void onActivityDestroyed(Activity activity)
    {
        unregisterRotationReceiver();

        if (webViewDialog != null)
            webViewDialog.dismiss();

        if (agreementDialog != null)
            agreementDialog.dismiss();
    }

    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}

    /**
     * Builds the agreement dialog on the main thread, replacing any one already showing. Each
     * answer path reports to the listener, clears the pending flag and then calls dismissDialogs.
     */
    void showAgreementDialog()
    {
        UiUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Read once per build, so a later config change shows only after the dialog is
                // rebuilt.
                final boolean isAgreementMoreInfo = config.isAgreementMoreInfo();

                if (agreementDialog != null && agreementDialog.isShowing())
                    agreementDialog.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(ResourceIds.getLayoutId(context, "nm_crash_agreement_dialog"), null);

                alertDialogBuilder.setView(layout);

                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling counts as a refusal, the same as the do-not-send button.
                        if (listener != null)
                            listener.onResult(true);

                        agreementDialogDismissed.set(true);
                        dismissDialogs();
                    }
                });

                alertDialogBuilder.setPositiveButton(ResourceIds.getStringId(context, "crash_popup_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CheckBox checkBox = (CheckBox)layout.findViewById(ResourceIds.getViewId(context, "nm_crash_alert_checkbox"));
                        if (checkBox != null)
                        {
                            // A checked box stores always-agreement locally at once and also
                            // uploads it; the upload's own reply may store the same value again.
                            if (checkBox.isChecked())
                            {
                                updateAgreementStatus(true); // send to server

                                config.setAlwaysAgreement(true); // always
                            }
                        }

                        // Send reports disagreed as false whether or not the box was checked.
                        if (listener != null)
                            listener.onResult(false);

                        agreementDialogDismissed.set(true);
                        dismissDialogs();
                    }
                });

                alertDialogBuilder.setNegativeButton(ResourceIds.getStringId(context, "crash_popup_do_not_send"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null)
                            listener.onResult(true);

                        agreementDialogDismissed.set(true);
                        dismissDialogs();
                    }
                });

                // Titles and labels are set in onShow, when the dialog's views can be found
                // through findViewById; each lookup tolerates a missing view.
                agreementDialog = alertDialogBuilder.create();
                agreementDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        TextView textView = (TextView)agreementDialog.findViewById(ResourceIds.getViewId(context, "nm_crash_alert_title"));
                        if (textView != null)
                            textView.setText(ResourceIds.getStringId(context, "crash_popup_title"));

                        textView = (TextView)agreementDialog.findViewById(ResourceIds.getViewId(context, "nm_crash_alert_content"));
                        if (textView != null)
                            textView.setText(ResourceIds.getStringId(context, "crash_popup_message"));

                        textView = (TextView)agreementDialog.findViewById(ResourceIds.getViewId(context, "nm_crash_alert_privacy"));
                        // With more info enabled, the privacy line opens the detail page on tap;
                        // otherwise it is removed from the layout.
                        if (textView != null)
                        {
                            textView.setText(ResourceIds.getStringId(context, "crash_popup_privacy"));
                            if (isAgreementMoreInfo)
                            {
                                textView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CrashLogger.logError("show more clicked");
                                        showWebViewDialog();
                                    }
                                });
                            }
                            else
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        CheckBox checkBox = (CheckBox)agreementDialog.findViewById(ResourceIds.getViewId(context, "nm_crash_alert_checkbox"));
                        if (checkBox != null)
                            checkBox.setText(ResourceIds.getStringId(context, "crash_popup_checkbox"));
                    }
                });

                agreementDialog.setCancelable(true);
                agreementDialog.show();
                // Stays pending until one of the three listeners above clears it.
                agreementDialogDismissed.set(false);
            }
        });
    }
}
