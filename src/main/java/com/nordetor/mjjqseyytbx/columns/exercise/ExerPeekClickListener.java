/*
 * Reveals the answer held in the clicked view's String tag, but only while the peek text still
 * shows its fixed placeholder.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.os.CountDownTimer;
import android.view.View;

public final class ExerPeekClickListener implements View.OnClickListener {
    public final exerType11 peekFragment;

    public ExerPeekClickListener(exerType11 fragment) {
        peekFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Once the answer is showing, further clicks do nothing, because the text no longer
        // matches.
        if (peekFragment.peekText.getText().equals("\u70b9\u51fb\u5077\u770b")) {
            String answer = (String) v.getTag();
            peekFragment.peekText.setText(answer);
            CountDownTimer timer = peekFragment.countDownTimer;
            if (null != timer) {
                // Cancelling first and then starting makes the countdown run again from its full
                // length.
                timer.cancel();
                peekFragment.countDownTimer.start();
            }
        }
    }
}
