/*
 * Prepares what the app needs before each test and gives helpers to wait on its background work.
 * start creates the local portal server once per JVM and only resets its data on later calls. It
 * also publishes the server's address in the portal.server property, clears the customer and signs
 * it out, and registers the contacts provider, player media info and mounted storage. port reads
 * that property back, so it needs start to have run first. waitUntil polls a condition while
 * idling the main looper, and screenText flattens a view tree to text that tests can compare.
 */
package ca.valdelix.android.phoneportal;

import android.app.Activity;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.data.Customer;
import ca.valdelix.android.phoneportal.data.DataController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.PortalServer;
import stubs.StubContactsProvider;

/**
 * Sets up the app's host for the start and the tests: the stand-in portal on a free port (one per
 * JVM, its data loaded afresh each time), the portal.server setting, the contacts stand-in, media
 * info for the device's player (Robolectric's ShadowMediaPlayer) and mounted external storage.
 */
public final class PortalHost {
    private static PortalServer server;

    private PortalHost() {
    }

    public static PortalServer start() throws Exception {
        if (server == null) {
            server = new PortalServer("stubs/portal-data.json");
            // start is given port 0, and the number it returns becomes the URL's port that port()
            // later parses back out.
            System.setProperty("portal.server", "http://127.0.0.1:" + server.start(0));
        } else {
            server.reset();
        }
        // A new application each run: the customer comes from its preferences, signed out.
        Field customer = Customer.class.getDeclaredField("instance");
        customer.setAccessible(true);
        customer.set(null, null);
        DataController.logout(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
        // The provider runs for each data source the player opens, so the duration comes from
        // whichever playingMedia file is newest at that moment.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(playingDuration(), 0);
            }
        });
        // A device's external storage, where SLog keeps its file, is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return server;
    }

    /**
     * The length in ms of the copy the app's player opens (its newest playingMedia file): the
     * portal's audio is 8 kHz 8-bit mono, 8 bytes a millisecond after a 44-byte header.
     */
    private static int playingDuration() {
        File newest = null;
        for (File file : RuntimeEnvironment.getApplication().getCacheDir().listFiles()) {
            // When two files share a modification time, the longer one is taken.
            if (file.getName().startsWith("playingMedia") && (newest == null
                    || file.lastModified() > newest.lastModified()
                    || file.lastModified() == newest.lastModified() && file.length() > newest.length())) {
                newest = file;
            }
        }
        // For example, a 96044-byte copy gives (96044 - 44) / 8 = 12000 ms. With no playingMedia
        // file, newest stays null and the call throws.
        return (int) ((newest.length() - 44) / 8);
    }

    public static int port() {
        // The greedy pattern removes everything up to the last colon, leaving only the port
        // digits. If start has not set the property, getProperty returns null and this throws.
        return Integer.parseInt(System.getProperty("portal.server").replaceAll(".*:", ""));
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The limit is fifteen seconds of wall time, not looper time.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Idling runs the work posted to the main thread, such as the results of background
            // tasks. The sleep gives background threads time to progress before the next check.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Waits until the activity's screen holds a view with that id, and returns it. */
    public static View waitForView(final Activity activity, final int id) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed, because a view can exist yet not be shown, whether it is
                // hidden itself or sits under a hidden parent.
                return activity.findViewById(id) != null && activity.findViewById(id).isShown();
            }
        });
        return activity.findViewById(id);
    }

    /** The texts a view tree shows, one line each, in screen order. */
    public static String screenText(View view) {
        StringBuilder text = new StringBuilder();
        // A view that is not visible also drops its whole subtree, so its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            // An empty EditText shows its hint in brackets instead, so blank fields still appear
            // in the text.
            if (shown.length() == 0 && view instanceof EditText) {
                shown = "[" + ((EditText) view).getHint() + "]";
            }
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        } else if (view.getContentDescription() != null) {
            // A non-text view appears only through its content description, in angle brackets;
            // this is how row icons show up in the compared text.
            text.append('<').append(view.getContentDescription()).append(">\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
