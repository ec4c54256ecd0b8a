/*
 * Holds drag bookkeeping: a list of views, two indices that start at -1, and the dragged TextView.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import android.widget.TextView;

import java.util.ArrayList;

public final class ExerDragState {
    public final ArrayList views = new ArrayList<>();
    public int selectedIndex = -1;
    public int prevIndex = -1;
    public TextView dragView = null;
    public ExerDragState() {
    }
}
