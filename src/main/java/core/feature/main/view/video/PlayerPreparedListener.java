package core.feature.main.view.video;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final FilmPlayOnActivity activity;

    public PlayerPreparedListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.videoView.setVideoWidth(mp.getVideoWidth());
        activity.videoView.setVideoHeight(mp.getVideoHeight());
        activity.videoView.start();
        // A seekPosition of 0 means playback starts from the beginning. Any other value resumes
        // from there.
        if (activity.seekPosition != 0)
            activity.videoView.seekTo(activity.seekPosition);    //如果是续播，跳至指定位置
        // Removing before posting keeps at most one pending hide task, so repeated prepares don't
        // stack hides.
        activity.handler.removeCallbacks(activity.hideControlsTask);    //移除延迟任务
        activity.handler.postDelayed(activity.hideControlsTask, 5000);    //开始5秒延时
        //进度条计时器
        activity.durationText.setText(activity.formatTime(activity.videoView.getDuration()));
        // Sends message 1 every 1000 ms, starting immediately. The timer thread only posts to the
        // handler and never touches views itself. A timer of an earlier prepare is cancelled first.
        if (activity.timer != null) activity.timer.cancel();
        activity.timer = new Timer();
        activity.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }
}
