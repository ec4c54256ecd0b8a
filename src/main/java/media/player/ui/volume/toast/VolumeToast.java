/*
 * Shows a volume level in a toast near the bottom of the screen, building the toast and its view
 * on the first call and reusing them afterwards.
 */
package media.player.ui.volume.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.video.VolumnView;

public class VolumeToast {

    public Context context;
    public Toast toast;
    public VolumnView volumeView;

    public VolumeToast(Context context) {
        this.context = context;
    }

    public void showVolume(float vol) {
        // The toast and volumeView are created together here, so volumeView is set before the
        // setProgress call below.
        if (toast == null) {
            toast = new Toast(context);
            View inflate = LayoutInflater.from(context).inflate(R.layout.vv_ling,null);
            volumeView = (VolumnView) inflate.findViewById(R.id.volumnView);
            toast.setView(inflate);
            toast.setGravity(Gravity.BOTTOM,0,100);
            toast.setDuration(Toast.LENGTH_SHORT);

        }

        // Later calls only update the progress and show the same toast again.
        volumeView.setProgress(vol);
        toast.show();
    }

}
