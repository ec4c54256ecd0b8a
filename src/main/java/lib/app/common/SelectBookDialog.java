package lib.app.common;

import android.app.AlertDialog;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;

/** Asks the user to choose a textbook first and leads to the book selection. */
public class SelectBookDialog extends AlertDialog {
    public SelectBookDialog(MainActivity activity) {
        super(activity);
        setTitle("请先选择课本");
        setMessage("您尚未选择课本，选择课本后才能开始学习。");
        setButton(BUTTON_POSITIVE, "去选择", (d, w) -> {
            activity.playClickSound();
            activity.navController.navigate(R.id.id_selectBook, null, null);
        });
        setButton(BUTTON_NEGATIVE, "取消", (d, w) -> { });
    }
}
