/*
 * On click, this starts FilmPlayOnActivity for a result, passing the title and the rhyme page's
 * current video path, plus the playback position when it is past zero. A flag on the page prevents
 * launching twice, and a missing path prevents launching at all.
 */
package app.client.common.listeners.rhyme;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;

/**
 * 点击后打开 FilmPlayOnActivity 播放当前视频，并带上当前播放位置.
 */
public class LaunchFilmPlayListener implements View.OnClickListener {

    public final rhymeMain activity;
    public final String title;

    public LaunchFilmPlayListener(rhymeMain activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onClick(View v) {
        // isPendingResult is set just before each launch, so repeated taps before it is cleared
        // start only one activity.
        if (activity.isPendingResult) {
            return;
        }
        // An empty or null path means there is nothing to play, so no activity is opened.
        if (TextUtils.isEmpty(activity.videoView.videoPath)) {
            return;
        }
        activity.isPendingResult = true;
        Intent intent = new Intent(
                activity.activity,
                FilmPlayOnActivity.class
        );
        intent.putExtra("title", title);
        intent.putExtra("url", activity.videoView.videoPath);
        // At position 0 the "time" extra is left out, so the player receives no start time.
        if (activity.videoView.getCurrentPosition() > 0) {
            intent.putExtra("time", activity.videoView.getCurrentPosition());
        }
        // The result comes back under request code 11.
        activity.startActivityForResult(intent, 11);
    }
}
