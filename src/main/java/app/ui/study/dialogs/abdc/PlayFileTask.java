package app.ui.study.dialogs.abdc;

import com.nordetor.mjjqseyytbx.columns.abdc.AbdcMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * Plays a file through main's shared mediaPlayer. Any exception is reported through
 * callback.onPlayDone(), which goes on as if the file had been played.
 */
public class PlayFileTask implements Runnable {
    public final AbdcMain main;
    public final File file; public final AbdcMain.PlayDoneCallback callback;

    public PlayFileTask(AbdcMain main, File file, AbdcMain.PlayDoneCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try (FileInputStream stream = new FileInputStream(file)) {
            // The player is reused, so it is stopped and reset before it takes a new data source.
            if(main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.stop();
            }
            main.mediaPlayer.reset();
            main.mediaPlayer.setDataSource(stream.getFD());
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onPlayDone();
        }
    }

}
