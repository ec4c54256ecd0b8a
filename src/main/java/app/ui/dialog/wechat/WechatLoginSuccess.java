package app.ui.dialog.wechat;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONArray;

/** Tells the user that the WeChat login succeeded; the reply's first value is the user's name. */
public class WechatLoginSuccess extends AlertDialog {
    public WechatLoginSuccess(Context context, JSONArray data) {
        super(context);
        setTitle("微信登录成功");
        setMessage(data == null ? "" : data.optString(0));
        setButton(BUTTON_POSITIVE, "确定", (d, w) -> { });
    }
}
