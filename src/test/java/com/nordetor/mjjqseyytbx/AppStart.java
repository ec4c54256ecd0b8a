package com.nordetor.mjjqseyytbx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ContentServer;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): runs the launcher, Advert, under Robolectric against the
 * stand-in server, as a returning user whose chosen book is the sample book 126, and saves what
 * each screen shows as target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ContentServer server = AppRun.serve();
        AppRun.installMedia();
        BookInfo.saveCurBook(RuntimeEnvironment.getApplication(), 126);
        Advert advert = Robolectric.buildActivity(Advert.class).setup().get();
        System.out.println("screen: " + AppRun.screenshot(advert, "advert"));
        AppRun.waitFor(() -> shadowOf(advert).peekNextStartedActivity() != null);
        Intent main = shadowOf(advert).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        AppRun.idle();
        AppRun.waitFor(() -> MainApp.currentBook.units != null);
        ShadowDialog.getLatestDialog().dismiss();
        System.out.println("screen: " + AppRun.screenshot(activity, "home"));
        server.stop();
    }
}
