/*
 * Lists the current unit's words, by their publisher field, in a plain list dialog. A tap plays
 * the click sound, closes the dialog, stores the row's position as the unit's StudyingIndex and
 * navigates to the word hub.
 */
package lib.study.common.ui.word;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.base.data.model.Book;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.util.ArrayList;

/** The current unit's words; a tap makes that word the one studied and opens the word hub. */
public class WordMenuDialog extends AlertDialog {
    public WordMenuDialog(MainActivity activity) {
        super(activity);
        // Needs a current book; if MainApp.currentBook is null, this line throws.
        BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
        setTitle(unit.fullName);
        ArrayList<String> words = new ArrayList<>();
        for (Book word : unit.m_wordlist) words.add(word.publisher);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, words));
        list.setOnItemClickListener((parent, row, position, id) -> {
            activity.playClickSound();
            dismiss();
            // The row position is a valid index into m_wordlist because words was filled in that
            // list's order.
            unit.StudyingIndex = position;
            activity.navController.navigate(R.id.id_wordmain, null, null);
        });
        setView(list);
    }
}
