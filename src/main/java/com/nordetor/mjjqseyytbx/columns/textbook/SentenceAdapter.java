/*
 * Builds each sentence row from a TextItem's sentence, translation, showMode, playing and
 * showDetail fields. The textbook listeners change those fields and selectedIndex, then call
 * notifyDataSetChanged so getView draws the rows again.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;

import java.util.ArrayList;

import app.base.data.model.TextItem;

/**
 * The sentences of the shown section: the English text and its translation (as the text mode
 * says), the playing one coloured, the chosen one marked, and a detail button when details show.
 */
public class SentenceAdapter extends BaseAdapter {
    public final TextbookMain owner;
    public final MainActivity activity;
    public final ArrayList items;
    /**
     * Position of the marked row; -1 marks none. getView compares it with each position.
     */
    public int selectedIndex = -1;

    public SentenceAdapter(TextbookMain owner, MainActivity activity, ArrayList items) {
        this.owner = owner;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row views are recycled, so every text, visibility, colour, tag and background below is
        // set on each call to clear what the previous item left.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_textsentence, null);
        }
        TextItem item = (TextItem) items.get(position);
        TextView english = convertView.findViewById(R.id.tvEn);
        TextView chinese = convertView.findViewById(R.id.tvCn);
        Button detail = convertView.findViewById(R.id.btDetail);
        english.setText(item.sentence);
        chinese.setText(item.translation);
        // Mode 1 shows English only, 2 Chinese only, anything else both.
        english.setVisibility(item.showMode == 2 ? View.GONE : View.VISIBLE);
        chinese.setVisibility(item.showMode == 1 ? View.GONE : View.VISIBLE);
        english.setTextColor(activity.getResources().getColor(item.playing ? R.color.colorPrimary : R.color.colorBlack));
        detail.setVisibility(item.showDetail ? View.VISIBLE : View.GONE);
        // The tag carries the position so the shared SentenceListener knows which row was clicked.
        // It looks the item up in owner.sectionItems, so that list must hold the same items in the
        // same order as items.
        detail.setTag(position);
        detail.setOnClickListener(owner.sentenceListener);
        // 0 removes a background left by a row that was selected before.
        convertView.setBackgroundResource(position == selectedIndex ? R.color.tb_row_selected : 0);
        return convertView;
    }
}
