package com.nordetor.mjjqseyytbx.columns.textbook;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.abdc.SentenceCountdown;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;
import com.nordetor.mjjqseyytbx.utilitis.TextPopup;

import app.base.data.model.TextItem;
import app.client.common.tasks.AsyncTasks;
import app.common.util.file.FileUtils;

/**
 * The record button: records the child reading the chosen sentence for its reading time, with a
 * popup that shows the sentence and the seconds left. A tap on the button or the popup while
 * recording ends it at once; closing the popup otherwise drops the recording.
 */
public class RecordClickListener implements View.OnClickListener, BaseActivity.PermissionCallback,
        PopupWindow.OnDismissListener {
    public final TextbookMain owner;

    public RecordClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.countdownTimer != null) {
            SentenceCountdown countdown = owner.countdownTimer;
            countdown.cancel();
            countdown.onFinish();
            return;
        }
        if (owner.currentIndex < 0 || owner.currentIndex >= owner.sectionItems.size()) {
            Toast.makeText(owner.activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
            return;
        }
        owner.activity.requestPermission(9, this, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onResult(int requestCode, int[] grantResults) {
        if (owner.destroyed || owner.countdownTimer != null) return;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(owner.activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
            return;
        }
        if (owner.currentIndex < 0 || owner.currentIndex >= owner.sectionItems.size()) return;
        TextItem item = (TextItem) owner.sectionItems.get(owner.currentIndex);
        owner.stopPlayback();
        // The same name resolveAudioPath and showSentence look for, without ".wav".
        String base = FileUtils.buildPath(new StringBuilder().append(owner.audioBasePath)
                .append(MainApp.currentBook.currentUnit._id).append("_"), item.itemId);
        AsyncTasks.Holder.INSTANCE.prepare(base, new RecordStopListener(owner, item, base));
        AsyncTasks.Holder.INSTANCE.start(null);
        owner.recordIcon.setImageLevel(0);
        owner.resetShields();
        owner.scoreText.setText("");
        owner.popupDialog = new TextPopup(owner.activity, item.sentence, this, this);
        owner.countdownTimer = new SentenceCountdown(owner, owner.readSeconds * 1000L, item.sentence);
        owner.countdownTimer.start();
    }

    @Override
    public void onDismiss() {
        // Still counting: the popup was closed (back, or the page went), so nothing is scored.
        if (owner.countdownTimer == null) return;
        owner.countdownTimer.cancel();
        owner.countdownTimer = null;
        owner.popupDialog = null;
        AsyncTasks.Holder.INSTANCE.cancel();
        if (!owner.destroyed) owner.recordIcon.setImageLevel(1);
    }
}
