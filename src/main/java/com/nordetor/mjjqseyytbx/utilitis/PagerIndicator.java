package com.nordetor.mjjqseyytbx.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager: one grey dot per page, and a white dot that follows the current page
 * and the scroll offset. dotWidth is the distance between dot centres in pixels.
 */
public class PagerIndicator extends View {
    public int currentPosition;
    public float positionOffset;
    public int pageCount;
    public int dotWidth = 30;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) return;
        float radius = dotWidth / 4f;
        float cy = getHeight() / 2f;
        float left = (getWidth() - dotWidth * (pageCount - 1)) / 2f;
        paint.setColor(Color.GRAY);
        for (int i = 0; i < pageCount; i++) canvas.drawCircle(left + i * dotWidth, cy, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(left + (currentPosition + positionOffset) * dotWidth, cy, radius, paint);
    }
}
