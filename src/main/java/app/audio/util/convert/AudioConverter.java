package app.audio.util.convert;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/** Static media, bitmap and screen helpers. */
public class AudioConverter {
    /** Hides the status bar; uiFlags are added to the decor view's system UI flags. */
    public static void setFullScreen(Activity activity, int uiFlags) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | uiFlags);
    }
}
