package com.nordetor.mjjqseyytbx.utilitis;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;

/**
 * A text shown in a popup in the middle of the screen; while it shows, it takes every touch. A
 * tap on it goes to onClick, and onDismiss hears when it closes (also by the back key).
 */
public class TextPopup {
    public final PopupWindow window;
    public final TextView textView;

    public TextPopup(Activity activity, String text, View.OnClickListener onClick, PopupWindow.OnDismissListener onDismiss) {
        View content = View.inflate(activity, R.layout.popup_text, null);
        textView = content.findViewById(R.id.tvPopupText);
        textView.setText(text);
        content.setOnClickListener(onClick);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOnDismissListener(onDismiss);
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void dismiss() {
        window.dismiss();
    }
}
