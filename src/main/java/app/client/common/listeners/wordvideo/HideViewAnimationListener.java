/*
 * Animation listener that sets FilmPlayPortrait's controlsView to GONE once the animation ends.
 * The controls stay visible throughout the animation itself.
 */
package app.client.common.listeners.wordvideo;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjjqseyytbx.columns.wordvideo.FilmPlayPortrait;

public class HideViewAnimationListener extends FilmPlayPortrait.BaseAnimationListener {
    public final FilmPlayPortrait portrait;

    public HideViewAnimationListener(FilmPlayPortrait host) {
        super(null);
        portrait = host;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hiding here, rather than when the animation starts, lets it play fully.
        portrait.controlsView.setVisibility(View.GONE);
    }
}
