/*
 * Robolectric tests of what a user meets at start: the home page with no textbook chosen, the
 * purchase offer, the navigation drawer, the back-key exit steps, and the advert screen's
 * countdown around a tapped ad. Most tests get their activity from AppRun.start. The ad test
 * instead puts one entry into MainApp.userSettings before it builds Advert directly with an
 * Intent.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import com.nordetor.mjjqseyytbx.application.MainApp;

import app.base.data.model.AppSettings;
import app.core.ui.PurchaseDialog;
import app.ui.dialog.common.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWithoutBookShowsHomeAndTheOffer() {
        MainActivity activity = AppRun.start();
        assertEquals("请点击选择您的课本", ((TextView) activity.findViewById(R.id.tvBarTitle)).getText().toString());
        assertEquals("您尚未选择课本", ((TextView) activity.findViewById(R.id.tvSubBarTitle)).getText().toString());
        // With no book there are no function tiles, so the grid's adapter holds zero items.
        assertEquals(0, ((GridView) activity.findViewById(R.id.gvFunctions)).getAdapter().getCount());
        assertEquals("HOME", activity.currentPage.pageName);

        // No call in this test opens the offer, so the PurchaseDialog is shown by the start
        // itself; getLatestDialog returns the last dialog created.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PurchaseDialog && offer.isShowing());
        offer.dismiss();
        // Once the offer is dismissed, the toolbar's back action reads "购买", and performing that
        // action opens the offer again.
        assertEquals("购买", activity.backMenuItem.getTitle().toString());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_menu_back, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        // The inequality with offer shows that a new PurchaseDialog was made, not the dismissed
        // one shown again.
        assertTrue(ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void drawerShowsUserAndItems() {
        MainActivity activity = AppRun.start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, and the idle that follows lets the header and menu
        // settle before they are read.
        drawer.openDrawer(GravityCompat.START, false);
        AppRun.idle();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("ID：E0-B0", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvUserID)).getText().toString());
        Menu menu = nav.getMenu();
        assertEquals("使用设置", menu.getItem(0).getTitle().toString());
        assertEquals("应用信息", menu.getItem(1).getTitle().toString());
        String[] titles = {"激活使用", "选择课本", "系统设置", "联系我们", "产品信息", "应用市场"};
        for (int i = 0; i < 6; i++) {
            // The six titles fall into two groups of three, so i / 3 picks the group and i % 3 the
            // item; for example, i = 4 gives group 1, item 1, "产品信息".
            assertEquals(titles[i], menu.getItem(i / 3).getSubMenu().getItem(i % 3).getTitle().toString());
        }
    }

    @Test
    public void thirdBackOnHomeAsksToExit() {
        MainActivity activity = AppRun.start();
        ShadowDialog.getLatestDialog().dismiss();
        // The same ACTION_DOWN event is sent three times, and each press gets a different
        // response.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // getTextOfLatestToast is null while no toast has been shown, so the first press makes no
        // toast; the second warns, and the third opens the exit confirmation.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次返回键将退出程序。", ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ConfirmDialog && exit.isShowing());
        assertNotNull(((AlertDialog) exit).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void tappedAdHoldsTheStartUntilTheUserComesBack() {
        AppRun.installMedia();
        // One ad entry of kind 1, whose key is a web address, becomes the only item in adEntries.
        AppSettings.CacheEntry ad = new AppSettings.CacheEntry();
        ad.kind = 1;
        ad.key = "https://ad.example/";
        MainApp.userSettings.adEntries = new ArrayList<>();
        MainApp.userSettings.adEntries.add(ad);
        Intent withAd = new Intent(RuntimeEnvironment.getApplication(), Advert.class).putExtra("hasadv", 1);

        // setup() takes Advert through create, start and resume.
        ActivityController<Advert> run = Robolectric.buildActivity(Advert.class, withAd).setup();
        run.get().findViewById(R.id.btGoAdv).performClick();
        // The tap on the ad button starts an ACTION_VIEW activity, the outside viewer for the ad's
        // key.
        assertEquals(Intent.ACTION_VIEW, shadowOf(run.get()).getNextStartedActivity().getAction());
        // Ten seconds pass while Advert is paused and stopped, and no next activity is started, so
        // the countdown waits while the user is away.
        run.pause().stop();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(run.get()).peekNextStartedActivity());
        // After Advert is restarted and resumed, AppRun.main runs on it.
        run.restart().start().resume();
        AppRun.main(run.get());

        // an ad that opens no page does not hold the countdown
        ad.clickAction = 1;
        // The second Advert uses the same Intent but is never paused or stopped. The ten seconds
        // run with it in the foreground before AppRun.main runs on it.
        run = Robolectric.buildActivity(Advert.class, withAd).setup();
        run.get().findViewById(R.id.btGoAdv).performClick();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        AppRun.main(run.get());
    }
}
