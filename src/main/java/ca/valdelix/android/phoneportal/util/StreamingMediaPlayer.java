/*
 * Plays an audio message either straight from a cached file or while it is still downloading. When
 * no cache file exists, startStreaming runs downloadAudio on a new thread, which appends chunks to
 * a download file and after each chunk posts a check to the handler. The first check that finds
 * 80000 bytes starts a player on a numbered snapshot copy of that file. Later checks swap in a
 * fresh player over a newer copy when the current one has stopped or is within a second of its
 * end, and finishDownload does a last swap. The download thread and the handler's thread share
 * totalBytesRead, totalBytes and isDownloadInterrupted; stop() ends both sides.
 */
package ca.valdelix.android.phoneportal.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.valdelix.android.phoneportal.R;
import ca.valdelix.android.phoneportal.SLog;
import ca.valdelix.android.phoneportal.data.SessionException;
import ca.valdelix.android.phoneportal.data.VoicemailCache;
import ca.valdelix.android.phoneportal.net.NetResponse;
import ca.valdelix.android.phoneportal.net.NetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamingMediaPlayer {
    private String TAG = "StreamingMediaPlayer";
    private String PERFORMANCE_TAG = "Performance";

    private TextView currentTime;
    private TextView totalTime;
    private ProgressBar progressBar;

    /**
     * Current player, replaced on every swap; it stays null until the first playback starts, and
     * testBuffer reads that null as "not started yet".
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayerEventListener listener;

    /**
     * Fixed name, so each downloadAudio call deletes and rewrites the same file.
     */
    private final String DOWNLOADING_MEDIA_FILE_NAME = "downloadingMedia.dat";
    /**
     * Bytes that must be on disk before the first playback starts.
     */
    private final static int INITIAL_BYTE_BUFFER = 80000;
    /**
     * Suffix for the playingMediaN.dat snapshots; each new player takes the next value, so counter
     * - 1 names the snapshot the current player has open.
     */
    private int counter = 0;

    private boolean CACHE_LOOKUP_ENABLED = true;

    private Context context;
    /**
     * Written by stop() on the handler's thread and read by the download loop on another thread,
     * hence volatile.
     */
    private volatile boolean isDownloadInterrupted;

    /**
     * Bytes written so far; read by the posted checks, the completion listener and updateProgress.
     */
    private int totalBytesRead = 0;
    /**
     * Content length of the response; 0 on an instance that has not downloaded, which
     * updateProgress takes to mean the whole file is present.
     */
    private int totalBytes = 0;

    private File downloadingMediaFile;
    private String cacheName;

    /**
     * Latest scheduled progress tick, kept so onCompletion can remove it.
     */
    Runnable progressRunnable;

    /**
     * Bound to the looper of the thread that builds this object, so every posted player and view
     * update runs on that thread.
     */
    private final Handler handler = new Handler();

    public StreamingMediaPlayer(Context context, MediaPlayerEventListener listener) {
        this.context = context;
        this.progressBar = listener.getProgressBar();
        this.currentTime = listener.getCurrentTime();
        this.totalTime = listener.getTotalTime();
        this.listener = listener;
    }

    /*
     * Plays the cached file if there is one, otherwise starts a thread to
     * download the data; playback starts once enough of it is buffered.
     */
    public void startStreaming(final String url, final String cacheName, long mediaLengthInKb) throws IOException {
        this.cacheName = cacheName;

        SLog.d(PERFORMANCE_TAG, "Start Downloading @ " + System.currentTimeMillis());

        // A cached file is played at once with no download, so totalBytes keeps its value.
        File cacheFile = getCacheFile();

        if (cacheFile.exists() && CACHE_LOOKUP_ENABLED) {
            SLog.v(TAG, "Cache file exists, playing!!!");
            startPlayingFile(cacheFile);
        } else {
            // The network read blocks, so it runs off the calling thread; failures are only logged
            // and never reach the listener.
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        downloadAudio(url);
                    } catch (Exception e) {
                        SLog.e(TAG, "Unable to initialize the MediaPlayer for fileUrl=" + url, e);
                    }
                }
            };

            new Thread(r).start();
        }
    }

    /**
     * Runs on the download thread, reading in 16 KB chunks until end of stream or until
     * interrupted, which is checked after each chunk; both streams are closed in finally even when
     * a read throws.
     */
    public void downloadAudio(String mediaUrl) throws IOException, SessionException {
        // Create the file to save the data in, inside the cache directory
        downloadingMediaFile = new File(context.getCacheDir(), DOWNLOADING_MEDIA_FILE_NAME);

        if (downloadingMediaFile.exists()) {
            downloadingMediaFile.delete();
        }

        NetResponse response = NetUtil.get(context, mediaUrl);
        totalBytes = response.getContentLength();
        InputStream stream = response.getDataAsStream();

        try {
            FileOutputStream out = new FileOutputStream(downloadingMediaFile);
            try {
                byte[] buf = new byte[16384];
                totalBytesRead = 0;
                do {
                    int numRead = stream.read(buf);
                    // read returns -1 at end of stream, which ends the loop.
                    if (numRead <= 0) {
                        break;
                    }
                    out.write(buf, 0, numRead);
                    totalBytesRead += numRead;
                    // One check is posted per chunk; each reads totalBytesRead when it runs, not
                    // when it is posted.
                    testBuffer();
                } while (!isDownloadInterrupted);
            } finally {
                out.close();
            }
        } finally {
            stream.close();
        }

        // After an interrupt nothing is copied to the cache and no player is started.
        if (!isDownloadInterrupted) {
            finishDownload();
        }
    }

    /**
     * Test's if we should start playing the file based on how much of it has
     * been downloaded
     *
     */
    private void testBuffer() {
        SLog.v(TAG, "testBuffer " + totalBytesRead + " bytes");
        Runnable updater = new Runnable() {
            public void run() {
                // An update that arrives after stop() leaves the released player alone.
                if (isDownloadInterrupted) {
                    return;
                }

                // With full 16384-byte reads, playback starts after the fifth chunk (81920 bytes);
                // shorter reads need more chunks.
                if (mediaPlayer == null) {
                    // FIRST time through!
                    if (totalBytesRead >= INITIAL_BYTE_BUFFER) {
                        startPlayingFile(downloadingMediaFile);
                    }
                } else if (!mediaPlayer.isPlaying()) {
                    // Player has stopped: reload it with the newly downloaded data
                    // and continue from the previous location.
                    SLog.v(TAG, "media player is not playing, transferring");
                    // Also taken when the user paused, or when the completion listener paused a
                    // player that ran out of downloaded data.
                    transferBufferToMediaPlayer();
                    updateProgress();
                } else {
                    // Still playing the old file. If we need to be, move to
                    // a new one!
                    int totalMs = mediaPlayer.getDuration();
                    int playMs = mediaPlayer.getCurrentPosition();
                    // Example: duration 30000 ms and position 29200 ms give 800, which is 1000 or
                    // less, so the player is swapped.
                    int diffMs = totalMs - playMs;

                    if (diffMs <= 1000) {
                        // 1 sec. left?
                        SLog.v(TAG, "is close to end, transferring");
                        transferBufferToMediaPlayer();
                        updateProgress();
                    }
                }
            }
        };
        handler.post(updater);
    }

    /**
     * Copies to a new snapshot so the player reads a file that is not being appended to; on an
     * IOException only a log entry is made and mediaPlayer keeps its old value.
     */
    private void startPlayingFile(File downloadedMediaFile) {
        try {
            File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");

            copyFile(downloadedMediaFile, bufferedFile);
            SLog.v(this.getClass().getName(), "Buffered File path: " + bufferedFile.getAbsolutePath());
            SLog.v(this.getClass().getName(), "Buffered File length: " + bufferedFile.length() + "");

            mediaPlayer = createMediaPlayer(bufferedFile);

            mediaPlayer.start();
            startProgressUpdater();

            SLog.d(PERFORMANCE_TAG, "Start Playing @ " + System.currentTimeMillis());
        } catch (IOException e) {
            SLog.e(this.getClass().getName(), "Error initializing the MediaPlayer.", e);
        }
    }

    private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
        SLog.v(TAG, "createMediaPlayer called");
        MediaPlayer mPlayer = new MediaPlayer();

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what,
                                   int extra) {
                SLog.e(this.getClass().getName(), "Error in MediaPlayer: (" + what + ") with extra (" + extra + ")");
                // Returning true signifies that we handled the error.
                // Things might not go so smoothly, but we haven't crashed.
                return true;
            }
        });

        // Completion with every byte read ends playback; completion before that pauses and shows
        // the play button, and later checks then reload the player with the newer data.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                SLog.v(TAG, "onCompletion");

                if(totalBytesRead == totalBytes){
                    handler.removeCallbacks(progressRunnable);
                    listener.complete();
                    SLog.d(PERFORMANCE_TAG, "Done Playing @ " + System.currentTimeMillis());
                    updateProgress();
                } else {
                    mediaPlayer.pause();
                    listener.getPlayButton().setImageResource(R.drawable.button_play);
                    UIUtil.displayToast(context, "Weak network connection, playback paused while message is downloaded");
                }

            }
        });

        FileInputStream fis = new FileInputStream(mediaFile);
        mPlayer.setDataSource(fis.getFD());
        fis.close();
        // Plays on the voice-call stream; set before prepare, which MediaPlayer requires.
        mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

        // prepare is synchronous and blocks the handler's thread until the file is ready.
        mPlayer.prepare();
        return mPlayer;
    }

    private void transferBufferToMediaPlayer() {
        try {
            MediaPlayer oldPlayer = mediaPlayer;
            // First determine if we need to restart the player after
            // transferring data...e.g. perhaps the user pressed pause
            boolean wasPlaying = mediaPlayer.isPlaying();
            int curPosition = mediaPlayer.getCurrentPosition();

            // Copy the downloaded data into a new buffer file and
            // open that one in a new media player.
            File oldBufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter - 1) + ".dat");

            File bufferedFile = new File(context.getCacheDir(), "playingMedia" + (counter++) + ".dat");
            bufferedFile.deleteOnExit();

            copyFile(downloadingMediaFile, bufferedFile);

            if (wasPlaying) {
                // Paused before the new player starts so the two never play at once.
                mediaPlayer.pause();
            }

            // Create the new media file.
            mediaPlayer = createMediaPlayer(bufferedFile);

            // Seek ahead to the users current position.
            mediaPlayer.seekTo(curPosition);

            // Check if we are about to finish
            boolean isNearEnd = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000;

            // If we were playing, let's keep on playing!
            if (wasPlaying || isNearEnd) {
                // Starts even if it was not playing when the fresh copy leaves one second or less,
                // so a player that ran out of data resumes.
                mediaPlayer.start();
            }

            // Released and removed only after the new player has its own copy open.
            oldPlayer.release();
            oldBufferedFile.delete();

        } catch (Exception e) {
            SLog.e(TAG, "Error updating to newly loaded content.", e);
        }
    }

    /**
     * Moves the finished download into the cache and hands it to the player.
     */
    private void finishDownload() {
        SLog.v(TAG, "Downloaded " + totalBytesRead + " bytes");
        SLog.d(PERFORMANCE_TAG, "Finished downloading @ " + System.currentTimeMillis());

        Runnable updater = new Runnable() {
            public void run() {
                File cacheFile = getCacheFile();
                try {
                    copyFile(downloadingMediaFile, cacheFile);
                } catch (IOException e) {
                    SLog.e(TAG, "Error saving cache file", e);
                }
                // Runs after the copy and whether or not the copy failed.
                VoicemailCache.clean(context);

                // With a player already running the swap reads the complete download; a file under
                // 80000 bytes never started one, so it plays from the cache copy instead.
                if (mediaPlayer != null) {
                    transferBufferToMediaPlayer();
                } else {
                    startPlayingFile(cacheFile);
                }
            }
        };
        handler.post(updater);
    }

    /**
     * Reschedules itself every 500 ms while the player is playing; the first tick that finds it
     * stopped ends the loop.
     */
    public void startProgressUpdater() {
        updateProgress();

        if (mediaPlayer.isPlaying()) {
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    startProgressUpdater();
                }
            };
            handler.postDelayed(progressRunnable, 500);
        }
    }

    /**
     * Sets both time labels and the bar; progress is the played share and secondary progress the
     * downloaded share, both in percent.
     */
    public void updateProgress() {
        int progress;
        int secondaryProgress;
        long currentLength = mediaPlayer.getCurrentPosition();
        long totalLength;

        //If totalBytes is unknown then we are doing cache lookup, and can assume we have 100% of the file
        if (totalBytes == 0) {
            totalLength = mediaPlayer.getDuration();
            progress = Math.round((float) currentLength / totalLength * 100);
            secondaryProgress = 100;
        } else {
            //Estimate the total length in ms from the byte count
            totalLength = totalBytes / 8;
            progress = Math.round((float) currentLength / totalLength * 100);
            secondaryProgress = Math.round(((float) totalBytesRead / totalBytes) * 100);
        }

        currentTime.setText(StringFormatUtil.formatDuration(currentLength));
        totalTime.setText(StringFormatUtil.formatDuration(totalLength));
        progressBar.setProgress(progress);
        progressBar.setSecondaryProgress(secondaryProgress);
        // Called on every update past five seconds, not just once.
        if(currentLength > 5000){ //save listen state
            listener.listenedTo();
        }

    }

    public void stop() {
        // The download is flagged first, then the queued updates and progress loops are removed,
        // then the player is released.
        interrupt();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if(mediaPlayer != null){
            mediaPlayer.release();
        }
    }

    /**
     * Only sets the flag; the download loop sees it after its current read returns, and queued
     * checks return without touching the player.
     */
    public void interrupt() {
        this.isDownloadInterrupted = true;
    }

    private File getCacheFile(){
        // Depends on cacheName from startStreaming.
        return new File(context.getCacheDir(), cacheName);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Overwrites newLocation; a missing source or a failed read is thrown as an IOException naming
     * both paths, and both streams are closed in finally.
     */
    private void copyFile(File oldLocation, File newLocation)
            throws IOException {

        if (!oldLocation.exists()) {
            throw new IOException("Old location does not exist when transferring "
                    + oldLocation.getPath() + " to " + newLocation.getPath());
        }

        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(oldLocation));
        BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
        try {
            byte[] buff = new byte[8192];
            int numChars;
            while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                writer.write(buff, 0, numChars);
            }
        } catch (IOException ex) {
            throw new IOException("IOException when transferring "
                    + oldLocation.getPath() + " to " + newLocation.getPath());
        } finally {
            if (reader != null) {
                try {
                    writer.close();
                    reader.close();
                } catch (IOException ex) {
                    SLog.e(this.getClass().getName(), "Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
                }
            }
        }
    }
}
