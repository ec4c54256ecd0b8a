package com.nordetor.mjjqseyytbx.columns.textbook;

import com.nordetor.mjjqseyytbx.columns.exercise.ExerciseTouchListener;

/** The seek bar's touch rule (ExerciseTouchListener kind 5) held by TextbookMain. */
public class SeekTouchListener extends ExerciseTouchListener {
    public SeekTouchListener(TextbookMain owner) {
        super(5, owner);
    }
}
