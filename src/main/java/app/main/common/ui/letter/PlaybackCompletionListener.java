/*
 * Returns the record screen to idle when playback ends: it resets recordPlayer, sets recordState
 * to 0, restores both icons and sets playbackDone.
 */
package app.main.common.ui.letter;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.letter.LetterMain;

/**
 * 播放完成监听器实现
 * 处理媒体播放器播放完成事件
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    
    public final LetterMain activity;
    public final String text;
    
    /**
     * 构造播放完成监听器
     */
    public PlaybackCompletionListener(LetterMain activity, String text) {
        this.activity = activity;
        this.text = text;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the screen is destroyed, no view or player is touched.
        if (activity.destroyed) {
            return;
        }
        
        if (activity.recordPlayer != null) {
            activity.recordPlayer.reset();
            activity.recordState = 0;
            
            activity.recordIcon.setImageResource(R.drawable.ic_record);
            activity.setPlayIcon(activity.playRecordButton);
            activity.playbackDone = true;
            
            // 恢复提示文本
            if (activity.scored) {
                // The tip comes back only once the score has arrived; before that the hint is left
                // as it is.
                activity.recordHint.setText(text);
            }
        }
    }
}
