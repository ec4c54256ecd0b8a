/*
 * After recording stops, this resets the rhyme page's record button on the UI thread and converts
 * fileBase's PCM into a WAV. If the WAV exists, it plays the file back and, for a scored track,
 * requests a score. If not, it shows that there is no recording. playState on the page is set to 2
 * at once, then 3 when playback starts, and 0 on a prepare failure or a missing file. Each posted
 * runnable checks destroyed again before touching views.
 */
package app.client.common.listeners.rhyme;

import android.view.View;

import app.audio.util.convert.AudioConverter;
import app.base.data.model.AppState;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.common.util.file.FileUtils;

import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;

import java.io.IOException;

/**
 * 录音停止后的回调：将 PCM 转为 WAV，按需发起评分，并播放录音。
 */
public class RecordEvalCallback implements AsyncTasks.EvalTaskListener {
    public final rhymeMain.RecordButtonListener buttonListener;
    public final String fileBase;
    public final rhymeMain.Track track;
    public final String label;

    public RecordEvalCallback(rhymeMain.RecordButtonListener buttonListener, String fileBase, rhymeMain.Track track, String label) {
        this.buttonListener = buttonListener;
        this.fileBase = fileBase;
        this.track = track;
        this.label = label;
    }

    @Override
    public void onRecordStopped() {
        // Checked once, before any state change or file conversion.
        if (buttonListener.outer.destroyed) return;
        buttonListener.outer.playState = 2;
        buttonListener.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (buttonListener.outer.destroyed) return;
                // Passing countdownMs as both values draws the countdown as full. For example,
                // 5000 of 5000.
                buttonListener.outer.updateProgress(buttonListener.outer.countdownMs, buttonListener.outer.countdownMs);
                buttonListener.outer.recordStatusText.setText("点击录音");
                buttonListener.outer.recordIcon.setImageLevel(1);
            }
        });
        String rawPcm = FileUtils.buildPath(new StringBuilder(), fileBase, "_out.pcm");
        String wavPath = fileBase + ".wav";
        AudioConverter.convert(rawPcm, wavPath, true);
        // A missing WAV takes the else branch, where nothing is played or scored.
        if (FileUtils.exists(wavPath)) {
            buttonListener.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (buttonListener.outer.destroyed) return;
                    buttonListener.outer.playState = 3;
                    // The loader is shown and the old score cleared only for scored lines. A type
                    // of 0 or below plays back without a loader.
                    if (track.type > 0) {
                        buttonListener.outer.loadingBar.setVisibility(View.VISIBLE);
                        buttonListener.outer.scoreText.setText("");
                    }
                    // Reset comes first so that setDataSource is allowed even after an earlier
                    // playback.
                    buttonListener.outer.mediaPlayer.reset();
                    try {
                        buttonListener.outer.mediaPlayer.setDataSource(wavPath);
                        buttonListener.outer.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a prepare failure the state returns to 0, and the play button keeps
                        // its previous label.
                        buttonListener.outer.playState = 0;
                        return;
                    }
                    buttonListener.outer.mediaPlayer.start();
                    // The play button now offers to stop the running playback.
                    buttonListener.outer.playRecordText.setText("点击停止");
                    buttonListener.outer.playRecordIcon.setImageLevel(0);
                }
            });
            // A score is requested only for a scored line (type > 0); the recording is played back
            // either way. It is asked after the playback above is queued, so the score, which
            // reaches the UI thread later, is not hidden behind the loader.
            if (track.type > 0) {
                // currentRequestId is read at request time, so the callback holds the id that was
                // current when this score was asked for.
                new SpeechScorer(
                        track.pinyin, label, wavPath,
                        AppState.rhymeUnitId, "pcm",
                        buttonListener.outer.new ScoreResultCallback(buttonListener.outer.currentRequestId)
                );
            }
        } else {
            // Set on this thread at once, while only the label change is posted to the UI thread.
            buttonListener.outer.playState = 0;
            buttonListener.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (buttonListener.outer.destroyed) return;
                    buttonListener.outer.playRecordText.setText("无录音");
                    buttonListener.outer.playRecordIcon.setImageLevel(0);
                }
            });
        }
    }
}
