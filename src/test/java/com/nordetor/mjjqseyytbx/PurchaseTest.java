/*
 * Tests the paths to payment and to the app market in book 126. A purchase offer or a menu item
 * starts Qcodepay, whose two QR codes are decoded with ZXing. Completing a trade goes back through
 * Advert to a new MainActivity, whose menu label and dialog show whether the book is now paid.
 * AppMarket is reached from the menu or from a home banner, and its rows' screenshots, QR code and
 * store button are inspected. payment, advertFrom and market wrap the repeated launch-and-wait
 * steps; the `server` field from Served records paid books.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.AppMarket;
import com.nordetor.mjjqseyytbx.columns.HomeFragment;
import com.nordetor.mjjqseyytbx.qcode.Qcodepay;
import com.nordetor.mjjqseyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.base.data.model.AppSettings;
import app.core.ui.PurchaseDialog;
import standin.Payments;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseTest extends Served {
    @After
    public void forgetHistory() {
        // The banner test puts ad entries into the shared MainApp.userSettings; clearing them
        // keeps its banner out of later tests.
        MainApp.userSettings.adEntries = null;
    }

    /** The Qcodepay that MainActivity opened, once both pay codes show. */
    private static Qcodepay payment(MainActivity main) {
        // getNextStartedActivity takes the intent off the queue, so each payment call sees its own
        // launch.
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals(Qcodepay.class.getName(), pay.getComponent().getClassName());
        // The sale price of "30" matches the fee=30.00 encoded in the first QR code.
        assertEquals("30", pay.getStringExtra("saleprice"));
        // Robolectric only records started intents, so the payment activity is built and set up by
        // hand from the recorded intent.
        Qcodepay q = Robolectric.buildActivity(Qcodepay.class, pay).setup().get();
        // Both codes appear only after background work, so the test waits until both images are
        // visible.
        assertTrue(AppRun.waitFor(() -> q.wxCodeImage.getVisibility() == View.VISIBLE
                && q.aliCodeImage.getVisibility() == View.VISIBLE));
        assertEquals("微信扫码付款", q.wxStatusText.getText().toString());
        assertEquals("支付宝扫码付款", q.aliStatusText.getText().toString());
        return q;
    }

    /** The text a QR code bitmap holds (its transparent background read as white). */
    private static String qrText(Drawable drawable) throws Exception {
        // Throws ClassCastException if the image is not a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) drawable).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        // Pixels with alpha below 128 become white; a fully transparent pixel such as 0x00000000
        // would otherwise read as black and hide the code's dark modules.
        for (int i = 0; i < px.length; i++) if (Color.alpha(px[i]) < 128) px[i] = Color.WHITE;
        // Throws NotFoundException if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    private static Advert advertFrom(android.app.Activity activity) {
        // Advert is started after asynchronous work; peek waits without taking the intent off the
        // queue, and the next line takes it.
        assertTrue(AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent advert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Advert.class.getName(), advert.getComponent().getClassName());
        // The default of -1 makes a missing hasadv extra fail as well as a wrong value.
        assertEquals(0, advert.getIntExtra("hasadv", -1));
        return Robolectric.buildActivity(Advert.class, advert).setup().get();
    }

    private static AppMarket market(MainActivity main, int rows) {
        AppRun.idle();
        AppMarket market = (AppMarket) main.currentPage;
        // Ready once the popup field is null and the adapter holds exactly the expected number of
        // apps.
        assertTrue(AppRun.waitFor(() -> market.popupWindow == null && market.adapter.getCount() == rows));
        assertEquals("应用市场", ((TextView) main.findViewById(R.id.tvSubBarTitle)).getText().toString());
        return market;
    }

    private static View row(AppMarket market, int position) {
        ListView list = market.rootView.findViewById(R.id.lvApps);
        // Builds a fresh row from the adapter with no recycled view, so the checks do not depend
        // on the list having laid out its children.
        return market.adapter.getView(position, null, list);
    }

    @Test
    public void buyFromTheOfferUnpaidStaysLocked() throws Exception {
        MainActivity main = AppRun.start(126);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Qcodepay q = payment(main);
        String wx = qrText(q.wxCodeImage.getDrawable());
        // The message argument shows the decoded text if the prefix check fails; the URL carries
        // the trade number, the book and the fee.
        assertTrue(wx, wx.startsWith("https://pay.service.example/wxpay/" + q.wxTradeNo + "?book=126&fee=30.00"));
        assertTrue(qrText(q.aliCodeImage.getDrawable()).contains("/alipay/" + q.aliTradeNo + "?"));

        q.wxCompleteButton.performClick();
        // No payment was marked on the server, so completing the trade leads to the error text and
        // the book stays unpaid.
        assertTrue(AppRun.waitFor(() -> "支付出现问题，请稍后再试，点击返回。".equals(q.wxCompleteButton.getText().toString())));
        assertFalse(server.paidBooks.contains(126));
        // the next tap goes back through Advert, and the book is still offered for sale
        q.wxCompleteButton.performClick();
        // Clears the recorded dialogs so that the latest dialog can only come from the new
        // MainActivity.
        ShadowDialog.reset();
        MainActivity again = AppRun.main(advertFrom(q));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        assertEquals("购买", again.backMenuItem.getTitle().toString());
    }

    @Test
    public void paidTradeReturnsThroughAdvertActivated() {
        MainActivity main = AppRun.start(126);
        ShadowDialog.getLatestDialog().dismiss();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_activateuse, 0);
        Qcodepay q = payment(main);
        // Marks the trade as paid on the server before the completion click, so the status check
        // finds it paid.
        Payments.markPaid(server, q.aliTradeNo);
        q.aliCompleteButton.performClick();
        assertTrue(AppRun.waitFor(() -> "支付成功，正在返回。如未能返回请点击。".equals(q.aliCompleteButton.getText().toString())));
        ShadowDialog.reset();
        Advert advert = advertFrom(q);
        // The first MainActivity is finishing by now, and a fresh one is built from the Advert
        // activity.
        assertTrue(main.isFinishing());
        MainActivity paid = AppRun.main(advert);
        // A paid book shows no purchase offer, and the back menu item takes the exit label instead
        // of the buy label.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("退出", paid.backMenuItem.getTitle().toString());
        assertTrue(MainApp.currentBook.isLoaded);
        // the book reloaded: its locked units are open now
        assertTrue(AppRun.waitFor(() -> MainApp.currentBook.units != null && MainApp.currentBook.units.get(1).userType == 101));
    }

    @Test
    public void marketListsTheAppsWithScreenshotsAndTheirCodes() throws Exception {
        MainActivity main = AppRun.start(126);
        ShadowDialog.getLatestDialog().dismiss();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_market, 0);
        // The stub market has two apps, and their screenshots are saved under the app folder of
        // filesDir.
        AppMarket market = market(main, 2);
        assertEquals("AppMarket", market.pageName);
        assertTrue(new File(MainApp.filesDir, "app/wordgarden3.png").isFile());

        View row = row(market, 0);
        assertEquals("单词花园", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());
        ViewPager pager = row.findViewById(R.id.vpAppImg);
        assertEquals(3, pager.getAdapter().getCount());
        // Every page of the first app's pager is an ImageView holding a decoded bitmap.
        for (ImageView shot : ((AppMarket.AppListAdapter.ImagePagerAdapter) pager.getAdapter()).views) {
            assertNotNull(((BitmapDrawable) shot.getDrawable()).getBitmap());
        }
        assertEquals(3, ((PagerIndicator) row.findViewById(R.id.piAppImg)).pageCount);
        assertEquals(2, ((ViewPager) row(market, 1).findViewById(R.id.vpAppImg)).getAdapter().getCount());

        TextView code = row.findViewById(R.id.tvQcode);
        // Index 3 of getCompoundDrawables is the bottom drawable, in the order left, top, right,
        // bottom.
        String url = qrText(code.getCompoundDrawables()[3]);
        assertTrue(url, url.startsWith("https://app.service.example/v3/Ufiles/download?api=3&appid="));
        // The download URL must end in a sign parameter of exactly 40 uppercase hex characters.
        assertTrue(url, url.contains("&filename=wordgarden.apk&funcid=97&") && url.matches(".*&sign=[0-9A-F]{40}"));
        code.performClick();
        PopupWindow big = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(big.isShowing());
        // The enlarged popup must show the very same drawable object as the row's code.
        assertEquals(code.getCompoundDrawables()[3], ((ImageView) big.getContentView().findViewById(R.id.ivBigimg)).getDrawable());
    }

    @Test
    public void bannerOpensTheMarketForItsAppWithoutAStore() throws Exception {
        // A banner entry whose key names the app's package and whose value names the image file
        // copied below.
        AppSettings.CacheEntry banner = new AppSettings.CacheEntry();
        banner.key = "com.example.mathpark";
        banner.value = "banner1.png";
        banner.kind = 101;
        banner.clickAction = 1;
        MainApp.userSettings.adEntries = new ArrayList<>();
        MainApp.userSettings.adEntries.add(banner);
        File advs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "advs");
        advs.mkdirs();
        // The banner image is looked up under the advs folder by the entry's value.
        Files.copy(new File("stubs/data/files/market/mathpark1.png").toPath(), new File(advs, "banner1.png").toPath());

        MainActivity main = AppRun.start(126);
        ShadowDialog.getLatestDialog().dismiss();
        ((HomeFragment) main.currentPage).bannerViews.get(0).performClick();
        View row = row(market(main, 1), 0);
        assertEquals("口算乐园", ((TextView) row.findViewById(R.id.tvAppTitle)).getText().toString());

        // Makes startActivity throw ActivityNotFoundException when no activity can take the
        // intent, so the store button reaches its no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((Button) row.findViewById(R.id.btMarket)).performClick();
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast());
    }
}
