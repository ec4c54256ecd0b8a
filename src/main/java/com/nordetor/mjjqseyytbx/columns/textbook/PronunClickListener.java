/*
 * Flips a Boolean reading flag kept as the button's tag. The tag must be set before the first tap,
 * or the cast fails. Each tap stops playback, shows or hides the reading panel and relabels the
 * button. Turning reading on shows the chosen sentence, or a prompt if none is chosen.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

import app.base.data.model.TextItem;

/** Turns reading (recording and scoring the chosen sentence) on and off. */
public class PronunClickListener implements View.OnClickListener {
    public final TextbookMain owner;

    public PronunClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        boolean reading = !(Boolean) owner.pronunButton.getTag();
        owner.pronunButton.setTag(reading);
        owner.stopPlayback();
        owner.pronunLayout.setVisibility(reading ? View.VISIBLE : View.GONE);
        owner.pronunButton.setText(reading ? "结束跟读" : "跟读");
        if (!reading) return;
        // This catches both no chosen sentence (index -1) and an index beyond the section.
        if (owner.currentIndex >= 0 && owner.currentIndex < owner.sectionItems.size()) {
            TextbookMain.showSentence(owner, (TextItem) owner.sectionItems.get(owner.currentIndex));
        } else {
            owner.pronunText.setText("请点击选择跟读的句子。");
        }
    }
}
