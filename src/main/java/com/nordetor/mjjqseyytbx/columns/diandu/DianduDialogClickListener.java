/*
 * Builds a dialog from the host's activity, navigation controller, title and message on each
 * click, then shows it at 88% of the screen width with height fitted to its content.
 */
package com.nordetor.mjjqseyytbx.columns.diandu;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.nordetor.mjjqseyytbx.application.MainApp;

public final class DianduDialogClickListener implements View.OnClickListener {
  public final DianduMain host;

  public DianduDialogClickListener(DianduMain host) {
    this.host = host;
  }

  @Override
  public void onClick(View v) {
    DianduDialog dianduDialog = new DianduDialog(host.activity,
      new DialogListenerFactory.DialogButtonListener(21, this), host.navController, host.titleText, host.messageText);
    Dialog dialog = dianduDialog.dialog;
    // If the dialog or its window is missing, nothing is shown; width example: a 1080-pixel screen
    // gives (int) 950.4 = 950.
    if (dialog != null && dialog.getWindow() != null) {
      dialog.getWindow().setContentView(dianduDialog.contentView);
      dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
      // Not cancelable, so the back key does not dismiss it.
      dialog.setCancelable(false);
      dialog.show();
    }
  }
}
