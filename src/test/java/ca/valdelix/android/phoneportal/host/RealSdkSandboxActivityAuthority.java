/*
 * Shadows the static isSdkSandboxActivityIntent of a hidden framework class from API 34 on, so
 * under Robolectric it answers false whatever context and intent it receives.
 */
package ca.valdelix.android.phoneportal.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The app's own intents are never SDK sandbox activities, as on a device. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false, minSdk = 34)
public class RealSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
