package com.nordetor.mjjqseyytbx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): runs the launcher, Advert, under Robolectric and saves
 * what each screen shows as target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppRun.installMedia();
        Advert advert = Robolectric.buildActivity(Advert.class).setup().get();
        System.out.println("screen: " + AppRun.screenshot(advert, "advert"));
        AppRun.waitFor(() -> shadowOf(advert).peekNextStartedActivity() != null);
        Intent main = shadowOf(advert).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        AppRun.idle();
        System.out.println("screen: " + AppRun.screenshot(activity, "home"));
    }
}
