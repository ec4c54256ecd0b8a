/*
 * Lets the user pick a reading speed, a text mode and a voice source, then stores and reports the
 * choices. The constructor copies the passed values into fields and widgets. Listeners on the seek
 * bar and both radio groups then rewrite those fields as the user changes them. Preferences are
 * written only when OK is clicked, and onClick also hands the values to the callback. A click that
 * finds the dialog still showing reports code 0 instead.
 */
package app.ui.widget.dialog.record;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.diandu.DianduMain;

import core.util.common.file.FileUtils;

import java.util.Locale;

public class SpeedSettingsDialog implements View.OnClickListener{
    public final Callback callback;
    public final Context context;
    public final Dialog dialog;
    public final View contentView;

    /**
     * Working values edited by the listeners. speed is in tenths, so 10 is shown as 1.0. textMode
     * 1 selects rbEn, 2 selects rbZh, and any other value selects rbENZH.
     */
    public int speed;
    public int textMode;
    public boolean originalSound;
    public interface Callback {
    }
    public SpeedSettingsDialog(Context context, Callback callback, int speed, int textMode, boolean originalSound) {
        this.context = context;
        this.callback = callback;

        contentView = View.inflate(context, R.layout.dialog_diandusettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = (Button) contentView.findViewById(R.id.btOK);
        Button btCancel = (Button) contentView.findViewById(R.id.btCancel);

        SeekBar sbSpeed = (SeekBar) contentView.findViewById(R.id.sbSpeed);
        final TextView tvSpeed = (TextView) contentView.findViewById(R.id.tvSpeed);

        RadioGroup rgText = (RadioGroup) contentView.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) contentView.findViewById(R.id.rgVoice);

        this.speed = speed;
        this.textMode = textMode;
        this.originalSound = originalSound;

        // The seek bar starts at 0 while speed starts at 3, so progress is speed minus 3; a speed
        // of 10 gives progress 7.
        sbSpeed.setProgress(this.speed - 3);
        // The label shows speed/10 with one decimal plus a band word: below 6 very slow, 6–7
        // slower, 8–9 slightly slow, exactly 10 normal, 11–12 slightly fast, 13–15 faster, 16 and
        // up very fast. For example, speed 14 gives "语速：1.4 较快".
        String string = String.format(Locale.CHINESE,"语速：%.1f", this.speed / 10.0);
        if (this.speed < 6) {
            string = FileUtils.newBuilder(string).append(" 很慢").toString();
        } else if (this.speed < 8) {
            string = FileUtils.newBuilder(string).append(" 较慢").toString();
        } else if (this.speed < 10) {
            string = FileUtils.newBuilder(string).append(" 稍慢").toString();
        } else if (this.speed == 10) {
            string = FileUtils.newBuilder(string).append(" 正常").toString();
        } else if (this.speed < 13) {
            string = FileUtils.newBuilder(string).append(" 稍快").toString();
        } else if (this.speed < 16) {
            string = FileUtils.newBuilder(string).append(" 较快").toString();
        } else {
            string = FileUtils.newBuilder(string).append(" 很快").toString();
        }
        tvSpeed.setText(string);

        // An unknown textMode still checks rbENZH, but the field keeps its passed value until the
        // user touches the group.
        rgText.check(textMode == 1 ? R.id.rbEn : textMode == 2 ? R.id.rbZh : R.id.rbENZH);
        rgVoice.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);

        // The listeners are attached only after the initial progress and checks are set, so those
        // setup calls do not overwrite the fields.
        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the inverse of the constructor's mapping: progress 0 gives speed 3. The
                // label bands repeat the constructor's, so a change to one must be mirrored in the
                // other.
                SpeedSettingsDialog.this.speed = progress + 3;
                String string = String.format(Locale.CHINESE,"语速：%.1f", SpeedSettingsDialog.this.speed / 10.0);
                if (SpeedSettingsDialog.this.speed < 6) {
                    string = FileUtils.newBuilder(string).append(" 很慢").toString();
                } else if (SpeedSettingsDialog.this.speed < 8) {
                    string = FileUtils.newBuilder(string).append(" 较慢").toString();
                } else if (SpeedSettingsDialog.this.speed < 10) {
                    string = FileUtils.newBuilder(string).append(" 稍慢").toString();
                } else if (SpeedSettingsDialog.this.speed == 10) {
                    string = FileUtils.newBuilder(string).append(" 正常").toString();
                } else if (SpeedSettingsDialog.this.speed < 13) {
                    string = FileUtils.newBuilder(string).append(" 稍快").toString();
                } else if (SpeedSettingsDialog.this.speed < 16) {
                    string = FileUtils.newBuilder(string).append(" 较快").toString();
                } else {
                    string = FileUtils.newBuilder(string).append(" 很快").toString();
                }
                tvSpeed.setText(string);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rbEn or rbZh maps to 0, which matches the rbENZH default used
                // when checking.
                if (checkedId == R.id.rbEn) {
                    SpeedSettingsDialog.this.textMode = 1;
                } else if (checkedId == R.id.rbZh) {
                    SpeedSettingsDialog.this.textMode = 2;
                } else {
                    SpeedSettingsDialog.this.textMode = 0;
                }
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbOrigin) {
                    SpeedSettingsDialog.this.originalSound = true;
                } else {
                    SpeedSettingsDialog.this.originalSound = false;
                }
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // OK stores the three values under the Diandu2 keys in the YSMJFiles preferences. apply()
        // writes them in the background, and the callback then gets code 1 with the values.
        if (v.getId() == R.id.btOK) {
            SharedPreferences.Editor e = context.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            e.putInt("Diandu2Speed", speed);
            e.putInt("Diandu2ShowCN", textMode);
            e.putBoolean("Diandu2OriginalSound", originalSound);
            e.apply();
            ((DianduMain.SettingsHandler.SettingsCallback) callback).onSettingsChanged(1, speed, textMode, originalSound);
            dialog.dismiss();
        }
        // This check is reached on every click. If the dialog is still showing, as after Cancel,
        // code 0 with zeroed values is reported before the dialog is dismissed.
        if (dialog != null && dialog.isShowing()) {
            ((DianduMain.SettingsHandler.SettingsCallback) callback).onSettingsChanged(0, 0, 0, false);
            dialog.dismiss();
        }
    }
}
