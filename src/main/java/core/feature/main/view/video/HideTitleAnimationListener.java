/*
 * When a hide animation ends, sets the title view to GONE, so it stops taking layout space and
 * touches.
 */
package core.feature.main.view.video;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;

public class HideTitleAnimationListener extends FilmPlayOnActivity.AnimationEndAdapter {
    public final FilmPlayOnActivity activity;
    public HideTitleAnimationListener(FilmPlayOnActivity activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.titleView.setVisibility(View.GONE);
    }
}
