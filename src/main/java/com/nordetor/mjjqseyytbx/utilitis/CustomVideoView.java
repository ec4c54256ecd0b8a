package com.nordetor.mjjqseyytbx.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * A VideoView that keeps what the pages read of its playback: the MediaPlayer once the video is
 * prepared, its duration, the size the page gives it, the path last set, and whether playback has
 * completed, is stopped (stopPlayback) or is seeking. seekTo resumes playback. The loading bar shows from
 * setVideoPath until the video is prepared.
 */
public class CustomVideoView extends VideoView {
    public MediaPlayer mediaPlayer;
    public int duration;
    public int videoWidth;
    public int videoHeight;
    public boolean completed;
    public boolean isStopped;
    public boolean isSeeking;
    public String videoPath;
    private ProgressBar loadingBar;
    private MediaPlayer.OnPreparedListener preparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPlayer();
    }

    /** Forgets the last video and listens for the next one to be prepared. */
    public void initPlayer() {
        mediaPlayer = null;
        duration = 0;
        completed = false;
        isStopped = false;
        isSeeking = false;
        super.setOnPreparedListener(player -> {
            mediaPlayer = player;
            duration = player.getDuration();
            isSeeking = false;
            player.setOnSeekCompleteListener(p -> isSeeking = false);
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
            if (preparedListener != null) preparedListener.onPrepared(player);
        });
    }

    /** The bar shown while a video loads, and its visibility until then. */
    public void setLoadingBar(ProgressBar bar, int visibility) {
        loadingBar = bar;
        bar.setVisibility(visibility);
    }

    public void setMyPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    @Override
    public void setVideoPath(String path) {
        videoPath = path;
        mediaPlayer = null;
        completed = false;
        if (loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
        super.setVideoPath(path);
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
    }

    @Override
    public void start() {
        isStopped = false;
        completed = false;
        super.start();
    }

    @Override
    public void stopPlayback() {
        isStopped = true;
        super.stopPlayback();
    }

    /** Moves to msec and plays on from there. */
    @Override
    public void seekTo(int msec) {
        isSeeking = true;
        super.seekTo(msec);
        start();
    }
}
