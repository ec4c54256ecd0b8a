package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

/** Plays the sentence before the current one in the section. */
public class PrevClickListener implements View.OnClickListener {
    public final TextbookMain owner;

    public PrevClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.currentIndex > 0) {
            PlayClickListener.play(owner, owner.currentIndex - 1);
        }
    }
}
