/*
 * Fills a dialog from the owner's current fields. On OK it writes the choices to shared
 * preferences, has owner.loadSettings read them back, and refreshes the shown items. Playback
 * stops before the dialog opens. The settings button stays disabled until the dialog closes,
 * whether by OK, Cancel or any other dismissal.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;

import java.util.Locale;

import app.base.data.model.TextItem;

/**
 * The settings dialog: reading speed, what happens when a sentence ends (stop, repeat it, go on
 * to the next), text mode and whose voice plays. OK keeps them in "YSMJFiles" and applies them.
 */
public class SettingsClickListener implements View.OnClickListener {
    public final TextbookMain owner;
    public final Button button;

    public SettingsClickListener(TextbookMain owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        owner.stopPlayback();
        View content = View.inflate(owner.activity, R.layout.dialog_textsettings, null);
        SeekBar speed = content.findViewById(R.id.sbSpeed);
        TextView speedText = content.findViewById(R.id.tvSpeed);
        RadioGroup loop = content.findViewById(R.id.rgLoop);
        RadioGroup text = content.findViewById(R.id.rgText);
        RadioGroup voice = content.findViewById(R.id.rgVoice);
        // Speed is kept in tenths (10 = 1.0x); the bar runs from 3 to 20.
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's progress is offset by 3: progress 7 gives (7+3)/10 = 1.0.
                speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", (progress + 3) / 10.0));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This is the reverse offset: textSpeed 10 sets progress 7. setProgress with an unchanged
        // value does not call onProgressChanged, so the label is set directly on the next line.
        speed.setProgress(owner.textSpeed - 3);
        speedText.setText(String.format(Locale.CHINESE, "语速：%.1f", owner.textSpeed / 10.0));
        // Any loop mode other than 1 or 2 checks the none button, and OK then stores 0 for it. The
        // text mode is handled the same way on the next line.
        loop.check(owner.loopMode == 1 ? R.id.rbLoopOne : owner.loopMode == 2 ? R.id.rbLoopAll : R.id.rbLoopNone);
        text.check(owner.showTextMode == 1 ? R.id.rbEn : owner.showTextMode == 2 ? R.id.rbZh : R.id.rbENZH);
        voice.check(owner.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        Dialog dialog = new Dialog(owner.activity);
        dialog.setContentView(content);
        content.findViewById(R.id.btOK).setOnClickListener(v -> {
            int checkedLoop = loop.getCheckedRadioButtonId();
            int checkedText = text.getCheckedRadioButtonId();
            SharedPreferences.Editor editor = owner.activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            // Progress 0..17 is stored as speeds 3..20, in the tenths owner.textSpeed uses.
            editor.putInt("TextSpeed", speed.getProgress() + 3);
            editor.putInt("LoopMode", checkedLoop == R.id.rbLoopOne ? 1 : checkedLoop == R.id.rbLoopAll ? 2 : 0);
            editor.putInt("ShowTextMode", checkedText == R.id.rbEn ? 1 : checkedText == R.id.rbZh ? 2 : 0);
            editor.putBoolean("OriginalSound", voice.getCheckedRadioButtonId() == R.id.rbOrigin);
            // apply updates the in-memory preferences at once, even though the disk write is
            // asynchronous, so loadSettings on the next line reads the new values.
            editor.apply();
            owner.loadSettings();
            // SentenceAdapter reads the mode from each item, so the owner's new mode is copied
            // into every shown item.
            for (Object item : owner.sectionItems) ((TextItem) item).showMode = owner.showTextMode;
            owner.sentenceAdapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        content.findViewById(R.id.btCancel).setOnClickListener(v -> dialog.dismiss());
        // One dialog at a time.
        button.setEnabled(false);
        // Every way of closing, including back or cancel, re-enables the button.
        dialog.setOnDismissListener(d -> button.setEnabled(true));
        dialog.show();
    }
}
