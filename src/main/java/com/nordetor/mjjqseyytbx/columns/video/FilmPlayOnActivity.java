/*
 * onCreate wires the views and plays the intent's path, and it passes preparation and completion
 * to PlayerPreparedListener and CompletionListener, which get this activity. Handler message 1
 * refreshes the seek bar and time label. hideControlsTask fades the title and controls 5 s after
 * the last showControls. finish returns the position reached. onDestroy cancels the timer, the
 * queued handler work and playback.
 */
package com.nordetor.mjjqseyytbx.columns.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.pattern.SeekBarDispatcher;
import com.nordetor.mjjqseyytbx.utilitis.CustomVideoView;

import java.util.Locale;
import java.util.Timer;

import app.audio.util.convert.AudioConverter;
import core.feature.main.view.video.CompletionListener;
import core.feature.main.view.video.HideHintAnimationListener;
import core.feature.main.view.video.HideTitleAnimationListener;
import core.feature.main.view.video.PlayerPreparedListener;

/**
 * The full-screen player: plays the extra "url" from the extra "time" (ms) with the title
 * "title"; the controls hide 5 s after a touch. The seek bar is in percent of the length (max 100).
 * Closing it returns the position reached as the int extra "result".
 */
public class FilmPlayOnActivity extends AppCompatActivity {
    /** An animation listener that only needs its end. */
    public static abstract class AnimationEndAdapter implements Animation.AnimationListener {
        /**
         * Subclasses supply only onAnimationEnd; the start and repeat callbacks do nothing.
         */
        public AnimationEndAdapter(Object owner) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    public CustomVideoView videoView;
    public ImageView playButton;
    public TextView currentTimeText;
    public TextView durationText;
    public SeekBar seekBar;
    public View controlsView;
    public View titleView;
    /**
     * Start position in ms from the "time" extra, 0 when the extra is missing.
     */
    public int seekPosition;
    /** The progress timer of the last prepare, cancelled when the screen is destroyed. */
    public Timer timer;
    /**
     * Runs on the main thread, so showPosition may touch views. A message with what 1 is dropped
     * once the activity is finishing.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && !isFinishing()) showPosition();
        }
    };
    public final Runnable hideControlsTask = () -> {
        hide(titleView, new HideTitleAnimationListener(this));
        hide(controlsView, new HideHintAnimationListener(this));
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioConverter.setFullScreen(this, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_filmplay);
        videoView = findViewById(R.id.vvFilm);
        playButton = findViewById(R.id.ivPlay);
        currentTimeText = findViewById(R.id.tvCurrentTime);
        durationText = findViewById(R.id.tvDuration);
        seekBar = findViewById(R.id.sbFilm);
        controlsView = findViewById(R.id.llControls);
        titleView = findViewById(R.id.llFilmTitle);
        ((TextView) findViewById(R.id.tvFilmTitle)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.tvClose).setOnClickListener(v -> finish());
        seekPosition = getIntent().getIntExtra("time", 0);

        // Toggles play and pause and shows the matching icon. Each tap also restarts the 5 s hide
        // delay.
        playButton.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.video_btn_down);
            } else {
                videoView.start();
                playButton.setImageResource(R.drawable.ic_pause);
            }
            showControls();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBarDispatcher(3, this));
        videoView.setOnClickListener(v -> showControls());
        videoView.setMyPreparedListener(new PlayerPreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setVideoPath(getIntent().getStringExtra("url"));
        playButton.setImageResource(R.drawable.ic_pause);
    }

    /** ms as m:ss. */
    public String formatTime(int ms) {
        // Negative times count as 0. Example: 125000 ms is 125 s, shown as 02:05. Minutes do not
        // wrap into hours, so 3600000 ms shows 60:00.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.CHINESE, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private void showPosition() {
        int position = videoView.getCurrentPosition();
        // Progress is the percent of the length: 30000 ms of 120000 ms gives 25. A prepared video
        // with a nonzero duration is needed, because the position is divided by it.
        seekBar.setProgress(position * 100 / videoView.getDuration());
        currentTimeText.setText(formatTime(position));
    }

    private void showControls() {
        titleView.setVisibility(View.VISIBLE);
        controlsView.setVisibility(View.VISIBLE);
        // Removing the pending task first keeps only one hide queued, so the 5 s count starts over
        // on each touch.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000);
    }

    private static void hide(View view, Animation.AnimationListener listener) {
        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(500);
        fade.setAnimationListener(listener);
        view.startAnimation(fade);
    }

    @Override
    public void finish() {
        // setResult must come before super.finish for the position to reach the caller as
        // "result".
        setResult(RESULT_OK, new Intent().putExtra("result", videoView.getCurrentPosition()));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // timer is null until something sets it. Cancelling it and clearing the handler stop any
        // progress tick or hide task after destroy.
        if (timer != null) timer.cancel();
        handler.removeCallbacksAndMessages(null);
        videoView.stopPlayback();
        super.onDestroy();
    }
}
