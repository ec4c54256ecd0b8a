package com.nordetor.mjjqseyytbx.columns.exercise;

import android.view.MotionEvent;
import android.view.View;

import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;

/** Touch rules of the screens' views, picked by kind: 5 is TextbookMain's seek bar. */
public class ExerciseTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public ExerciseTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (kind) {
            case 5: {
                // The seek bar moves only within a sentence that has been played (true eats the touch).
                TextbookMain owner = (TextbookMain) target;
                return owner.currentIndex < 0 || owner.durationMs <= 0;
            }
            default:
                return false;
        }
    }
}
