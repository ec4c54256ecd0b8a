/*
 * ScrollView for use inside another scrolling parent: every time it checks whether to intercept a
 * touch, it asks its ancestors not to intercept, so the parent can't take over its drags. The
 * interception decision itself is left to ScrollView.
 */
package com.nordetor.mjjqseyytbx.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ChildScrollView extends ScrollView {

    public ChildScrollView(Context context) {
        this(context, null);
    }

    public ChildScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 告诉父view，我的单击或滑动我自行处理，不要阻碍我
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }
}
