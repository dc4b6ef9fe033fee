package com.zalvovan.pushnotification;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Fills a gap of the host (Robolectric 4.18.1 has no PackageManager.getTargetSdkVersion(String)): the target SDK of an
 * installed package, as Android answers it. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowTargetSdkVersion extends ShadowApplicationPackageManager {
    @Implementation
    protected int getTargetSdkVersion(String packageName) throws PackageManager.NameNotFoundException {
        return getApplicationInfo(packageName, 0).targetSdkVersion;
    }
}
