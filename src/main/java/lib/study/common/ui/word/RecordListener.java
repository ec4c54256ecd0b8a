/*
 * Runs on the recorder's thread when a WordRead recording stops. It converts fileBase + "_out.pcm"
 * into fileBase + ".wav" and clears the page's answered and playbackDone flags, so each attempt
 * starts unscored and unplayed. Only if the wav exists does it post the playback to the UI thread
 * and start a SpeechScorer, whose ScoreCallback belongs to the same page. recordState goes to 2
 * here and to 3 when playback starts.
 */
package lib.study.common.ui.word;

import android.view.View;

import app.audio.util.convert.AudioConverter;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.common.util.file.FileUtils;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.word.WordRead;

import java.io.IOException;

/**
 * WordRead's recorder callback: when recording stops, turns the PCM capture into a WAV file, sends
 * it for scoring and plays it back.
 */
public class RecordListener implements AsyncTasks.EvalTaskListener {
    /**
     * The recorder's click listener; its outer field is the WordRead page this callback updates.
     */
    public final WordRead.RecordClickListener owner;
    /**
     * Path prefix shared by the capture that is read and the wav that is written.
     */
    public final String fileBase;
    /**
     * Passed to SpeechScorer as its second argument.
     */
    public final String label;

    public RecordListener(WordRead.RecordClickListener owner, String fileBase, String label) {
        this.owner = owner;
        this.fileBase = fileBase;
        this.label = label;
    }

    @Override
    public void onRecordStopped() {
        final WordRead page = owner.outer;
        // The page may have closed while recording, in which case nothing is converted.
        if (page.activity.isFinishing() || page.destroyed) return;
        final String wavPath = fileBase + ".wav";
        AudioConverter.convert(fileBase + "_out.pcm", wavPath, true);
        // State 2 covers the time between conversion and playback; the posted runnable moves it to
        // 3.
        page.recordState = 2;
        page.answered = false;
        page.playbackDone = false;
        // If conversion wrote no file, neither playback nor scoring starts, and the state stays at
        // 2 with both flags cleared.
        if (!FileUtils.exists(wavPath)) return;
        // Posted before the scorer starts, so that "scoring" never shows over a quick score.
        page.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since the page can close between posting and
                // running.
                if (page.activity.isFinishing() || page.destroyed) return;
                page.scoreLayout.setVisibility(View.VISIBLE);
                page.scoreText.setText("正在评分，请稍候...");
                page.recordState = 3;
                page.recordText.setText("正在播放您的录音。");
                // stop and reset return the shared player to idle, so setDataSource is accepted
                // whatever it held before.
                if (page.player.isPlaying()) page.player.stop();
                page.player.reset();
                try {
                    page.player.setDataSource(wavPath);
                    page.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!page.player.isPlaying()) {
                    page.lastAudioId = R.id.tvPlayrecordText;
                    page.player.start();
                }
            }
        });
        // The text to score is the current word's publisher field; the unit's _id goes into the
        // fourth argument.
        new SpeechScorer(page.currentWord.publisher, label, wavPath, page.unitInfo._id, "pcm", page.new ScoreCallback());
    }
}
