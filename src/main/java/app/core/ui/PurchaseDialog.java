package app.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The offer to buy (activate) the current book. */
public class PurchaseDialog extends AlertDialog {
    public PurchaseDialog(Activity activity) {
        super(activity);
        setTitle("激活课本");
        setMessage("本课本尚未激活，购买激活后即可学习全部内容。");
        setButton(BUTTON_POSITIVE, "立即购买", (DialogInterface.OnClickListener) null);
        setButton(BUTTON_NEGATIVE, "稍后再说", (DialogInterface.OnClickListener) null);
    }
}
