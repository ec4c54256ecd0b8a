/*
 * Handles the end of a recording in the word-read dialog. It converts the raw capture to a wav
 * file, hands that file to a SpeechScorer along with the word text, title and page state, and then
 * plays the file back on the UI thread. All state lives in the owner's outer dialog: recordState
 * is set to 2 after conversion and to 3 when playback begins, or goes back to 0 if the player
 * cannot be prepared.
 */
package app.ui.study.dialogs.abdc;

import app.common.util.file.FileUtils;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.audio.util.convert.AudioConverter;

import com.nordetor.mjjqseyytbx.R;

import java.io.IOException;
import java.util.Locale;

public class RecordConvertCallback implements AsyncTasks.EvalTaskListener {
    public final WordReadDialog.RecordClickListener owner;
    public final String fileName, title;

    public RecordConvertCallback(WordReadDialog.RecordClickListener owner, String fileName, String title) {
        this.owner = owner;
        this.fileName = fileName;
        this.title = title;
    }

    @Override
    public void onRecordStopped() {
        // A finished activity or a dismissed dialog has no views left to update, so conversion is
        // skipped entirely.
        if(owner.outer.activity.isFinishing() || owner.outer.dismissed) {
            return;
        }
        // Convert the raw recording to wav, then score it and play it back
        String rawFile = FileUtils.buildPath(new StringBuilder(), fileName, "_out.pcm");
        String finalFile = fileName + ".wav";
        AudioConverter.convert(rawFile, finalFile, true);
        // Both flags are reset here, so this recording's score and its playback must each finish
        // anew before the idle hint returns.
        owner.outer.recordState = 2;
        owner.outer.scored = false;
        owner.outer.playbackDone = false;

        // If conversion produced no wav file, nothing is scored or played, and recordState stays
        // at 2.
        if(FileUtils.exists(finalFile)) {
            new SpeechScorer(
                    owner.outer.wordText.getText().toString(),
                    title,
                    finalFile,
                    owner.outer.page.state,
                    "pcm",
                    owner.outer.new ScoreHandler()
            );

            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This is checked again because the activity or dialog may close between
                    // posting this runnable and running it.
                    if(owner.outer.activity.isFinishing() || owner.outer.dismissed) {
                        return;
                    }
                    owner.outer.recordState = 3;
                    owner.outer.recordHintText.setText("正在播放您的录音。");
                    if(owner.outer.player.isPlaying()) {
                        owner.outer.player.stop();
                    }
                    // reset() returns the shared player to idle, so a new data source can be set
                    // after a previous clip.
                    owner.outer.player.reset();
                    try {
                        owner.outer.player.setDataSource(finalFile);
                        owner.outer.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Idle again, as after a playback; a score still to come puts the hint back.
                        owner.outer.recordState = 0;
                        owner.outer.recordButton.setImageResource(R.drawable.ic_record);
                        owner.outer.updateAudioIcon(owner.outer.playRecordButton);
                        owner.outer.playbackDone = true;
                        if (owner.outer.scored) owner.outer.recordHintText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", owner.outer.recordSeconds));
                        return;
                    }
                    if(!owner.outer.player.isPlaying()) {
                        owner.outer.clickedViewId = R.id.tvPlayrecordText;
                        owner.outer.player.start();
                    }
                }
            });
        }
    }
}
