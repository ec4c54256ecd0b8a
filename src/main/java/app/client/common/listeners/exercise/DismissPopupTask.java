/*
 * Dismisses the popup held on the given UnitList and clears that field; if no popup is shown, it
 * does nothing.
 */
package app.client.common.listeners.exercise;

import android.widget.PopupWindow;

import com.nordetor.mjjqseyytbx.columns.UnitList;

/**
 * 关闭 exerUnit（UnitList，页面 "ExerUnit"）的提示弹窗并置空.
 */
public class DismissPopupTask implements Runnable {

    public final UnitList unit;

    public DismissPopupTask(UnitList unit) {
        this.unit = unit;
    }

    @Override
    public void run() {
        if (unit.popupWindow != null) {
            unit.popupWindow.dismiss();
            // With the field cleared, a second run finds null and does nothing.
            unit.popupWindow = null;
        }
    }
}
