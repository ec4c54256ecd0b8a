/*
 * Sends a request for the clicked index within the fragment's current unit and marks the app for
 * refresh.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.view.View;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.RequestHelper;

public final class ExerIndexClickListener implements View.OnClickListener {
    public final exerType9 fragment;
    public final int index;

    public ExerIndexClickListener(exerType9 fg, int id) {
        fragment = fg;
        index = id;
    }

    @Override
    public void onClick(View v) {
        // Index 0 or below does nothing; e.g. index 3 in unit 17 sends "132", "3", "17", and the
        // returned task is kept on the fragment.
        if (index > 0) {
            MainApp.appState.needRefresh = true;
            fragment.requestTask = new RequestHelper(fragment.activity).request(String.valueOf(132),
                    String.valueOf(index), String.valueOf(fragment.currentUnit._id));
        }
    }
}
