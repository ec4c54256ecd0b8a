/*
 * Once the video is prepared, this passes the video's size to the video view, starts playback and
 * seeks to any saved position. It then re-arms hideRunnable to run after 5000 ms and shows the
 * total duration. It also replaces the progress timer, which sends message 1 to the page's handler
 * once a second.
 */
package app.client.common.listeners.wordvideo;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.columns.wordvideo.FilmPlayPortrait;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Starts playback once the video is prepared and schedules a progress update every second.
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final FilmPlayPortrait portrait;

    public VideoPreparedListener(FilmPlayPortrait host) {
        this.portrait = host;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        portrait.videoView.setVideoWidth(mp.getVideoWidth());
        portrait.videoView.setVideoHeight(mp.getVideoHeight());
        portrait.videoView.start();
        // A saved position of 0 means no seek, so playback begins at the start.
        if (portrait.seekPosition != 0) {
            portrait.videoView.seekTo(portrait.seekPosition);
        }
        // Removing first keeps a single pending hideRunnable, so the 5-second delay restarts
        // instead of stacking.
        portrait.handler.removeCallbacks(portrait.hideRunnable);
        portrait.handler.postDelayed(portrait.hideRunnable, 5000L);
        portrait.durationText.setText(portrait.formatTime(portrait.videoView.getDuration()));
        // A timer of an earlier prepare is cancelled first.
        if (portrait.timer != null) portrait.timer.cancel();
        portrait.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                portrait.handler.sendEmptyMessage(1);
            }
        };
        // A delay of 0 and a period of 1000 ms give one message at once, then one each second. The
        // timer thread only posts a message, and the handler does the work.
        portrait.timer.schedule(task, 0L, 1000L);
    }
}
