/*
 * Limits the app's cache directory to a set number of files. clean starts a background task that
 * counts the files and deletes the one with the oldest modification time. It repeats this until
 * the count is at or below the limit, or until the same file comes up as oldest twice. Every file
 * in the directory counts toward the limit.
 */
package ca.valdelix.android.phoneportal.data;

import android.content.Context;
import android.os.AsyncTask;

import ca.valdelix.android.phoneportal.SLog;

import java.io.File;

public class VoicemailCache {
    public static final String TAG = "VoicemailCache";
    /**
     * Upper bound on files left in the cache directory after a clean. For example, 23 files means
     * three rounds of deleting the oldest file.
     */
    public static final int MAX_CACHED_FILES = 20;

    private static int getNumberOfVoicemailsCached(Context context) {
        File[] files = getFiles(context);
        if (files != null) {
            return files.length;
        }

        return 0;
    }

    private static File[] getFiles(Context context) {
        File folder = context.getCacheDir();
        return folder.listFiles();
    }

    /**
     * A linear scan by lastModified. On a tie, the file that comes first in the listing is kept,
     * because only a strictly smaller timestamp replaces the current pick.
     */
    private static File getOldestVoicemail(Context context) {
        File[] files = getFiles(context);
        File oldest = null;
        long lastModified;
        
        if (files.length > 0) {
            lastModified = files[0].lastModified();
            oldest = files[0];
            for (File file: files) {
                if (lastModified > file.lastModified()) {
                    lastModified = file.lastModified();
                    oldest = file;
                }
            }
            
            return oldest;
        }
        
        return oldest;
    }
    
    private static class Clean extends AsyncTask<Void, Void, Void> {
        private Context context;
        
        public Clean(Context context) {
            this.context = context;
        }
        
        /**
         * Runs off the UI thread, since each pass of the loop lists the directory again and may
         * delete a file.
         */
        @Override
        protected Void doInBackground(Void... params) {
            int totalCached = getNumberOfVoicemailsCached(context);
            File oldest, lastDeleted = null;
            
            SLog.v(TAG, "CLEANING THE CACHE");
            SLog.v(TAG, "Found " + totalCached + " voicemails");
            SLog.v(TAG, "Need to delete " + (totalCached - MAX_CACHED_FILES) + " voicemails");

            // The count is read again on every pass instead of being decremented, so the loop ends
            // on the directory's real state even if a delete does not remove a file.
            while(getNumberOfVoicemailsCached(context) > VoicemailCache.MAX_CACHED_FILES) {
                oldest = getOldestVoicemail(context);

                // Some files may fail to delete. This makes sure that if we aren't
                // making progress cleaning the cache we will break out of this loop.
                if (lastDeleted != null && lastDeleted.getName().equals(oldest.getName()))
                    break;

                SLog.v(TAG, "Deleting " + oldest.getName());

                // Delete the file
                if (oldest != null)
                    oldest.delete();
                
                lastDeleted = oldest;
            }
            
            return null;
        }
    }

    public static void clean(Context context) {
        new Clean(context).execute();
    }
}
