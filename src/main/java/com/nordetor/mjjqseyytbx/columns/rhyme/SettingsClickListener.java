/*
 * Opens the video settings dialog from a settings button on the rhymeMain page and shows a
 * different icon on the button while the dialog is open; SettingsCallback restores the icon and
 * applies the choices.
 */
package com.nordetor.mjjqseyytbx.columns.rhyme;

import core.feature.main.view.video.VideoSettingsDialog;

import android.view.View;
import android.widget.Button;

import com.nordetor.mjjqseyytbx.R;

public class SettingsClickListener implements View.OnClickListener {
    public final Button button;
    public final rhymeMain main;

    public SettingsClickListener(rhymeMain main, Button button) {
        this.main = main;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, main.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);

        // Passing this listener lets the callback reach both the button and the page.
        VideoSettingsDialog dialog = new VideoSettingsDialog(main.activity, new SettingsCallback(this),
                main.showTextMode, main.originalSound, main.readAlongContinue, main.onCompleteMode);
        dialog.show();
    }


}
