package app.shared.core.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.nordetor.mjjqseyytbx.utilitis.AutoSwitchImageView;

import java.util.Random;

/**
 * Ends one fade-out of an AutoSwitchImageView: shows the next image (a random one when shuffling,
 * else the following one, back to the first after the last), fades it in and queues the next
 * switch 5500 ms later.
 */
public class SwitchAnimationListener implements Animation.AnimationListener {
    private final AutoSwitchImageView view;
    private final AutoSwitchImageView.SwitchTask task;

    public SwitchAnimationListener(AutoSwitchImageView view, AutoSwitchImageView.SwitchTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int count = view.imageIds.length;
        view.currentIndex = view.shuffle ? new Random().nextInt(count) : (view.currentIndex + 1) % count;
        view.setImageResource(view.imageIds[view.currentIndex]);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(830);
        view.startAnimation(fadeIn);
        if (view.switchTask == task) view.postDelayed(task, 5500);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
