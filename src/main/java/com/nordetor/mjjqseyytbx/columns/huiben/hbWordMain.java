/*
 * Shows one picture-book word taken from shared state rather than from navigation arguments.
 * AppState.catalogs must already hold the list and AppState.wordIndex a valid position in it when
 * the view is created, or the lookup throws. The page fills three text views from that entry and
 * opens the reading page on a tap.
 */
package com.nordetor.mjjqseyytbx.columns.huiben;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;

import app.base.data.model.AppState;
import app.base.data.model.Catalog;
import core.app.shared.common.BaseExerciseFragment;

/**
 * One word of a picture book (AppState.catalogs at AppState.wordIndex, chosen on hbWordList):
 * shows the word, its phonetic and meaning, and opens its reading page.
 */
public class hbWordMain extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBWordMain";
        return inflater.inflate(R.layout.fragment_hbwordmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(AppState.pictureBookName, "绘本单词");
        // The entry's fields do not match their names: code fills the English word view, name the
        // phonetic view and icon the meaning view.
        Catalog word = AppState.catalogs.get(AppState.wordIndex);
        ((TextView) view.findViewById(R.id.tvWorden)).setText(word.code);
        ((TextView) view.findViewById(R.id.tvPhonetic)).setText(word.name);
        ((TextView) view.findViewById(R.id.tvWordcn)).setText(word.icon);
        view.findViewById(R.id.btRead).setOnClickListener(v -> {
            activity.playClickSound();
            // No bundle is passed, so the reading page also gets its data only from shared state.
            activity.navController.navigate(R.id.id_huibenwordread, null, null);
        });
    }
}
