/*
 * Shows a modal dialog for video settings: subtitle mode, what happens when a video ends, original
 * or recorded audio, and continuous reading. The constructor inflates the layout and checks the
 * controls to match the values passed in. Only after that does it register change listeners that
 * copy each choice into the public fields. On OK those fields are saved to the app's
 * SharedPreferences and reported to the listener with result 1, and Cancel reports result 0.
 * show() must be called to display it.
 */
package core.feature.main.view.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

/**
 * 视频设置对话框组件
 * 处理字幕显示、播放完成行为和音频设置等配置
 */
public class VideoSettingsDialog implements View.OnClickListener {
    
    /**
     * Used to inflate the layout, create the dialog and reach the application's SharedPreferences.
     */
    public final Context context;
    public final View dialogView;
    public final Dialog dialog;
    /**
     * Receives result 1 with the chosen values on OK, or result 0 with zeroed values on Cancel.
     */
    public final VideoSettingsListener listener;
    
    // 配置选项
    public int textMode;           // 字幕模式: 1英文, 2中文, 0英/中
    public int onCompleteMode;     // 播放完成动作: 0停止, 1循环, 2连播
    public boolean originalSound;  // 音频类型: true原声
    public boolean continueReading;// 是否连续朗读
    
    /**
     * 设置回调接口
     */
    public interface VideoSettingsListener {
        /**
         * voiceMode is true for original sound, and onComplete uses the same 0, 1 and 2 codes as
         * onCompleteMode.
         */
        void onSettingsConfirmed(int result, int textMode, boolean voiceMode, 
                               boolean readContinue, int onComplete);
    }
    
    /**
     * 构造函数
     */
    public VideoSettingsDialog(Context context, VideoSettingsListener listener,
                             int currentTextMode, boolean currentVoiceMode, 
                             boolean currentReadContinue, int currentOnComplete) {
        this.context = context;
        this.listener = listener;
        // Inflated without a parent; show() sets it as the window's content view.
        this.dialogView = View.inflate(context, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(context, R.style.DialogTools);
        
        // 设置初始值（在注册监听之前）
        setupInitialValues(currentTextMode, currentVoiceMode, currentReadContinue, currentOnComplete);
        
        // 初始化控件
        initializeControls();
    }
    
    /**
     * 初始化控件
     */
    private void initializeControls() {
        // 按钮控件
        Button btnOK = dialogView.findViewById(R.id.btOK);
        Button btnCancel = dialogView.findViewById(R.id.btCancel);
        
        // 单选按钮组
        RadioGroup textModeGroup = dialogView.findViewById(R.id.rgText);
        RadioGroup audioTypeGroup = dialogView.findViewById(R.id.rgVoice);
        RadioGroup onCompleteGroup = dialogView.findViewById(R.id.rgOnComplete);
        
        // 复选框
        CheckBox continueCheckBox = dialogView.findViewById(R.id.cbContinue);
        
        // 选项变化监听
        textModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the English or Chinese button, including -1 when the check is
                // cleared, maps to 0.
                if (checkedId == R.id.rbEn) {
                    textMode = 1; // 英文
                } else if (checkedId == R.id.rbZh) {
                    textMode = 2; // 中文
                } else {
                    textMode = 0; // 英/中
                }
            }
        });
        
        onCompleteGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, the Stop button included, maps to 0.
                if (checkedId == R.id.rbRecycle) {
                    onCompleteMode = 1; // 循环播放
                } else if (checkedId == R.id.rbPlayNext) {
                    onCompleteMode = 2; // 连播
                } else {
                    onCompleteMode = 0; // 停止
                }
            }
        });
        
        audioTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any button other than rbOrigin, such as rbRecord, sets false.
                originalSound = (checkedId == R.id.rbOrigin);
            }
        });
        
        continueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                continueReading = isChecked;
            }
        });
        
        // 按钮点击事件
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }
    
    /**
     * 设置初始值
     */
    private void setupInitialValues(int currentTextMode, boolean currentVoiceMode, 
                                  boolean currentReadContinue, int currentOnComplete) {
        // No listeners are attached yet, so checking buttons here does not overwrite the fields;
        // each field is set directly from the passed value instead.
        RadioGroup textModeGroup = dialogView.findViewById(R.id.rgText);
        RadioGroup audioTypeGroup = dialogView.findViewById(R.id.rgVoice);
        RadioGroup onCompleteGroup = dialogView.findViewById(R.id.rgOnComplete);
        CheckBox continueCheckBox = dialogView.findViewById(R.id.cbContinue);
        
        // 设置字幕模式
        this.textMode = currentTextMode;
        if (currentTextMode == 1) { // 英文
            textModeGroup.check(R.id.rbEn);
        } else if (currentTextMode == 2) { // 中文
            textModeGroup.check(R.id.rbZh);
        } else { // 英/中
            textModeGroup.check(R.id.rbENZH);
        }
        
        // 设置音频类型
        this.originalSound = currentVoiceMode;
        audioTypeGroup.check(currentVoiceMode ? R.id.rbOrigin : R.id.rbRecord);
        
        // 设置是否连续朗读
        this.continueReading = currentReadContinue;
        continueCheckBox.setChecked(currentReadContinue);
        
        // 设置播放完成行为
        this.onCompleteMode = currentOnComplete;
        if (currentOnComplete == 1) { // 循环播放
            onCompleteGroup.check(R.id.rbRecycle);
        } else if (currentOnComplete == 2) { // 连播
            onCompleteGroup.check(R.id.rbPlayNext);
        } else { // 停止
            onCompleteGroup.check(R.id.rbStop);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Saves the four settings under fixed keys in the private YSMJFiles preferences; apply
        // writes them to disk in the background without blocking the click.
        if (v.getId() == R.id.btOK) {
            // 保存配置到SharedPreferences
            SharedPreferences.Editor editor = context.getApplicationContext()
                    .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE).edit();
            editor.putInt("VideoShowTextMode", textMode);
            editor.putInt("OnCompleteMode", onCompleteMode);
            editor.putBoolean("VideoOriginalSound", originalSound);
            editor.putBoolean("VideoReadTextContinue", continueReading);
            editor.apply();
            
            // 通知确认
            listener.onSettingsConfirmed(1, textMode, originalSound, continueReading, onCompleteMode);
            
            // 关闭对话框
            dialog.dismiss();
        }
        
        // Checked on every click, OK included; for Cancel it reports result 0 with every setting
        // zero or false and closes the dialog without saving anything.
        if (dialog != null && dialog.isShowing()) {
            // 通知取消
            listener.onSettingsConfirmed(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }
    
    /**
     * 显示对话框
     */
    public void show() {
        // Nothing is shown if the dialog has no window.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(dialogView);
            // Width is 88% of MainApp.screenWidth, truncated to int. For example, 1000 gives 880.
            // Height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back presses and outside touches do not close it, so one of the two buttons must be
            // used.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
