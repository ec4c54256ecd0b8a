package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

import app.base.data.model.TextItem;

/** The play button: stops a sentence that is playing, else plays the chosen one (the first if none). */
public class PlayClickListener implements View.OnClickListener {
    public final TextbookMain owner;

    public PlayClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.playbackTimer != null) {
            owner.stopPlayback();
            return;
        }
        play(owner, owner.currentIndex < 0 ? 0 : owner.currentIndex);
    }

    /** Plays the section's sentence at index and shows it in the reading panel. */
    public static void play(TextbookMain owner, int index) {
        owner.stopPlayback();
        TextbookMain.playSentence(owner, index);
        if (owner.currentIndex == index) {
            TextbookMain.showSentence(owner, (TextItem) owner.sectionItems.get(index));
        }
        owner.sentenceAdapter.notifyDataSetChanged();
    }
}
