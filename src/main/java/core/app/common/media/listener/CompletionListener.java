package core.app.common.media.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.phonetic.PhoneticMain;

/** Puts a row's icon back to idle when its clip ends: the accent icon on "en" rows, the other on "emp" rows. */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticMain main;
    public final ImageView icon;

    public CompletionListener(PhoneticMain main, ImageView icon) {
        this.main = main;
        this.icon = icon;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (main.destroyed) return;
        boolean en = icon == main.enIconOne || icon == main.enIconTwo || icon == main.enIconThree;
        icon.setImageResource(en ? R.drawable.ic_play_accent : R.drawable.ic_playdd);
    }
}
