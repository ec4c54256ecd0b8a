/*
 * Finishes a sentence recording: it converts the raw PCM capture to a WAV file, may start scoring
 * it, and plays it back. All state lives on the listener's object m. Its recordState moves to 2 at
 * the start, then to 3 once playback is set up. It drops back to 0 when no WAV exists or playback
 * cannot be prepared.
 */
package core.feature.main.view.video;

import android.view.View;

import core.ImageUtils.media.audio.AudioConverter;
import core.util.common.file.FileUtils;
import core.feature.main.speech.AsyncTasks;
import core.feature.main.speech.SpeechScorer;

import com.nordetor.mjjqseyytbx.columns.video.videoMain;

import java.io.IOException;

public class RecordCallback implements AsyncTasks.EvalTaskListener {
    public final videoMain.RecordClickListener listener;
    public final String path;
    public final videoMain.SentenceInfo config;
    public final String fileName;
    
    public RecordCallback(videoMain.RecordClickListener listener, String path, videoMain.SentenceInfo config, String fileName) {
        this.listener = listener;
        this.path = path;
        this.config = config;
        this.fileName = fileName;
    }
    
    @Override
    public void onStart() {
        // The state change, the conversion and the scorer creation run on the calling thread; only
        // view updates are posted with runOnUiThread.
        listener.m.recordState = 2;
        listener.m.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.m.setRecordProgress(listener.m.duration, listener.m.duration);
                listener.m.recordButton.setText("点击录音");
                listener.m.recordImage.setImageLevel(1);
            }
        });
        
        String pcmAudio = FileUtils.buildPath(new StringBuilder(), path, "_out.pcm");
        final String wavUrl = path + ".wav";
        // The WAV target is the path with ".wav" appended. Whether that file exists afterwards is
        // the only check on whether the conversion succeeded.
        AudioConverter.convert(pcmAudio, wavUrl, true);
        
        if (FileUtils.exists(wavUrl)) {
            // Scoring runs only when the sentence's recordCount is positive. The result callback
            // is built with the sessionState current at this moment.
            if (config.recordCount > 0) {
                new SpeechScorer(config.referenceText, fileName, wavUrl,
                        listener.m.sentence._id, "pcm",
                        listener.m.new ResultCallback(listener.m.sessionState));
            }
            
            listener.m.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.m.recordState = 3;
                    if (config.recordCount > 0) {
                        listener.m.seekLayout.setVisibility(View.VISIBLE);
                        listener.m.hintText.setText("");
                    }
                    
                    // reset() clears any earlier source so setDataSource can be called again.
                    // prepare() blocks here, and if it fails the state drops to 0 without starting
                    // playback.
                    listener.m.mediaPlayer.reset();
                    try {
                        listener.m.mediaPlayer.setDataSource(wavUrl);
                        listener.m.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        listener.m.recordState = 0;
                        return;
                    }
                    listener.m.mediaPlayer.start();
                    listener.m.statusText.setText("点击停止");
                    listener.m.playImage.setImageLevel(0);
                }
            });
        } else {
            listener.m.recordState = 0;
            listener.m.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.m.statusText.setText("无录音");
                    listener.m.playImage.setImageLevel(0);
                }
            });
        }
    }
}
