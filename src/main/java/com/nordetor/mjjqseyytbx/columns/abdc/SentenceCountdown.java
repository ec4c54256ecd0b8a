package com.nordetor.mjjqseyytbx.columns.abdc;

import android.os.CountDownTimer;

import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;

import app.client.common.tasks.AsyncTasks;

/**
 * The reading time of a sentence TextbookMain records: the popup counts the seconds down, and at
 * the end the recording stops (its listener converts and scores it) and the popup goes.
 */
public class SentenceCountdown extends CountDownTimer {
    public final TextbookMain owner;
    public final String text;

    public SentenceCountdown(TextbookMain owner, long millis, String text) {
        super(millis, 200);
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (owner.popupDialog != null) {
            owner.popupDialog.setText(text + "\n\n请朗读，还剩 " + (millisUntilFinished + 999) / 1000 + " 秒（点击结束）");
        }
    }

    @Override
    public void onFinish() {
        owner.countdownTimer = null;
        try {
            AsyncTasks.Holder.INSTANCE.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (owner.popupDialog != null) {
            owner.popupDialog.dismiss();
            owner.popupDialog = null;
        }
        if (!owner.destroyed) owner.recordIcon.setImageLevel(1);
    }
}
