/*
 * Handles a row's detail button: takes the TextItem at the row's position, plays the click sound
 * and sends the request with that item's itemId.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

import app.base.data.model.TextItem;
import core.app.shared.common.ApiRequest;

/** A row's detail button: asks the server for the sentence's detail (funcid 119). */
public class SentenceListener implements View.OnClickListener {
    public final TextbookMain owner;

    public SentenceListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The tag is the Integer position that SentenceAdapter.getView stored.
        TextItem item = (TextItem) owner.sectionItems.get((Integer) view.getTag());
        owner.activity.playClickSound();
        new ApiRequest(owner.activity).send(String.valueOf(119), String.valueOf(item.itemId));
    }
}
