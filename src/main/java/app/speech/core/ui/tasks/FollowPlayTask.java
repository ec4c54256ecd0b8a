/*
 * Does the same job for the follow screen. It first resets the record button on the UI thread,
 * then converts the recording's pcm to a wav. If the wav exists, it scores the wav only when
 * info.count is above 0, and it always plays it. If there is no wav, it shows "无录音". The rem field
 * on outer.follow tracks the phase: 2 after recording ends, 3 during playback, and 0 when the file
 * is missing or fails to load.
 */
package app.speech.core.ui.tasks;

import android.view.View;

import app.common.util.file.FileUtils;
import app.speech.core.tasks.AsyncTasks;
import app.speech.core.tasks.SpeechScorer;
import app.audio.util.convert.AudioConverter;

import com.nordetor.mjjqseyytbx.columns.pattern.patternFollow;

import java.io.IOException;

//录音转换为 wav 后提交评分并播放录音
public class FollowPlayTask implements AsyncTasks.EvalTaskListener {
    public final patternFollow.FollowHolder outer;
    public final String recordName;
    public final patternFollow.FollowInfo info;
    public final String targetPath;

    public FollowPlayTask(patternFollow.FollowHolder p, String recordName, patternFollow.FollowInfo info, String targetPath) {
        this.outer = p;
        this.recordName = recordName;
        this.info = info;
        this.targetPath = targetPath;
    }

    @Override
    public void execute() {
        // Only the destroyed flag is checked here, so the activity's finishing state does not stop
        // the task.
        if (outer.follow.destroyed) return;
        outer.follow.rem = 2;
        // The UI reset is posted before conversion starts, so the button can go back to its idle
        // text while the conversion runs on this thread.
        outer.follow.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing the same position twice redraws the current item.
                outer.follow.refreshPosition(outer.follow.position, outer.follow.position);
                outer.follow.recordButton.setText("点击录音");
                outer.follow.recordIcon.setImageLevel(1);
            }
        });
        String out = FileUtils.buildPath(new StringBuilder(), recordName, "_out.pcm");
        String wavFile = recordName + ".wav";
        AudioConverter.convert(out, wavFile, true);
        if (FileUtils.exists(wavFile)) {
            // With a count of 0, the wav still plays, but no scorer is created and the result view
            // is left untouched.
            if (info.count > 0) {
                // The scorer gets recordData._id and a ScoreCallback bound to scoreTarget, so the
                // score is tied to the current record.
                new SpeechScorer(info.context, targetPath, wavFile, outer.follow.recordData._id, "pcm", outer.follow.new ScoreCallback(outer.follow.scoreTarget));
            }
            outer.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (outer.follow.destroyed) return;
                    outer.follow.rem = 3;
                    if (info.count > 0) {
                        outer.follow.resultView.setVisibility(View.VISIBLE);
                        // Clears the score text so an earlier score is not shown while the new one
                        // is pending.
                        outer.follow.scoreText.setText("");
                    }

                    // Reset is required before setDataSource because this player is shared and may
                    // already hold an earlier source.
                    outer.follow.player.reset();
                    try {
                        outer.follow.player.setDataSource(wavFile);
                        outer.follow.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        outer.follow.rem = 0;
                        return;
                    }
                    // Once playback starts, the play button switches to its stop text with icon
                    // level 0.
                    outer.follow.player.start();
                    outer.follow.playButton.setText("点击停止");
                    outer.follow.playIcon.setImageLevel(0);

                }
            });
        } else {
            // rem is set on this thread before posting, so it shows the missing file even if the
            // screen is destroyed before the runnable runs.
            outer.follow.rem = 0;
            outer.follow.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (outer.follow.destroyed) return;
                    outer.follow.playButton.setText("无录音");
                    outer.follow.playIcon.setImageLevel(0);
                }
            });
        }
    }
}
