/*
 * Tests how the launcher loads a book: choosing another book from the title bar, fetching a book's
 * units, the purchase offer an unpaid book shows and the message for a book with no units. Every
 * start goes through AppRun, which saves the book id, launches Advert and then MainActivity, and
 * idles the looper. The loaded book is held in the static MainApp.currentBook, and its units
 * arrive later, so tests wait for them rather than idling once. The server field comes from
 * Served, and adding an id to its paidBooks changes what the next start sees.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.ui.PurchaseDialog;

@RunWith(RobolectricTestRunner.class)
public class BookTest extends Served {

    /**
     * Reads the title bar; tests compare it to tell which book a start has loaded.
     */
    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvBarTitle)).getText().toString();
    }

    @Test
    public void chooseBookReloadsHomeForIt() {
        MainActivity activity = AppRun.start();
        // The start shows a dialog that is dismissed before the title bar is tapped; if no dialog
        // were shown, this line would fail on null.
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.llTitleBar).performClick();
        AppRun.idle();
        ListView books = activity.findViewById(R.id.lvBooks);
        // The book list is filled from a reply that arrives later, so the test waits for an
        // adapter holding exactly two books.
        assertTrue(AppRun.waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() == 2));
        assertEquals("SelectBook", activity.currentPage.pageName);
        assertEquals("四年级下册  小学英语 外研版", books.getAdapter().getItem(1));
        books.performItemClick(null, 1, 1);
        // Choosing a book does not swap the page in place: it starts Advert again, and the test
        // takes that intent from the shadow and launches it itself.
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertEquals(Advert.class.getName(), reload.getComponent().getClassName());

        MainActivity reloaded = AppRun.main(Robolectric.buildActivity(Advert.class, reload).setup().get());
        assertEquals("四年级下册", title(reloaded));
        assertEquals("小学英语 外研版", ((TextView) reloaded.findViewById(R.id.tvSubBarTitle)).getText().toString());
        HomeFragment home = (HomeFragment) reloaded.currentPage;
        String[] tiles = {"单词学习", "听写助手", "爱背单词", "同步练习", "国际音标"};
        assertEquals(tiles.length, home.functionItems.size());
        for (int i = 0; i < tiles.length; i++) assertEquals(tiles[i], home.functionItems.get(i).title);
        assertEquals(View.VISIBLE, reloaded.findViewById(R.id.llToolbar).getVisibility());
        ((DrawerLayout) reloaded.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        AppRun.idle();
        NavigationView nav = reloaded.findViewById(R.id.nav_view);
        assertEquals("ID：E0-B2", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvUserID)).getText().toString());
    }

    @Test
    public void homeAsksForTheUnitsOnce() {
        MainActivity activity = AppRun.start(126);
        // The units come back asynchronously; waitFor idles the main looper until they are set or
        // 30 s pass.
        assertTrue(AppRun.waitFor(() -> MainApp.currentBook.units != null));
        assertEquals(2, MainApp.currentBook.units.size());
        assertEquals("Unit 2 Colours", MainApp.currentBook.units.get(1).fullName);
        // User type 0 is what an unpaid book gets; activationDecidesTheOffer sees 101 once the
        // book is paid.
        assertEquals(0, MainApp.currentBook.units.get(1).userType);
        assertEquals("三年级上册", title(activity));
        assertEquals(10, ((GridView) activity.findViewById(R.id.gvFunctions)).getAdapter().getCount());
    }

    @Test
    public void activationDecidesTheOffer() {
        MainActivity locked = AppRun.start(126);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        assertEquals("购买", locked.backMenuItem.getTitle().toString());
        // its units have arrived before the book is paid, so they can't come in after the new ones
        assertTrue(AppRun.waitFor(() -> MainApp.currentBook.units != null));

        server.paidBooks.add(126);
        // Clears the dialog from the first start, so the null check below sees only what the paid
        // start shows.
        ShadowDialog.reset();
        MainActivity paid = AppRun.start(126);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("退出", paid.backMenuItem.getTitle().toString());
        assertTrue(AppRun.waitFor(() -> MainApp.currentBook.units != null));
        assertEquals(101, MainApp.currentBook.units.get(1).userType);
    }

    @Test
    public void serverErrorIsShownAndHomeStays() {
        // Book 2 has no units on the server: a toast appears, the units stay null, and home keeps
        // its title and five tiles without the activity finishing.
        MainActivity activity = AppRun.start(2);
        assertTrue(AppRun.waitFor(() -> "这本课本还没有单元内容。".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(MainApp.currentBook.units);
        assertEquals("四年级下册", title(activity));
        assertEquals(5, ((GridView) activity.findViewById(R.id.gvFunctions)).getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }
}
