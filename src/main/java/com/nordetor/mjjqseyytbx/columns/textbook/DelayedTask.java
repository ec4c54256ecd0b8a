package com.nordetor.mjjqseyytbx.columns.textbook;

/**
 * Work TextbookMain posts for later. Kinds 0 (the text is there on opening) and 1 (the text has
 * just arrived) start continuous play with the first sentence once its audio is downloaded; kind
 * 2 (every download is done) takes the loading popup away.
 */
public class DelayedTask implements Runnable {
    public final TextbookMain owner;
    public final int kind;

    public DelayedTask(TextbookMain owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (owner.destroyed) return;
        if (kind == 2) {
            if (owner.popupWindow != null) {
                owner.popupWindow.dismiss();
                owner.popupWindow = null;
            }
            return;
        }
        if (owner.completedCount < owner.pendingLoads) {
            owner.sentenceList.postDelayed(this, 500);
            return;
        }
        if (owner.sectionItems.size() > 0 && owner.currentIndex < 0) {
            PlayClickListener.play(owner, 0);
        }
    }
}
