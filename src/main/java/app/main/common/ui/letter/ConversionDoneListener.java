/*
 * Handles the end of a recording: it converts the recorded PCM file to WAV, starts scoring it and
 * plays it back on the UI thread. It reads and writes state on the LetterMain that owns the
 * RecordClickListener. recordState moves to 2 before scoring and to 3 once playback begins, and
 * scored and playbackDone are cleared so the completion handler can later restore the idle UI.
 * Scoring and playback run side by side, and playback is skipped if the screen has closed or
 * another word is now shown.
 */
package app.main.common.ui.letter;

import app.audio.util.convert.AudioConverter;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;
import app.common.util.file.FileUtils;

import com.nordetor.mjjqseyytbx.columns.letter.LetterMain;

import java.io.IOException;
import java.util.Locale;

/**
 * 音频转换完成监听器实现
 * 处理格式转换和播放逻辑
 */
public class ConversionDoneListener implements AsyncTasks.EvalTaskListener {

    /**
     * Gives access to the LetterMain whose fields, views and players this listener reads and
     * changes.
     */
    public final LetterMain.RecordClickListener owner;
    /**
     * Path prefix of the recording without extension; both the PCM input and the WAV output are
     * built from it.
     */
    public final String baseName;
    /**
     * Passed only to SpeechScorer along with the WAV path; playback does not use it.
     */
    public final String recordName;

    /**
     * 构造转换完成监听器
     *
     * @param owner 外部类引用
     * @param baseName 基本文件名
     * @param recordName 录音文件名
     */
    public ConversionDoneListener(LetterMain.RecordClickListener owner, String baseName, String recordName) {
        this.owner = owner;
        this.baseName = baseName;
        this.recordName = recordName;
    }

    @Override
    public void onRecordStopped() {
        // Once the screen is closing or destroyed, nothing is converted and no UI field is
        // touched.
        if (owner.letterMain.activity.isFinishing() || owner.letterMain.destroyed) {
            return;
        }

        // PCM转WAV
        // For example, a baseName of "a" reads "a_out.pcm" and writes "a.wav".
        String pcmFilename = FileUtils.buildPath(new StringBuilder(), baseName, "_out.pcm");
        String wavFilename = baseName + ".wav";

        // The existence check below runs after this call returns; if no WAV file is there, neither
        // scoring nor playback starts.
        AudioConverter.convert(pcmFilename, wavFilename, true);

        // State 2 covers scoring. Recording and tips stay disabled until playback finishes or fails.
        owner.letterMain.recordState = 2;
        owner.letterMain.scored = false;
        owner.letterMain.playbackDone = false;

        if (FileUtils.exists(wavFilename)) {
            // The current word's rating serves as its id, tying both the score listener and the
            // playback check to the word shown when recording stopped.
            int wordId = owner.letterMain.currentWord.rating;

            // 引擎评分
            new SpeechScorer(
                    owner.letterMain.wordEnglish.getText().toString(),
                    recordName,
                    wavFilename,
                    wordId,
                    "pcm",
                    owner.letterMain.new LetterScoreListener(wordId)
            );

            // 播放录音
            owner.letterMain.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.letterMain.activity.isFinishing() || owner.letterMain.destroyed) {
                        return;
                    }

                    // Drops playback of a stale recording if the user has moved to another word in
                    // the meantime.
                    if (owner.letterMain.currentWord.rating != wordId) {
                        return;
                    }

                    owner.letterMain.recordState = 3;

                    owner.letterMain.recordHint.setText("正在播放您的录音。");

                    // Stops any current playback and resets the player so setDataSource is called
                    // on an idle player.
                    if (owner.letterMain.recordPlayer.isPlaying()) {
                        owner.letterMain.recordPlayer.stop();
                    }

                    owner.letterMain.recordPlayer.reset();

                    try {
                        owner.letterMain.recordPlayer.setDataSource(wavFilename);
                        owner.letterMain.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Idle again, as after a playback; a score still to come puts the hint back.
                        new PlaybackCompletionListener(owner.letterMain, String.format(Locale.CHINESE, "点击录音，%d秒后自动结束",
                                owner.letterMain.countdownSeconds)).onCompletion(owner.letterMain.recordPlayer);
                        return;
                    }

                    // 开始播放
                    if (!owner.letterMain.recordPlayer.isPlaying()) {
                        owner.letterMain.recordPlayer.start();
                    }
                }
            });
        }
    }
}
