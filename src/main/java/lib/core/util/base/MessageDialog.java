package lib.core.util.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with buttons. The listener gets the button pressed (1 = OK, 0 = cancel) with args, or
 * onClosed when the dialog is closed without a button (back key, or a touch outside when allowed).
 */
public class MessageDialog extends AlertDialog {
    public enum ButtonMode { OK_CANCEL }

    public interface DialogListener {
        void onButton(Dialog dialog, int which, Object args);

        void onItem(Dialog dialog, int which, Object args);

        void onClosed(Dialog dialog, Object args);
    }

    public MessageDialog(Context context, String title, String message, ButtonMode mode, DialogListener listener,
                         boolean closeOnTouchOutside, boolean cancelable, Object args) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> listener.onButton(this, 1, args));
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> listener.onButton(this, 0, args));
        setCancelable(cancelable);
        setCanceledOnTouchOutside(closeOnTouchOutside);
        setOnCancelListener((DialogInterface dialog) -> listener.onClosed(this, args));
    }
}
