/*
 * Drops the sentence selection, then has TextbookMain.loadNextSection move the owner to the
 * section after the shown one.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

/** Shows the unit's next section. */
public class SectionNextListener implements View.OnClickListener {
    public final TextbookMain owner;

    public SectionNextListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // -1 matches no position in SentenceAdapter.getView, so no row keeps the selected
        // background after the move.
        owner.sentenceAdapter.selectedIndex = -1;
        TextbookMain.loadNextSection(owner);
    }
}
