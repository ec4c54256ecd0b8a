package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

/** Plays the sentence after the current one in the section. */
public class NextClickListener implements View.OnClickListener {
    public final TextbookMain owner;

    public NextClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.currentIndex + 1 < owner.sectionItems.size()) {
            PlayClickListener.play(owner, owner.currentIndex + 1);
        }
    }
}
