/*
 * Dispatches list row taps by a kind number fixed at construction. Only kind 14 is handled: it
 * casts target to TextbookMain and plays the sentence at the tapped position. Any other kind does
 * nothing.
 */
package listener;

import android.view.View;
import android.widget.AdapterView;

import com.nordetor.mjjqseyytbx.columns.textbook.PlayClickListener;
import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;

/** Row taps of the screens' lists, picked by kind: 14 plays TextbookMain's tapped sentence. */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int kind;
    /**
     * Must have the type that its kind's case casts to; otherwise the tap throws
     * ClassCastException.
     */
    public final Object target;

    public ItemClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 14:
                PlayClickListener.play((TextbookMain) target, position);
                break;
        }
    }
}
