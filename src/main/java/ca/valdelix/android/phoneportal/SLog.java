/*
 * Mirrors each log call to Android's Log and appends it, with a GMT timestamp, to a text file in
 * the app's external cache directory. init must run first, because every file path comes from the
 * stored context. All appends pass through one synchronized method that trims an oversized file
 * before writing, so concurrent logging threads do not interleave trimming and writing. I/O errors
 * are printed and swallowed.
 */
package ca.valdelix.android.phoneportal;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class SLog
{
    static final String TAG = "SLog";
    static final String LOG_FILE_NAME = "shaw_log.txt";
    /**
     * Byte length of the file above which the next append trims it.
     */
    static final int LOG_FILE_MAX_LENGTH = 100000;
    /**
     * Number of characters skipped from the file's start when trimming; for ASCII text, a
     * 100,500-byte file keeps roughly its last 50,500.
     */
    static final int SHRINK_TO_AMOUNT = 50000;

    /**
     * Set by init; while it is null, getLogFile throws, so logging before init fails.
     */
    private static Context applicationContext;

    public static void init(Context context)
    {
        applicationContext = context;
        // The very first line of the log
        addToLogCache(getTimeStamp() + " SLog INIT\n");
    }
    
    /**
     * Each level method logs to Logcat first, then appends the same tag and message to the file.
     */
    public static void d(String tag, String msg)
    {
        Log.d(tag, msg);
        addToLogCache(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, msg);
        addToLogCache(tag, msg);
    }
    
    public static void e(String tag, String msg, Throwable tr)
    {
        Log.e(tag, msg, tr);
        addToLogCache(tag, msg, tr);
    }
    
    public static void i(String tag, String msg)
    {
        Log.i(tag, msg);
        addToLogCache(tag, msg);
    }
    
    public static void v(String tag, String msg)
    {
        Log.v(tag, msg);
        addToLogCache(tag, msg);
    }
    
    public static void w(String tag, String msg)
    {
        Log.w(tag, msg);
        addToLogCache(tag, msg);
    }
    
    /**
     * Returns a file-scheme Uri for the current log file path; the file may not exist yet.
     */
    public static Uri getFileUri()
    {
        Log.v(TAG, "getFileUri=" + Uri.fromFile(getLogFile()));
        return Uri.fromFile(getLogFile());
    }


    private static void addToLogCache(String tag, String msg)
    {
        addToLogCache(tag, msg, null);
    }

    private static void addToLogCache(String tag, String msg, Throwable tr)
    {
        // getStackTraceString yields an empty string for a null throwable, so plain messages end
        // after the newline.
        String s = getTimeStamp() + " " + tag + " " + msg + "\n" + Log.getStackTraceString(tr);
        addToLogCache(s);
    }

    private static synchronized void addToLogCache(String text)
    {
        try
        {
            if (isExternalStorageAvailable())
            {
                // Trimming happens before the write, so the file can exceed the limit by one entry
                // until the next append.
                trimFileIfRequired();
                FileWriter fw = new FileWriter(getLogFile(), true);
                try {
                    fw.append(text);
                } finally {
                    fw.close();
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static String getTimeStamp()
    {
        return new Date().toGMTString();
    }

    /**
     * Copies everything after the first SHRINK_TO_AMOUNT characters into a temp file, then renames
     * it over the log file; failures are only logged.
     */
    private static void trimFileIfRequired()
    {
        long length = getLogFile().length();

        try
        {
            if (length > LOG_FILE_MAX_LENGTH)
            {
                File tempFile = new File(applicationContext.getExternalCacheDir(), LOG_FILE_NAME
                        + "_temp");
                FileWriter fw = new FileWriter(tempFile, false);
                BufferedWriter bw = new BufferedWriter(fw);
                try
                {
                    FileReader fr = new FileReader(getLogFile());
                    BufferedReader br = new BufferedReader(fr);
                    try
                    {
                        // Skip the amount we want to get rid of
                        br.skip(SHRINK_TO_AMOUNT);

                        // The first line read may be the tail of an entry cut by the skip; it is
                        // kept as is.
                        String line = br.readLine();
                        while (line != null)
                        {
                            // Copy the remaining lines into the temp file
                            bw.append(line + "\n");
                            line = br.readLine();
                        }
                    }
                    finally
                    {
                        br.close();
                    }
                }
                finally
                {
                    bw.close();
                }

                // If the rename does not succeed, the oversized file remains and the next append
                // tries to trim again.
                tempFile.renameTo(getLogFile());
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error trimming file", e);
        }
    }

    private static void cat(String prefix)
    {
        try
        {
            FileReader fr = new FileReader(getLogFile());
            BufferedReader br = new BufferedReader(fr);

            String line = br.readLine();
            while (line != null)
            {
                System.out.println(prefix + line);
                line = br.readLine();
            }
            br.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error printing log cat", e);
        }
    }

    private static File getLogFile()
    {
        return new File(applicationContext.getExternalCacheDir(), LOG_FILE_NAME);
    }


    /* Checks if external storage is available, at least for reading */
    private static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
