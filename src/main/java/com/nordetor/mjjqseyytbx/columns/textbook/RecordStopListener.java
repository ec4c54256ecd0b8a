package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;

import java.io.File;

import app.audio.util.convert.AudioConverter;
import app.base.data.model.TextItem;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.common.util.file.FileUtils;

/**
 * A sentence's recording is done: it becomes <base>.wav, which is sent for a score when the
 * sentence is scored; the score stays with the sentence and shows while it is the chosen one.
 */
public class RecordStopListener implements AsyncTasks.EvalTaskListener, SpeechScorer.ScoreListener {
    public final TextbookMain owner;
    public final TextItem item;
    public final String base;

    public RecordStopListener(TextbookMain owner, TextItem item, String base) {
        this.owner = owner;
        this.item = item;
        this.base = base;
    }

    @Override
    public void onRecordStopped() {
        String wav = base + ".wav";
        AudioConverter.convert(base + "_out.pcm", wav, true);
        if (owner.destroyed || !FileUtils.isValidPath(wav)) return;
        // Posted before the scorer starts, so that "scoring" never shows over a quick score.
        owner.activity.runOnUiThread(() -> {
            if (owner.destroyed || owner.currentItemId != item.itemId) return;
            owner.playRecordIcon.setImageLevel(1);
            if (item.score > 0) {
                owner.scoreProgress.setVisibility(View.VISIBLE);
                owner.scoreText.setText("正在评分…");
            }
        });
        if (item.score > 0) {
            new SpeechScorer(item.sentence, new File(base).getName(), wav, item.itemId, "pcm", this);
        }
    }

    @Override
    public void onScore(int status, String score, int level, String comment) {
        if (status == 0) {
            item.stars = level;
            item.scoreValue = score;
            item.comment = comment;
        }
        if (owner.destroyed || owner.currentItemId != item.itemId) return;
        if (status == 0) {
            TextbookMain.showSentence(owner, item);
        } else {
            owner.scoreProgress.setVisibility(View.INVISIBLE);
            owner.scoreText.setText(comment);
        }
    }
}
