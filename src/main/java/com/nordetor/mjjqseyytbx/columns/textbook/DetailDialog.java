/*
 * Builds the detail text once, at construction, from rows of [phrase, explanation]. The dialog
 * gets no title and a close button that dismisses it. It is not shown here.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;

import org.json.JSONArray;

/**
 * A sentence's detail (funcid 119): each row [phrase, explanation] as a paragraph. TextbookMain
 * puts contentView into the dialog's window, sizes and shows it.
 */
public class DetailDialog {
    public final Dialog dialog;
    public final View contentView;

    public DetailDialog(MainActivity activity, JSONArray rows) {
        contentView = View.inflate(activity, R.layout.dialog_textdetail, null);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            // Rows that are not arrays are dropped with no separator. For example, [["a","b"], 5,
            // ["c","d"]] gives "a\nb\n\nc\nd".
            if (row == null) continue;
            // The blank line goes only between rows, never before the first.
            if (text.length() > 0) text.append("\n\n");
            text.append(row.optString(0, "")).append('\n').append(row.optString(1, ""));
        }
        ((TextView) contentView.findViewById(R.id.tvDetail)).setText(text.toString());
        dialog = new Dialog(activity);
        // Window features must be requested before a dialog gets its content, so this comes before
        // the caller puts contentView in.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView.findViewById(R.id.btClose).setOnClickListener(view -> dialog.dismiss());
    }
}
