/*
 * Plays an audio file through the LetterMain's audioPlayer when run, replacing whatever it was
 * playing; on any exception it calls the error callback instead.
 */
package app.main.common.ui.letter;

import com.nordetor.mjjqseyytbx.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileRunnable implements Runnable {
    public final LetterMain activity;
    public final File file;
    public final LetterMain.LetterMainPlayCallback errorCallback;

    public PlayFileRunnable(LetterMain activity, File file, LetterMain.LetterMainPlayCallback errorCallback) {
        this.activity = activity;
        this.file = file;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        // A missing or unreadable file fails here, before the player is stopped; the player reads
        // through the stream's file descriptor.
        try (FileInputStream stream = new FileInputStream(file)) {
            if (activity.audioPlayer.isPlaying()) {
                activity.audioPlayer.stop();
            }
            activity.audioPlayer.reset();
            activity.audioPlayer.setDataSource(stream.getFD());
            activity.audioPlayer.prepare();
            activity.audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The callback plays the word itself and lets the buttons play again.
            errorCallback.onPlayFinished();
        }
    }
}
