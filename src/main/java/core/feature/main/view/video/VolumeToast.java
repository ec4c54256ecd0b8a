/*
 * Shows the current volume as a short toast holding a level view near the bottom of the screen.
 */
package core.feature.main.view.video;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.video.VolumnView;

public class VolumeToast {
    public Context context;
    public VolumnView volumnView;
    public Toast toast;
    public VolumeToast(Context context) {
        this.context = context;

    }

    public void showVolume(float currentVolume){
        // The toast and its layout are built on the first call only and kept in fields. Later
        // calls just set the new level on the same VolumnView and show it again, 100 pixels above
        // the bottom edge.
        if (toast == null){
            toast = new Toast(context);
            View v = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumnView = (VolumnView) v.findViewById(R.id.volumnView);
            toast.setView(v);
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        volumnView.setProgress(currentVolume);
        toast.show();
    }
}
