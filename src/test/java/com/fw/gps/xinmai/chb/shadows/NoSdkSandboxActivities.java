package com.fw.gps.xinmai.chb.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread.performLaunchActivity (API 35), reached through LocalActivityManager, asks
 * SdkSandboxActivityAuthority with ActivityThread.mSystemContext, which Robolectric leaves null
 * (and whose PackageManager.getSdkSandboxPackageName() Robolectric does not support).
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false,
    minSdk = 34)
public class NoSdkSandboxActivities {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
