/*
 * Shows WeChat and Alipay payment QR codes for a sale price passed in the launching Intent, then
 * checks the payment once the user confirms. onCreate fires two code requests; onDataLoaded cases
 * 47 and 48 store each trade number and draw its QR code. A confirm button sends query 9 or 12
 * with the stored trade number through MainApp.payState.tradeNo, and cases 9 and 12 rewrite that
 * button's label. From then on, a click on that button, like most other outcomes, goes through
 * openAdvertDelayed, which closes all activities and opens Advert.
 */
package com.nordetor.mjjqseyytbx.qcode;

import app.audio.util.convert.AudioConverter;
import app.common.util.file.FileUtils;
import core.app.shared.common.ApiRequest;
import lib.core.util.base.MessageDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.Advert;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

public class Qcodepay extends BaseActivity {

    /**
     * The button's label doubles as its state: only the label set in onCreate sends the status
     * query, and any other label treats the click as a request to leave.
     */
    public class WxCompleteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button btn=(Button)v;
            String orgWXtitle="完成支付后请点击确认";
            if (btn.getText().toString().equals(orgWXtitle)){
                String tradeno=wxTradeNo;
                // wxTradeNo stays null until case 47 arrives, so an early click does nothing
                // instead of sending a query with no trade number.
                if ((tradeno==null)||(tradeno.length()<=0)){
                    return;
                }
                // The query reads its trade number from shared app state, not from a parameter, so
                // it must be set before send.
                MainApp.payState.tradeNo=wxTradeNo;
                ApiRequest ar=new ApiRequest(Qcodepay.this);
                String func=String.valueOf(9);
                ar.send(func);
            }else{
                // Reached after case 9 has replaced the label with a success or failure message,
                // so a second click leaves even if the automatic return did not happen.
                openAdvertDelayed(500);
            }
        }
    }

    /**
     * Same label-driven behaviour as WxCompleteListener, for the Alipay trade number and query 12.
     */
    public class AliCompleteListener implements  View.OnClickListener{
        @Override
        public void onClick(View v) {
            Button btn=(Button)v;
            String orgTitle="完成支付后请点击确认";
            if (btn.getText().toString().equals(orgTitle)){
                String tradeno=aliTradeNo;
                if ((tradeno==null) ||(tradeno.length()<=0)) return;
                MainApp.payState.tradeNo=aliTradeNo;
                ApiRequest ar=new ApiRequest(Qcodepay.this);
                String func=String.valueOf(12);
                ar.send(func);
            }else{
                openAdvertDelayed(500);
            }
        }
    }

    /**
     * Filled from index 2 of the case 47 response and read by WxCompleteListener; aliTradeNo plays
     * the same role for case 48 and AliCompleteListener.
     */
    public String wxTradeNo;
    public String aliTradeNo;

    public ImageView wxCodeImage;
    public ImageView aliCodeImage;
    public Button wxCompleteButton;
    public Button aliCompleteButton;
    public TextView wxStatusText;
    public TextView aliStatusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);
        Intent agr=getIntent();
        // May be null if the caller did not supply it; it is passed on to both requests unchanged.
        String saleprice=agr.getStringExtra("saleprice");

        // request the WeChat pay code
        ApiRequest ar=new ApiRequest(this);
        // Both requests carry the same book fields, sale price and device id, and differ only in
        // funcid and URL; the funcid numbers match the cases in onDataLoaded.
        HashMap apiargs=FileUtils.mapOf("funcid",String.valueOf(47));
        FileUtils.putFrom(MainApp.currentBook.bookId,apiargs,"bookid","marketid","E");
        apiargs.put("saleprice",saleprice);
        apiargs.put("deviceid",MainApp.deviceId);
        ar.setParams(apiargs);
        ar.method=1;
        ar.url="https://app.payhost.example/v3/WXpay/getpaycode";
        ar.executeOnExecutor(ApiRequest.EXECUTOR);

        // request the Alipay pay code
        ar=new ApiRequest(Qcodepay.this);
        apiargs=FileUtils.mapOf("funcid",String.valueOf(48));
        FileUtils.putFrom(MainApp.currentBook.bookId,apiargs,"bookid","marketid","E");
        apiargs.put("saleprice",saleprice);
        apiargs.put("deviceid",MainApp.deviceId);
        ar.setParams(apiargs);
        ar.method=1;
        ar.url="https://app.payhost.example/v3/ALIpay/getpaycode";
        ar.executeOnExecutor(ApiRequest.EXECUTOR);

        wxCodeImage=findViewById(R.id.ivWXCode);
        aliCodeImage=findViewById(R.id.ivALICode);
        wxCompleteButton=(Button)findViewById(R.id.btWXComplete);
        aliCompleteButton=(Button)findViewById(R.id.btAliComplete);
        wxStatusText=(TextView)findViewById(R.id.tvWXCode);
        aliStatusText=(TextView)findViewById(R.id.tvALICode);

        // The same text is compared in both listeners, so changing it here means changing it there
        // too.
        wxCompleteButton.setText("完成支付后请点击确认");
        wxCompleteButton.setOnClickListener(new WxCompleteListener());

        aliCompleteButton.setText("完成支付后请点击确认");
        aliCompleteButton.setOnClickListener(new AliCompleteListener());

        // The images stay hidden, and the status texts show the waiting message, until the
        // matching response succeeds.
        wxCodeImage.setVisibility(View.INVISIBLE);
        aliCodeImage.setVisibility(View.INVISIBLE);

        wxStatusText.setText("正在生成付款码");
        aliStatusText.setText("正在生成付款码");
    }

    /**
     * The Handler binds to the calling thread's looper, so the delayed start runs on that thread.
     * Each call posts its own task, and no earlier post is cancelled. Activities are closed before
     * Advert starts with hasadv 0.
     */
    public final void openAdvertDelayed(int delay){
        Handler hd=new Handler();
        hd.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainApp.app.finishAllActivities();
                Intent agr=new Intent(getApplicationContext(),Advert.class);
                agr.putExtra("hasadv",0);
                Qcodepay.this.startActivity(agr);
            }
        },delay);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so a flag of 1 sends the
        // user to Advert after 500 ms before any payment is made.
        int isadv=AudioConverter.getAdvertFlag(this);
        if (isadv==1){
            openAdvertDelayed(500);
        }
    }

    /**
     * Each case reads fixed indices of dataArray with defaults, so a short array gives -1, 0 or
     * empty strings rather than an exception.
     */
    @Override
    public void onDataLoaded(final int api, final String resultDescription, final JSONArray dataArray, final String tag, final byte[] rawData) {
        final MessageDialog.ButtonMode dialogType = MessageDialog.ButtonMode.OK_CANCEL;
        String strOPenad;
        int openAd;
        String strInfo;
        String fn;
        switch (api){
            case 47 : {
                int resultcode=dataArray.optInt(0,-1);
                String resultword=dataArray.optString(1,"");
                wxTradeNo=dataArray.optString(2,"");
                String qrcode=dataArray.optString(3,"");
                // The response needs both code 0 and the word success, in any case; otherwise the
                // image stays hidden and the status text keeps its waiting message.
                if ((resultcode!=0)|| !resultword.equalsIgnoreCase("success")){
                    return;
                }
                // The brand icon is loaded at the QR size and passed with 0.20F, which
                // createQrCode receives as the logo's relative size inside the 400 by 400 code.
                Bitmap bmpWX= AudioConverter.loadBitmap(this,R.drawable.ic_wechatg,400,400,true);
                Bitmap codeimage=AudioConverter.createQrCode(qrcode,400,
                        400, "UTF-8", "H", "1",
                        this.getResources().getColor(R.color.colorBlack),
                        this.getResources().getColor(android.R.color.transparent),
                        bmpWX,0.20F
                );

                wxCodeImage.setImageBitmap(codeimage);
                wxCodeImage.setVisibility(View.VISIBLE);
                wxStatusText.setText("微信扫码付款");
            }
            break;
            // Result of the WeChat status query; index 0 is the status, index 1 a flag and indices
            // 2 and 3 the dialog title and message.
            case 9 : {
                strOPenad = dataArray.optString(0, "");
                openAd = dataArray.optInt(1, 0);
                fn = dataArray.optString(2, "");
                strInfo = dataArray.optString(3, "");
                // Only the exact uppercase SUCCESS counts here, unlike case 12, which accepts
                // three status words.
                if (!strOPenad.equals("SUCCESS")) {
                    wxCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                    return;
                }
                wxCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                // Unless the flag is 1, or when it is 1 but the title or message is empty, the
                // activity leaves after one second with no dialog.
                if (openAd != 1) {
                    openAdvertDelayed(1000);
                    return;
                }
                if (TextUtils.isEmpty(fn) || TextUtils.isEmpty(strInfo)) {
                    openAdvertDelayed(1000);
                    return;
                }
                // Every path out of the dialog except button 1 ends in openAdvertDelayed, so the
                // user is not left on this screen.
                MessageDialog dialog=new MessageDialog(Qcodepay.this, fn, strInfo, dialogType, new MessageDialog.DialogListener() {
                    @Override
                    public void onButton(Dialog dialog, int which, Object args) {
                        // Button 1 marks the choice and opens the target through AudioConverter
                        // instead of going to Advert.
                        if (which==1){
                            AudioConverter.markChoice(Qcodepay.this,1);
                            AudioConverter.openTarget(Qcodepay.this);
                        }else{
                            openAdvertDelayed(1000);
                        }
                    }

                    @Override
                    public void onItem(Dialog dialog, int which, Object args) {

                    }

                    @Override
                    public void onClosed(Dialog dialog, Object args) {
                        openAdvertDelayed(1000);
                    }
                },false,true,null);
                dialog.show();
                break;
            }
            // Mirrors case 47 for Alipay: the trade number is kept for AliCompleteListener and the
            // code is drawn with the Alipay icon.
            case 48 : {
                int resultcode = dataArray.optInt(0, -1);
                String resultword =dataArray.optString(1,"");
                aliTradeNo=dataArray.optString(2,"");
                String qrcode=dataArray.optString(3,"");
                if ((resultcode!=0)|| !resultword.equalsIgnoreCase("success")){
                    return;
                }
                Bitmap bmpAli= AudioConverter.loadBitmap(this,R.drawable.ic_alig,400,400,true);
                Bitmap codeimage=AudioConverter.createQrCode(qrcode,400, 400,
                        "UTF-8", "H", "1",
                        this.getResources().getColor(R.color.colorBlack),
                        this.getResources().getColor(android.R.color.transparent),
                        bmpAli,0.20F
                );
                aliCodeImage.setImageBitmap(codeimage);
                aliCodeImage.setVisibility(View.VISIBLE);
                aliStatusText.setText("支付宝扫码付款");
            }
            break;
            case 12 : {
                strOPenad = dataArray.optString(0, "");
                openAd = dataArray.optInt(1, 0);
                fn = dataArray.optString(2, "");
                strInfo = dataArray.optString(3, "");
                // For example, TRADE_FINISHED passes this check, whereas case 9 would treat that
                // same word as a failure.
                if (!(
                           strOPenad.equals("TRADE_SUCCESS")
                        || strOPenad.equals("TRADE_FINISHED")
                        || strOPenad.equals("SUCCESS")
                )){
                    aliCompleteButton.setText("支付出现问题，请稍后再试，点击返回。");
                    return;
                }
                // From here on the flag, the empty-text check and the dialog work as in case 9.
                aliCompleteButton.setText("支付成功，正在返回。如未能返回请点击。");
                if (openAd != 1) {
                    openAdvertDelayed(1000);
                    return;
                }
                if (TextUtils.isEmpty(fn) || TextUtils.isEmpty(strInfo)) {
                    openAdvertDelayed(1000);
                    return;
                }
                MessageDialog dialog=new MessageDialog(Qcodepay.this, fn, strInfo, dialogType, new MessageDialog.DialogListener() {
                    @Override
                    public void onButton(Dialog dialog, int which, Object args) {
                        if (which==1){
                            AudioConverter.markChoice(Qcodepay.this,1);
                            AudioConverter.openTarget(Qcodepay.this);
                        }else{
                            openAdvertDelayed(1000);
                        }
                    }

                    @Override
                    public void onItem(Dialog dialog, int which, Object args) {

                    }

                    @Override
                    public void onClosed(Dialog dialog, Object args) {
                        openAdvertDelayed(1000);
                    }
                },false,true,null);
                dialog.show();
                break;
            }
            default:
                break;
        }
    }
}
