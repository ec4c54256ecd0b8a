/*
 * When playback reaches its end, puts the controls back to their start state (play icon, time
 * "00:00", seek bar at 0) and then closes the playing activity.
 */
package core.feature.main.view.video;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;

public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final FilmPlayOnActivity activity;

    public CompletionListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        activity.currentTimeText.setText("00:00");
        activity.seekBar.setProgress(0);
        activity.finish();
    }
}
