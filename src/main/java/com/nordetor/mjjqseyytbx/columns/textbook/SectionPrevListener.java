/*
 * Rebuilds the owner's sectionItems from the unit's full m_textlist, using each TextItem's index
 * as its position in that list. It then resets the title, buttons and play state, and refreshes
 * the adapter.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

import java.util.ArrayList;

import app.base.data.model.TextItem;
import app.common.util.file.FileUtils;

/** Shows the unit's previous section: the run of sentences just before the shown one. */
public class SectionPrevListener implements View.OnClickListener {
    public final TextbookMain owner;

    public SectionPrevListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.sectionItems.size() == 0) return;
        owner.stopPlayback();
        int end = ((TextItem) owner.sectionItems.get(0)).index;
        // An end of 0 means the shown run already begins the list, so no earlier item exists.
        if (end <= 0) return;
        ArrayList<TextItem> list = owner.unitInfo.m_textlist;
        int sectionNo = list.get(end - 1).sectionNo;
        // start walks back while the item before it has the same sectionNo. Example: sectionNo
        // values 1,1,2,2,3 with end 4 give sectionNo 2, and start moves from 3 to 2, so items 2
        // and 3 show.
        int start = end - 1;
        while (start > 0 && list.get(start - 1).sectionNo == sectionNo) start--;
        owner.sectionItems.clear();
        for (int i = start; i < end; i++) {
            TextItem item = list.get(i);
            item.showDetail = owner.showTextDetail;
            item.showMode = owner.showTextMode;
            owner.sectionItems.add(item);
        }
        String name = list.get(start).sectionName;
        // A blank section name falls back to a numbered title built by FileUtils.withIndex.
        owner.sectionTitle.setText(name.trim().length() > 0 ? name : FileUtils.withIndex("Section ", sectionNo));
        // The previous button hides once start reaches 0, as nothing lies before it.
        owner.prevButton.setVisibility(start > 0 ? View.VISIBLE : View.INVISIBLE);
        owner.nextButton.setVisibility(View.VISIBLE);
        // Playback state is reset so no sentence of the old section stays current, recorded or
        // marked.
        owner.currentIndex = -1;
        owner.currentItemId = -1;
        owner.currentRecordIcon = null;
        owner.sentenceAdapter.selectedIndex = -1;
        owner.sentenceAdapter.notifyDataSetChanged();
    }
}
