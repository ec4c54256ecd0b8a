/*
 * Shows the word at the unit's StudyingIndex and wires its read and exercise buttons. It reads the
 * Book slots WordList fills: publisher is the word, edition the phonetic, and language the
 * meaning, whose "|" separators become HTML line breaks. The exercise button opens the first page
 * whose sortOrder is 2, after storing that page in lastOpenPage. It is hidden when no such page
 * exists.
 */
package com.nordetor.mjjqseyytbx.columns.word;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.data.model.Book;
import core.app.shared.common.BaseExerciseFragment;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.util.Locale;

/**
 * The hub of the word at the unit's StudyingIndex: opens its reading page or its picture exercise
 * (the word's first page shown by WordExercise2).
 */
public class WordMain extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordMain";
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
        // An index out of range, such as -1 or one past the end, is reset to 0. m_wordlist must
        // already be filled, because its size is read here.
        if (unitInfo.StudyingIndex < 0 || unitInfo.StudyingIndex >= unitInfo.m_wordlist.size())
            unitInfo.StudyingIndex = 0;
        Book word = unitInfo.m_wordlist.get(unitInfo.StudyingIndex);
        activity.setBarTitles(unitInfo.unitname, word.publisher);
        ((TextView) view.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE, "第%d/%d个",
                unitInfo.StudyingIndex + 1, unitInfo.m_wordlist.size()));
        ((TextView) view.findViewById(R.id.tvWorden)).setText(word.publisher);
        ((TextView) view.findViewById(R.id.tvPhonetic)).setText(word.edition);
        ((TextView) view.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(word.language.replace("|", "<br>")));
        view.findViewById(R.id.btRead).setOnClickListener(v -> {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_wordread, null, null);
        });
        // Finds the first page with sortOrder 2. Example: sortOrders 1,2,2 give page 1, and
        // sortOrders 1,3 leave page at 2, the size.
        int page = 0;
        while (page < word.pages.size() && word.pages.get(page).sortOrder != 2) page++;
        View exercise = view.findViewById(R.id.btExercise);
        // A page equal to the size means no page had sortOrder 2, so the button is hidden and gets
        // no listener.
        if (page == word.pages.size()) {
            exercise.setVisibility(View.GONE);
            return;
        }
        // The loop changes page, so the lambda needs a final copy.
        final int first = page;
        exercise.setOnClickListener(v -> {
            activity.playClickSound();
            // The chosen page is stored on the shared Book before navigating, where the exercise
            // screen can find it.
            word.lastOpenPage = first;
            activity.navController.navigate(R.id.id_wordexercise2, null, null);
        });
    }
}
