/*
 * Receives the outcome of the video settings dialog opened by SettingsClickListener and writes the
 * chosen values back into the rhymeMain page that the listener holds, after restoring the settings
 * button icon.
 */
package com.nordetor.mjjqseyytbx.columns.rhyme;

import core.feature.main.view.video.VideoSettingsDialog;

import com.nordetor.mjjqseyytbx.R;

public class SettingsCallback implements VideoSettingsDialog.VideoSettingsListener {
    /**
     * Gives access to both the button whose icon is restored and the rhymeMain page whose fields
     * are updated.
     */
    public final SettingsClickListener listener;

    public SettingsCallback(SettingsClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSettingsConfirmed(int result, int showTextMode, boolean originalSound, boolean readAlongContinue, int onCompleteMode) {
        // The icon is reset before the result check, so it reverts however the dialog ends.
        listener.button.setCompoundDrawablesWithIntrinsicBounds(null, listener.main.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);

        // result 0 leaves every setting unchanged.
        if (result == 0){
            return;
        }

        rhymeMain main = listener.main;
        main.originalSound = originalSound;
        main.onCompleteMode = onCompleteMode;
        main.readAlongContinue = readAlongContinue;

        if (showTextMode != main.showTextMode) {
            main.showTextMode = showTextMode;

            // Only the first trackCount entries get the new mode. The adapter refresh redraws the
            // list and is skipped when the mode is unchanged.
            for (int i = 0; i < main.trackCount; i++) {
                main.tracks.get(i).textMode = main.showTextMode;
            }
            main.trackAdapter.notifyDataSetChanged();
        }
    }
}
