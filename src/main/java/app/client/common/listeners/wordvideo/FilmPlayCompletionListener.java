/*
 * When the video finishes, this resets the portrait player's play icon, sets the time label to
 * "00:00" and the progress bar to 0, then closes the activity.
 */
package app.client.common.listeners.wordvideo;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.wordvideo.FilmPlayPortrait;

public class FilmPlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayPortrait portrait;

    public FilmPlayCompletionListener(FilmPlayPortrait host) {
        portrait = host;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Skipped if the activity is already finishing, so finish is not called again.
        if (portrait.isFinishing()) return;
        portrait.playIcon.setImageResource(R.drawable.video_btn_down);
        portrait.timeText.setText("00:00");
        portrait.progressBar.setProgress(0);
        portrait.finish();
    }
}
