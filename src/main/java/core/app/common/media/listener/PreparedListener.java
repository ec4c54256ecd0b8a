package core.app.common.media.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.phonetic.PhoneticMain;

/** Starts an example clip once it is prepared and shows its row's icon as playing. */
public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final PhoneticMain main;
    public final ImageView icon;

    public PreparedListener(PhoneticMain main, ImageView icon) {
        this.main = main;
        this.icon = icon;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        icon.setImageResource(R.drawable.ic_pause);
    }
}
