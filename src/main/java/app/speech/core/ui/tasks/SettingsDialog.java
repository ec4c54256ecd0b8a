/*
 * Builds a settings dialog from the dialog_videosettings layout and fills its radio groups and
 * checkbox from the constructor values. Each later change is copied into the public fields. OK
 * saves the four fields to the "YSMJFiles" shared preferences and reports them to the listener
 * with code 1. Any click while the dialog is still showing reports code 0 with zeroed values and
 * dismisses it.
 */
package app.speech.core.ui.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.pattern.patternFollow$2$SettingsCallback;

public class SettingsDialog implements View.OnClickListener {
    public final Context context;
    public final View view;
    public final Dialog dialog;
    public final SettingsListener listener;

    /**
     * The interface has no methods. onClick casts the listener to
     * patternFollow$2$SettingsCallback, so a listener of any other type throws ClassCastException
     * on click.
     */
    public interface SettingsListener {
    }


    /**
     * showTextMode is 1 for rbEn, 2 for rbZh and 0 for rbENZH; completeMode is 1 for rbRecycle, 2
     * for rbPlayNext and 0 for rbStop.
     */
    public int showTextMode;
    public int completeMode;
    public boolean originalSound;
    public boolean continueReading;

    public SettingsDialog(Context context, SettingsListener listener, int showTextMode, boolean originalSound, boolean continueReading, int completeMode) {
        this.context = context;
        this.listener = listener;
        view = View.inflate(context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = view.findViewById(R.id.btOK);

        Button btCancel = view.findViewById(R.id.btCancel);
        RadioGroup rgText = view.findViewById(R.id.rgText);
        RadioGroup rgVoice = view.findViewById(R.id.rgVoice);
        RadioGroup rgOnComplete = view.findViewById(R.id.rgOnComplete);
        CheckBox cbReadTextContinue = view.findViewById(R.id.cbContinue);
        RadioButton rbPlayNext = view.findViewById(R.id.rbPlayNext);
        // rbPlayNext is hidden, so the user cannot pick completeMode 2, but a passed-in 2 still
        // checks the hidden button.
        rbPlayNext.setVisibility(View.GONE);
        this.showTextMode = showTextMode;
        this.completeMode = completeMode;
        this.originalSound = originalSound;
        this.continueReading = continueReading;
        // Any showTextMode other than 1 or 2 checks rbENZH. For example, 5 selects rbENZH, but the
        // field keeps 5 until the user changes the selection.
        rgText.check(showTextMode == 1 ? R.id.rbEn : (showTextMode == 2 ? R.id.rbZh : R.id.rbENZH));
        rgOnComplete.check(this.completeMode == 1 ? R.id.rbRecycle : (this.completeMode == 2 ? R.id.rbPlayNext : R.id.rbStop));
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);

        cbReadTextContinue.setChecked(continueReading);
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked id back to a mode: rbEn gives 1, rbZh gives 2, and any other id
                // gives 0.
                SettingsDialog.this.showTextMode = i == R.id.rbEn ? 1 : (i == R.id.rbZh ? 2 : 0);

            }
        });
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                SettingsDialog.this.completeMode = i == R.id.rbRecycle ? 1 : (i == R.id.rbPlayNext ? 2 : 0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The value is true only when rbOrigin is checked; any other choice counts as the
                // recorded voice.
                SettingsDialog.this.originalSound = i == R.id.rbOrigin;
            }
        });
        cbReadTextContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SettingsDialog.this.continueReading = b;
            }
        });
        // Both buttons share one onClick handler and are told apart by view id.
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btOK) {
            // Preferences are written only on OK, so Cancel leaves the stored values unchanged.
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("PatternShowTextMode", showTextMode);
            editor.putInt("PatternCompleteMode", completeMode);
            editor.putBoolean("PatternOriginalSound", originalSound);
            editor.putBoolean("PatternReadTextContinue", continueReading);

            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            ((patternFollow$2$SettingsCallback) listener).onSettingsListener(1, showTextMode, originalSound, continueReading, completeMode);
            dialog.dismiss();
        }
        // This block runs for both buttons: for Cancel, the listener gets code 0 with all values
        // zero or false before the dialog closes.
        if (dialog != null) {
            if (dialog.isShowing()) {
                ((patternFollow$2$SettingsCallback) listener).onSettingsListener(0, 0, false, false, 0);
                dialog.dismiss();
            }
        }

    }
}
