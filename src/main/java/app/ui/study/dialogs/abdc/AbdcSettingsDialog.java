/*
 * Shows two switches for letter sound and word animation, seeded from the constructor's values.
 * Each switch's listener copies its new state into the public fields. Only the OK button writes
 * those fields to the shared preferences file, so Cancel leaves the stored settings as they were.
 */
package app.ui.study.dialogs.abdc;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.nordetor.mjjqseyytbx.R;

public class AbdcSettingsDialog implements View.OnClickListener {
    public final Dialog dialog;
    public final Context context;
    public final View view;
    /**
     * These start as the caller's values and follow the switches live, but they are saved only on
     * OK.
     */
    public boolean letterSound, wordAnimate;
    public AbdcSettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;
        view = View.inflate(context, R.layout.dialog_abdcsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        Switch swLetterSound = view.findViewById(R.id.swLetterSound);
        Switch swWordAnimate = view.findViewById(R.id.swWordAnimate);
        this.letterSound = letterSound;
        this.wordAnimate = wordAnimate;

        // The switches are set before their listeners are attached, so these calls do not fire
        // them.
        swLetterSound.setChecked(letterSound);
        swWordAnimate.setChecked(wordAnimate);

        swLetterSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                AbdcSettingsDialog.this.letterSound = newState;
            }
        });

        swWordAnimate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
                AbdcSettingsDialog.this.wordAnimate = newState;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Both buttons route here; any other id, including Cancel, skips saving and only
        // dismisses.
        if(view.getId() == R.id.btOK) {
            SharedPreferences.Editor edtSettings = context.getApplicationContext().getSharedPreferences("YSMJFiles",
                    Context.MODE_PRIVATE).edit();
            // 存储新的设置项数据
            edtSettings.putBoolean("AbdcLetterSound", letterSound);
            edtSettings.putBoolean("AbdcWordAnimate", wordAnimate);
            // apply() updates the preferences in memory at once and writes to disk in the
            // background, so dismissing right after does not wait on I/O.
            edtSettings.apply();
            dialog.dismiss();
        }
        // After OK's dismiss the dialog is no longer showing, so this second dismiss runs only for
        // Cancel.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
