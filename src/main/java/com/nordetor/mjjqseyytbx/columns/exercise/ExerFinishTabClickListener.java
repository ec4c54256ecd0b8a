/*
 * Plays the click sound, stores the clicked view's tag as the shared studying index, and shows
 * that item.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.view.View;

public final class ExerFinishTabClickListener implements View.OnClickListener {
    public final exerFinish finishFragment;

    public ExerFinishTabClickListener(exerFinish fragment) {
        finishFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        finishFragment.activity.playClickSound();
        // The tag must be an Integer; a null tag fails when unboxed.
        finishFragment.state.StudyingIndex = (int) v.getTag();
        exerFinish.showItem(finishFragment, finishFragment.state.StudyingIndex);
    }
}
