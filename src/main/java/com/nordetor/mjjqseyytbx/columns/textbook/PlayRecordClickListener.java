package com.nordetor.mjjqseyytbx.columns.textbook;

import android.view.View;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.IOException;

import app.common.util.file.FileUtils;

/** Plays the child's recording of the shown sentence; a second tap while it plays stops it. */
public class PlayRecordClickListener implements View.OnClickListener {
    public final TextbookMain owner;

    public PlayRecordClickListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        if (owner.currentItemId < 0 || owner.countdownTimer != null) return;
        if (owner.currentRecordIcon != null && owner.mediaPlayer.isPlaying()) {
            owner.stopPlayback();
            return;
        }
        String path = FileUtils.buildPath(new StringBuilder().append(owner.audioBasePath)
                .append(MainApp.currentBook.currentUnit._id).append("_"), owner.currentItemId, ".wav");
        if (!FileUtils.isValidPath(path)) {
            Toast.makeText(owner.activity, "您还没有录音。", Toast.LENGTH_SHORT).show();
            return;
        }
        owner.stopPlayback();
        owner.mediaPlayer.reset();
        // The player no longer holds a sentence's file.
        owner.currentAudioPath = null;
        try {
            owner.mediaPlayer.setDataSource(path);
            owner.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        owner.mediaPlayer.setOnCompletionListener(owner.playbackListener);
        // stopPlayback sets the icon back once this path is done.
        owner.currentRecordIcon = owner.playRecordIcon;
        owner.playRecordIcon.setTag(path);
        owner.playRecordIcon.setImageLevel(0);
        owner.mediaPlayer.start();
    }
}
