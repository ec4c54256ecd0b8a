package app.ui.dialog.wechat;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * WeChat QR login through the WeChat open SDK: shows the QR code the SDK gets for the server's
 * signed request (code = signature, scope, state = nonce) and reports the auth code when the user
 * has scanned and confirmed it.
 */
public class WechatLogin extends AlertDialog implements OAuthListener {
    public interface WechatLoginCallback {
        void onAuthFinished(OAuthErrCode errCode, String authCode);
    }

    private final WechatLoginCallback callback;
    private final ImageView qrView;
    private final IDiffDevOAuth oauth = DiffDevOAuthFactory.getDiffDevOAuth();

    public WechatLogin(Context context, String code, String scope, String state, WechatLoginCallback callback) {
        super(context);
        this.callback = callback;
        setTitle("请用微信扫码登录");
        qrView = new ImageView(context);
        setView(qrView);
        setOnDismissListener(d -> oauth.stopAuth());
        oauth.auth(MainApp.appId, scope, state, String.valueOf(System.currentTimeMillis() / 1000), code, this);
    }

    @Override
    public void onAuthGotQrcode(String path, byte[] image) {
        qrView.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    @Override
    public void onQrcodeScanned() {
        setTitle("扫码成功，请在微信中确认");
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        dismiss();
        callback.onAuthFinished(errCode, authCode);
    }
}
