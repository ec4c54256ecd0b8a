package common.app.base.record.word;

import app.audio.util.convert.AudioConverter;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.huiben.hbWordRead;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Runs when a picture-book word's recording stops (on the recorder's thread): it turns the raw
 * PCM into a wav, sends that for scoring and plays it back.
 */
public class RecordFinishListener implements AsyncTasks.EvalTaskListener {
    public final hbWordRead.RecordClickListener owner;
    public final String audioPath, baseName;

    public RecordFinishListener(hbWordRead.RecordClickListener owner, String audioPath, String baseName) {
        this.owner = owner;
        this.audioPath = audioPath;
        this.baseName = baseName;
    }

    @Override
    public void onRecordStopped() {
        hbWordRead page = owner.outer;
        if (page.activity.isFinishing() || page.destroyed) return;
        String wavPath = audioPath + ".wav";
        AudioConverter.convert(audioPath + "_out.pcm", wavPath, true);
        // A new attempt: neither scored nor played back yet.
        page.scored = false;
        page.playbackDone = false;
        if (!new File(wavPath).isFile()) return;
        new SpeechScorer(page.wordEn.getText().toString(), baseName, wavPath, page.item.level, "pcm",
                page.new ScoreCallback());
        page.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again: the page may have closed meanwhile.
                if (page.activity.isFinishing() || page.destroyed || page.player == null) return;
                page.recordState = 3;
                page.recordText.setText("正在播放您的录音。");
                if (page.player.isPlaying()) page.player.stop();
                page.player.reset();
                try {
                    page.player.setDataSource(wavPath);
                    page.player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing plays: the page is ready again, as after a playback.
                    page.recordState = 0;
                    page.playbackDone = true;
                    if (page.scored) page.recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", page.maxSeconds));
                    return;
                }
                if (!page.player.isPlaying()) {
                    page.lastClickedId = R.id.rlPlayRecord;
                    page.player.start();
                }
            }
        });
    }
}
