package com.nordetor.mjjqseyytbx.columns.abdc;

import android.os.CountDownTimer;

import com.nordetor.mjjqseyytbx.columns.textbook.PlayClickListener;
import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;

/**
 * Runs while TextbookMain plays a sentence's slice: it moves the seek bar and ends the slice. Then
 * the loop mode decides: 1 plays the sentence again, 2 goes on to the next one, 0 stops.
 */
public class PlaybackCountDown extends CountDownTimer {
    public final TextbookMain owner;

    public PlaybackCountDown(TextbookMain owner, long millis, int interval) {
        super(millis, interval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The timer runs in wall time at the set speed; the bar is in the audio's milliseconds.
        owner.audioSeekBar.setProgress(owner.durationMs - (int) (millisUntilFinished * owner.textSpeed / 10));
    }

    @Override
    public void onFinish() {
        if (owner.destroyed) return;
        owner.audioSeekBar.setProgress(owner.durationMs);
        int index = owner.currentIndex;
        owner.stopPlayback();
        if (owner.loopMode == 1) {
            PlayClickListener.play(owner, index);
        } else if (owner.loopMode == 2 && index + 1 < owner.sectionItems.size()) {
            PlayClickListener.play(owner, index + 1);
        }
    }
}
