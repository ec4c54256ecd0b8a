/*
 * Decodes a raw resource with Movie and draws the frame for the time elapsed since the first draw,
 * scaled to fit. It invalidates after each draw so drawing repeats. When decoding fails or gives
 * an empty size, it falls back to ImageView's own drawing of the resource.
 */
package com.nordetor.mjjqseyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Plays an animated GIF resource in a loop; a resource that is no GIF is shown as a still picture. */
public class GifView extends ImageView {
    private Movie movie;
    private long startTime;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        // 0 means not yet started, so the next onDraw takes its own time as the start and the loop
        // begins from the first frame.
        startTime = 0;
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            movie = null;
            setImageResource(resId);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) startTime = now;
        // A GIF that reports no duration uses 1000 ms, so the modulo never divides by 0. Example:
        // 2500 ms after the start with a 1000 ms GIF shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - startTime) % duration));
        // The smaller ratio keeps the whole frame in view. The frame is drawn from the top-left
        // corner, so spare space falls right or below.
        float scale = Math.min(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        invalidate();
    }
}
