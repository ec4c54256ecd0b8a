package com.nordetor.mjjqseyytbx.columns.textbook;

import android.media.MediaPlayer;

/** The end of the child's recording played back: its icon and the play button come back. */
public class PlaybackListener implements MediaPlayer.OnCompletionListener {
    public final TextbookMain owner;

    public PlaybackListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A sentence's slice is ended by its timer; only a recording ends here.
        if (owner.currentRecordIcon != null) {
            owner.stopPlayback();
        }
    }
}
