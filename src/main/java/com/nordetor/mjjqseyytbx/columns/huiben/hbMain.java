package com.nordetor.mjjqseyytbx.columns.huiben;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;

import app.base.data.model.AppState;
import core.app.shared.common.BaseExerciseFragment;

/**
 * A picture book chosen on hbHome (its id in AppState.pictureBookId, its name in AppState.pictureBookName): shows
 * the name and opens the book's word list.
 */
public class hbMain extends BaseExerciseFragment {
    /** A picture book as a BookGroup names its source. */
    public static class BookItem {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBMain";
        return inflater.inflate(R.layout.fragment_hbmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(AppState.pictureBookName, "绘本故事");
        ((TextView) view.findViewById(R.id.tvTitle)).setText(AppState.pictureBookName);
        view.findViewById(R.id.btWords).setOnClickListener(v -> {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_huibenwordlist, null, null);
        });
    }
}
