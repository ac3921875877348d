/*
 * Callback contract for media playback: it reports listening and completion and supplies the play
 * button, progress bar and time labels to update.
 */
package ca.valdelix.android.phoneportal.util;

import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

public interface MediaPlayerEventListener {

	public void listenedTo();

	public void complete();

	public ImageButton getPlayButton();
	public ProgressBar getProgressBar();
	public TextView getCurrentTime();
	public TextView getTotalTime();

}
