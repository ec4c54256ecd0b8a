package app.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;

/** The offer to buy (activate) the current book; buying opens the payment screen (id_goBuy). */
public class PurchaseDialog extends AlertDialog {
    public PurchaseDialog(Activity activity) {
        super(activity);
        setTitle("激活课本");
        setMessage("本课本尚未激活，购买激活后即可学习全部内容。");
        setButton(BUTTON_POSITIVE, "立即购买",
                (dialog, which) -> ((MainActivity) activity).navController.navigate(R.id.id_goBuy));
        setButton(BUTTON_NEGATIVE, "稍后再说", (DialogInterface.OnClickListener) null);
    }
}
