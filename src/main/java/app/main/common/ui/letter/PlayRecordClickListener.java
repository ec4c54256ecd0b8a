/*
 * Replays a stored recording when its button is clicked, using LetterMain's recordPlayer and
 * recordState. The click is ignored unless recordState is 0, the player exists and the file is
 * present. Playback sets state 3, and a failed prepare puts the record icon, play icon,
 * playbackDone flag, state and tip back to idle.
 */
package app.main.common.ui.letter;

import android.view.View;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.letter.LetterMain;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * 播放录音点击监听器实现
 * 处理录音文件播放逻辑
 */
public class PlayRecordClickListener implements View.OnClickListener {

    public final LetterMain activity;
    public final String filePath;

    /**
     * 构造播放录音监听器
     *
     * @param activity 主活动引用
     * @param filePath 录音文件路径
     */
    public PlayRecordClickListener(LetterMain activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onClick(View v) {
        // Only an idle screen starts a replay, so a click during recording, scoring or playback
        // does nothing.
        if (activity.recordState != 0) {
            return;
        }

        if (activity.recordPlayer == null) {
            return;
        }

        File audioFile = new File(filePath);
        if (!audioFile.exists()) {
            return;
        }

        // Set before prepare so further clicks are ignored; the catch below sets it back to 0.
        activity.recordState = 3;
        if (activity.recordPlayer.isPlaying()) {
            activity.recordPlayer.stop();
        }
        try {
            activity.recordPlayer.reset();
            activity.recordPlayer.setDataSource(filePath);
            activity.recordPlayer.prepare();
        } catch (IOException e) {
            // Restores the idle record UI. With countdownSeconds 10, the tip reads "点击录音，10秒后自动结束".
            activity.recordIcon.setImageResource(R.drawable.ic_record);
            activity.setPlayIcon(activity.playRecordButton);
            activity.playbackDone = true;
            activity.recordState = 0;
            String tips = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", activity.countdownSeconds);
            activity.recordHint.setText(tips);
            return;
        }

        activity.playRecordButton.setImageLevel(0);

        activity.recordPlayer.start();
    }
}
