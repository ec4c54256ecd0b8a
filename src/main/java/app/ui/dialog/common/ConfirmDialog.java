package app.ui.dialog.common;

import android.app.AlertDialog;
import android.content.Context;

/** A question with OK (pos 1) and cancel (pos 0); the listener gets the position, tag and text. */
public class ConfirmDialog extends AlertDialog {
    public interface OnConfirmListener {
        void onConfirm(int pos, int tag, String text);
    }

    public ConfirmDialog(Context context, String message, String title, String text, int tag, OnConfirmListener listener) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "确定", (d, w) -> listener.onConfirm(1, tag, text));
        setButton(BUTTON_NEGATIVE, "取消", (d, w) -> listener.onConfirm(0, tag, text));
    }
}
