/*
 * Converts a recording's raw "_out.pcm" file to a wav, then sends the wav to a SpeechScorer and
 * plays it on the UI thread through the pattern's shared player. The task works on the shared
 * fields of outer.pattern. The state field is 2 once conversion ends, 3 while playing, and 0 when
 * there is no wav or it fails to load.
 */
package app.speech.core.ui.tasks;

import app.common.util.file.FileUtils;
import app.speech.core.tasks.AsyncTasks;
import app.speech.core.tasks.SpeechScorer;
import app.audio.util.convert.AudioConverter;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.pattern.patternMain;

import java.io.IOException;

/**
 * 将录音转换为 wav，提交评分后播放录音
 */
public class ConvertPlayTask implements AsyncTasks.EvalTaskListener {
    public final patternMain.PatternHolder outer;
    public final String recordName;
    public final String targetPath;

    public ConvertPlayTask(patternMain.PatternHolder p, String recordName, String targetPath) {
        this.outer = p;
        this.recordName = recordName;
        this.targetPath = targetPath;
    }

    @Override
    public void execute() {
        // Leaves before any file work or state change if the activity is finishing or the pattern
        // is destroyed.
        if (outer.pattern.activity.isFinishing() || outer.pattern.destroyed) {
            return;
        }
        String out = FileUtils.buildPath(new StringBuilder(), recordName, "_out.pcm");
        // For example, a recordName of "/x/rec1" gives "/x/rec1.wav".
        String wavFile = recordName + ".wav";
        AudioConverter.convert(out, wavFile, true);

        // State 2 with both flags cleared marks that recording is over and conversion has run,
        // before scoring or playback starts.
        outer.pattern.state = 2;
        outer.pattern.recording = false;
        outer.pattern.playing = false;
        if (FileUtils.exists(wavFile)) {
            // A scorer is created only when the wav exists, with id 0 and the format "pcm"; its
            // result goes to the pattern's EvalCallback.
            new SpeechScorer(outer.pattern.evalConfig.context, targetPath, wavFile, 0, "pcm", outer.pattern.new EvalCallback(null));
            outer.pattern.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the screen may have closed between posting this
                    // runnable and running it.
                    if (outer.pattern.activity.isFinishing() || outer.pattern.destroyed) {
                        return;
                    }
                    outer.pattern.state = 3;
                    outer.pattern.statusText.setText("正在播放您的录音。");
                    // Stopping and then resetting lets the shared player take the new data source
                    // whatever it was doing before.
                    if (outer.pattern.player.isPlaying()) {
                        outer.pattern.player.stop();
                    }
                    outer.pattern.player.reset();
                    try {
                        outer.pattern.player.setDataSource(wavFile);
                        outer.pattern.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed load sets the state back to 0 and skips playback; the scorer
                        // created above is left as it is.
                        outer.pattern.state = 0;
                        return;
                    }
                    if (outer.pattern.player.isPlaying() == false) {
                        outer.pattern.playId = R.id.rlPlayRecord;
                        outer.pattern.player.start();

                    }
                }
            });
        } else {
            // With no wav there is nothing to play, so the state returns to 0.
            outer.pattern.state = 0;
        }

    }
}
