package com.nordetor.mjjqseyytbx.utilitis;

import app.shared.core.anim.SwitchAnimationListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Random;

/**
 * ImageView that cycles through resource ids with a fade. setImageIds shows the first image, which
 * is random when shuffle is set, and startSwitching posts a SwitchTask 5.5 seconds later. Each
 * task fades the view out over 830 ms and hands itself to a SwitchAnimationListener. Without
 * looping or shuffle it stops at the last id: with three ids, once currentIndex reaches 2 no
 * further fade starts.
 */
public class AutoSwitchImageView extends androidx.appcompat.widget.AppCompatImageView {
    public int[] imageIds;
    public boolean looping, shuffle;
    public int currentIndex;
    public SwitchTask switchTask;

    public AutoSwitchImageView(Context context) {
        super(context,null);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public AutoSwitchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AutoSwitchImageView setImageIds(int[] imageIds) {
        this.imageIds = imageIds;
        // With shuffle on and 4 ids, the start index is a random value from 0 to 3; an empty array
        // gives index 0 and leaves the current image in place.
        currentIndex = shuffle && imageIds.length > 0 ? new Random().nextInt(imageIds.length) : 0;
        if(imageIds.length>0) {
            setImageResource(imageIds[currentIndex]);
        }
        return this;
    }

    public void startSwitching() {
        if(imageIds==null || imageIds.length==0) return;
        // Cancels any pending task first, so repeated calls keep at most one task queued.
        if(switchTask!=null) {
            removeCallbacks(switchTask);
            switchTask = null;
        }
        switchTask = new SwitchTask();
        postDelayed(switchTask, 5500);
    }
    public void stopSwitching() {
        if(switchTask!=null) {
            removeCallbacks(switchTask);
            switchTask = null;
        }
    }

    public class SwitchTask implements Runnable {
        @Override
        public void run() {
            if(shuffle || currentIndex != imageIds.length - 1 || looping) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f); // 设置透明度动画
                // Fill-after keeps the view transparent once the fade ends instead of snapping
                // back to opaque.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(830); // 设置动画时长
                startAnimation(alphaAnimation);
                alphaAnimation.setAnimationListener(new SwitchAnimationListener(AutoSwitchImageView.this, this));
            }else{
                removeCallbacks(this);
            }
        }
    }
}
