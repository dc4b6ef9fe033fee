package com.zalvovan.pushnotification.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * A screen without content that asks the system for runtime permissions and reports the answer back through
 * the caller's ResultReceiver, then closes.
 */
public class PermissionRequestActivity extends Activity
{
    private static final String EXTRA_PERMISSIONS = "permissions";
    private static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
    private static final String KEY_GRANT_RESULTS = "grantResults";

    private static final int REQUEST_CODE = 1001;

    private ResultReceiver mResultReceiver;

    /**
     * Starts the activity; NEW_TASK because the context may not be an Activity.
     */
    public static void requestPermission(Context context, String[] permissions, ResultReceiver resultReceiver)
    {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("deprecation") // the typed form needs Android 13; the plug-in runs from Android 6
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mResultReceiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);

        // After a configuration change the request is still pending with the system.
        if (savedInstanceState == null)
        {
            requestPermissions(permissions, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE)
        {
            if (mResultReceiver != null)
            {
                Bundle resultData = new Bundle();
                resultData.putStringArray(EXTRA_PERMISSIONS, permissions);
                resultData.putIntArray(KEY_GRANT_RESULTS, grantResults);
                mResultReceiver.send(RESULT_OK, resultData);
            }
            finish();
        }
    }
}
