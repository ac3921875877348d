/*
 * Drives activities through Robolectric's activity controller: it opens them, types in them,
 * clicks them and waits for dialogs, toasts and started activities. Every wait goes through
 * PortalHost.waitUntil, so main-looper work and background tasks keep running while it polls.
 * follow links screens together by taking the intent one activity started and opening its target
 * with it.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app's screens as a user would. */
final class Screens {
    private Screens() {
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // already laid out.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens a screen that the caller started for a result, so it knows its calling package. */
    static <T extends Activity> T openForResult(Activity caller, Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The calling package is set before setup, so it is already in place while the lifecycle
        // runs.
        shadowOf(controller.get()).setCallingPackage(caller.getPackageName());
        return controller.setup().get();
    }

    /** Waits for the screen that the activity starts, checks which it is, and opens it. */
    static <T extends Activity> T follow(final Activity from, Class<T> expected) throws Exception {
        final ShadowActivity shadow = shadowOf(from);
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent in the queue; only getNextStartedActivity below removes
                // it, once one exists.
                return shadow.peekNextStartedActivity() != null;
            }
        });
        Intent next = shadow.getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The started intent is passed on, so the new screen sees the extras that the first screen
        // put in it.
        return open(expected, next);
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    static void click(Activity screen, int id) throws Exception {
        // The view must be shown before the click, so a screen that is still loading is clicked
        // only once its control appears.
        View view = PortalHost.waitForView(screen, id);
        view.performClick();
    }

    /** Waits for a dialog to show and returns it. */
    static AlertDialog waitForDialog() throws Exception {
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void waitForToast(final String text) throws Exception {
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }
}
