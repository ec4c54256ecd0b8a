package com.nordetor.mjjqseyytbx.columns.textbook;

import android.graphics.Bitmap;

import lib.core.base.net.DownloadTask;

/** Counts a finished audio download on the loading bar; after the last one the loader goes. */
public class DownloadCallback implements DownloadTask.OnDoneListener {
    public final TextbookMain owner;

    public DownloadCallback(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onDone(Bitmap bitmap) {
        if (owner.destroyed) return;
        owner.completedCount++;
        if (owner.loadingProgress != null) owner.loadingProgress.setProgress(owner.completedCount);
        if (owner.completedCount >= owner.pendingLoads) {
            owner.sentenceList.postDelayed(new DelayedTask(owner, 2), 200);
        }
    }
}
