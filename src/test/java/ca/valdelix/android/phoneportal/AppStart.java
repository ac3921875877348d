/*
 * A single test that starts PortalHost, builds the manifest's launcher activity through its whole
 * startup, waits for the sign-in button and prints the screen's text; it asserts nothing beyond
 * the button appearing.
 */
package ca.valdelix.android.phoneportal;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in its host (Robolectric) against the stand-in portal, launching the
 * manifest's launcher activity and printing what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        PortalHost.start();
        Activity app = Robolectric.buildActivity(launcher()).setup().get();
        PortalHost.waitForView(app, R.id.loginButton);
        System.out.println("Portal stand-in: " + System.getProperty("portal.server"));
        System.out.println("== " + app.getClass().getSimpleName() + " ==");
        System.out.print(PortalHost.screenText(app.getWindow().getDecorView()));
    }

    private static Class<? extends Activity> launcher() throws Exception {
        // Finds the launcher through the package manager instead of naming a class, and takes the
        // first match; with no match, get(0) throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ca.valdelix.android.phoneportal");
        return Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name).asSubclass(Activity.class);
    }
}
