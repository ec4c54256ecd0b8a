/*
 * Routes seek bar callbacks to one of two screens chosen by kind; any other kind value does
 * nothing. For kind 2 the bar counts milliseconds: dragging updates a time label, touch start
 * stops playback, and release seeks and restarts playback. For kind 3 the bar is a percentage of
 * the video: only user drags seek, and the control-hiding task is paused while the thumb is held.
 */
package com.nordetor.mjjqseyytbx.columns.pattern;

import android.widget.SeekBar;

import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;
import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;

import java.util.Locale;

public final class SeekBarDispatcher implements SeekBar.OnSeekBarChangeListener {

    public final int kind;
    /**
     * The kind value picks the screen type of target: 2 TextbookMain, 3 FilmPlayOnActivity (the
     * other screens that used it are outside this code base). A target of the wrong type throws
     * ClassCastException on the first callback.
     */
    public final Object target; // kind에 따라 캐스팅되는 대상 화면

    public SeekBarDispatcher(int kind, Object target) {
        this.kind   = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 2: {
                // Example: progress 125678 gives 125 s, so min 2, sec 5, mss 678, shown as
                // "2:05.678".
                int totalSeconds = progress / 1000;
                int min          = totalSeconds / 60;
                int sec          = totalSeconds - (min * 60);
                int mss          = progress % 1000;
                String text      = String.format(
                        Locale.CHINESE, "%d:%02d.%03d", min, sec, mss);
                ((TextbookMain) target).progressText.setText(text);
            } break;
            case 3: {
                // Progress set by code rather than by a drag is ignored, so it never triggers a
                // seek.
                if (!fromUser) return;
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                // 0-100% 프로그레스를 실제 시간으로 변환
                int seekTo = (a.videoView.getDuration() * progress) / 100;
                a.videoView.seekTo(seekTo);
            } break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 2: {
                TextbookMain a = (TextbookMain) target;
                a.stopPlayback();
            } break;
            case 3: {
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                a.handler.removeCallbacks(a.hideControlsTask);
            } break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 2: {
                int seekMs = seekBar.getProgress();
                TextbookMain a = (TextbookMain) target;
                // Progress is an offset from startMs, e.g. startMs 10000 and progress 3000 seek to
                // 13000 and play the remaining durationMs - 3000.
                a.mediaPlayer.seekTo(a.startMs + seekMs);
                a.startPlayback(a.durationMs - seekMs);
            } break;
            case 3: {
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                // Reposts the task cancelled in onStartTrackingTouch, so it runs again 5000 ms
                // after release.
                a.handler.postDelayed(a.hideControlsTask, 5000);
            } break;
        }
    }
}
