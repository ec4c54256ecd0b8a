/*
 * When recording stops, this converts the recorded PCM under fileBase into a WAV file and updates
 * the exercise page's state. If the WAV exists, it sends it for speech scoring. It then switches
 * to the UI thread, shows the scoring indicator and plays the recording back. All state lives on
 * owner.outer, the exerType8 page: recordState is set to 2 after conversion, 3 once playback is
 * set up, and 0 if the WAV cannot be prepared. Both the callback and the posted runnable stop
 * early when the activity is finishing or the page is destroyed.
 */
package app.client.common.listeners.exercise;

import android.view.View;

import app.audio.util.convert.AudioConverter;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.common.util.file.FileUtils;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.exercise.exerType8;

import java.io.IOException;

public class RecordStopEvaluateCallback implements AsyncTasks.EvalTaskListener {
    public final exerType8.RecordClickListener owner;
    public final String fileBase;
    public final String label;

    public RecordStopEvaluateCallback(exerType8.RecordClickListener owner, String fileBase, String label) {
        this.owner = owner;
        this.fileBase = fileBase;
        this.label = label;
    }

    @Override
    public void onRecordStopped() {
        // Checked before conversion, so no file work is done for a page that is closing.
        if (owner.outer.activity.isFinishing() || owner.outer.destroyed) return;
        String rawPcm = FileUtils.buildPath(new StringBuilder(), fileBase, "_out.pcm");
        // The output sits beside the recording: for fileBase "/x/rec" the WAV is "/x/rec.wav", and
        // that path is both scored and played.
        String wavPath = fileBase + ".wav";
        AudioConverter.convert(rawPcm, wavPath, true);
        owner.outer.recordState = 2;
        // answered and playbackDone are cleared so that flags from an earlier attempt do not carry
        // over to this recording.
        owner.outer.answered = false;
        owner.outer.playbackDone = false;
        // If conversion produced no file, nothing is scored or played, and recordState stays at 2.
        if (FileUtils.exists(wavPath)) {
            // The reference text is the word shown on screen. ScoreCallback is an inner class of
            // outer, so the result goes back to the same page. The instance is not kept.
            new SpeechScorer(
                    owner.outer.wordEnText.getText().toString(),
                    label,
                    wavPath,
                    owner.outer.unitInfo._id,
                    "pcm",
                    owner.outer.new ScoreCallback()
            );
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the page may close between posting this runnable and
                    // its run.
                    if (owner.outer.activity.isFinishing() || owner.outer.destroyed) return;
                    owner.outer.scoreLayout.setVisibility(View.VISIBLE);
                    owner.outer.scoreProgress.setVisibility(View.VISIBLE);
                    owner.outer.commentText.setVisibility(View.INVISIBLE);
                    owner.outer.scoreText.setText("正在评分，请稍候...");
                    owner.outer.recordState = 3;
                    owner.outer.recordHintText.setText("正在播放您的录音。");
                    // The player is stopped only if it is playing, then reset, so a new data
                    // source can be set whatever its prior state.
                    if (owner.outer.mediaPlayer.isPlaying()) {
                        owner.outer.mediaPlayer.stop();
                    }
                    owner.outer.mediaPlayer.reset();
                    try {
                        owner.outer.mediaPlayer.setDataSource(wavPath);
                        owner.outer.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // As when playback ends: idle, and the score restores the record prompt.
                        owner.outer.recordState = 0;
                        owner.outer.playbackDone = true;
                        return;
                    }
                    // lastClickedViewId is set to the play-record view before start, so the page
                    // sees that view as the one in use.
                    if (!owner.outer.mediaPlayer.isPlaying()) {
                        owner.outer.lastClickedViewId = R.id.tvPlayrecordText;
                        owner.outer.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
