package core.app.common.media.listener;

import android.media.MediaPlayer;

import com.nordetor.mjjqseyytbx.columns.phonetic.PhoneticMain;

/** A clip that cannot play ends as if completed (the row's icon goes back to idle), unless the page is gone. */
public class ErrorListener implements MediaPlayer.OnErrorListener {
    public final PhoneticMain main;

    public ErrorListener(PhoneticMain main) {
        this.main = main;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return main.destroyed;
    }
}
