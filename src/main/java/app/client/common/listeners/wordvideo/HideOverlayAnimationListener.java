/*
 * Animation listener that hides FilmPlayPortrait's overlayView only when the animation ends. The
 * overlay stays visible while it animates, then stops taking layout space.
 */
package app.client.common.listeners.wordvideo;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjjqseyytbx.columns.wordvideo.FilmPlayPortrait;

public class HideOverlayAnimationListener extends FilmPlayPortrait.BaseAnimationListener{
    public final FilmPlayPortrait portrait;

    public HideOverlayAnimationListener(FilmPlayPortrait host) {
        super(null);
        portrait = host;
    }
    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE rather than INVISIBLE, so the view is dropped from layout.
        portrait.overlayView.setVisibility(View.GONE);
    }
}
