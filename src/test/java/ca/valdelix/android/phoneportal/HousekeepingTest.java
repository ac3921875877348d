/*
 * Checks that app start-up trims the cache directory to its newest files and writes the app log to
 * external cache. It seeds 23 cache files with rising modification times and re-runs onCreate. It
 * then polls through PortalHost.waitUntil, which also idles the main looper, until 20 files
 * remain. Last, it opens the login screen and reads the log it produced.
 */
package ca.valdelix.android.phoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import ca.valdelix.android.phoneportal.activities.LoginActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {

    @Test
    public void startTrimsTheCacheToTheNewestFilesAndKeepsALog() throws Exception {
        PortalHost.start();
        Application app = RuntimeEnvironment.getApplication();
        final File cache = app.getCacheDir();
        for (int i = 0; i < 23; i++) {
            File cached = new File(cache, i + ".mp3");
            new FileWriter(cached).append("audio").close();
            // Each file is one second newer than the one before, so 0.mp3 is the oldest; keeping
            // 20 of 23 must drop 0 to 2 and keep 3.
            cached.setLastModified(1000000000000L + i * 1000L);
        }
        app.onCreate();
        PortalHost.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cache.listFiles().length == 20;
            }
        });
        assertFalse(new File(cache, "0.mp3").exists());
        assertFalse(new File(cache, "2.mp3").exists());
        assertTrue(new File(cache, "3.mp3").exists());

        Screens.open(LoginActivity.class, new Intent());
        // The log is read only after the login screen is set up, so its page entry can already be
        // there.
        String log = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "shaw_log.txt").toPath()));
        assertTrue(log.contains("SLog INIT"));
        assertTrue(log.contains("Analytics page LoginActivity"));
        assertEquals(SLog.getFileUri().getPath(), new File(app.getExternalCacheDir(), "shaw_log.txt").getPath());
    }
}
