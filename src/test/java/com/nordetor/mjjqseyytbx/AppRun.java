package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.HomeFragment;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import core.app.shared.common.ApiRequest;
import standin.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app from its launcher, as a user starts it, and waits for what it does. */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the stand-in server and points the app's requests at it. */
    public static ContentServer serve() throws java.io.IOException {
        ContentServer server = ContentServer.start();
        System.setProperty(ApiRequest.SERVER_PROPERTY, server.url());
        return server;
    }

    /** Starts the app with a book chosen earlier (stored as the user's choice). */
    public static MainActivity start(int bookId) {
        BookInfo.saveCurBook(RuntimeEnvironment.getApplication(), bookId);
        return start();
    }

    /** Starts book 126 with its units in, leaves the purchase offer and taps the Home tile with this title. */
    public static MainActivity openTile(String title) {
        MainActivity activity = start(126);
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        assertTrue(waitFor(() -> MainApp.currentBook.units != null));
        HomeFragment home = (HomeFragment) activity.currentPage;
        int tile = 0;
        while (!title.equals(home.functionItems.get(tile).title)) tile++;
        ((GridView) activity.findViewById(R.id.gvFunctions)).performItemClick(null, tile, tile);
        idle();
        return activity;
    }

    /** Starts Advert (the launcher) and returns the MainActivity it opens. */
    public static MainActivity start() {
        installMedia();
        // the effect sounds, which the larger program's loader puts there
        for (String sound : new String[]{"click", "wrong", "right", "sucess", "fail"}) {
            try {
                new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), sound + ".mp3")).close();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        return main(Robolectric.buildActivity(Advert.class).setup().get());
    }

    /** Waits for the running Advert to open MainActivity and starts that. */
    public static MainActivity main(Advert advert) {
        Intent main = waitFor(() -> shadowOf(advert).peekNextStartedActivity() != null)
                ? shadowOf(advert).getNextStartedActivity() : null;
        assertNotNull("Advert opens MainActivity", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    /**
     * Media files play as on a device: a file that is there plays (a WAV for as long as it holds
     * 16 kHz mono PCM, anything else 1 s), a missing one gives the IOException a device gives.
     */
    public static void installMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (path.startsWith("http")) return new ShadowMediaPlayer.MediaInfo(1000, 0);
            File file = new File(path.replaceFirst("^file://", ""));
            if (!file.isFile()) AppRun.<RuntimeException>sneakyThrow(new FileNotFoundException(path));
            int ms = path.endsWith(".wav") ? (int) Math.max(1, (file.length() - 44) / 32) : 1000;
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /**
     * What the microphone hears from now on, in real time: a child reading aloud (a loud 440 Hz
     * tone) or silence.
     */
    public static void microphone(boolean voice) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                int samples = Math.min(size / 2, 320);
                for (int i = 0; i < samples; i++, sample++) {
                    short value = voice ? (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0)) : 0;
                    buffer[offset + 2 * i] = (byte) value;
                    buffer[offset + 2 * i + 1] = (byte) (value >> 8);
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return samples * 2;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Lets the main looper run its due and delayed tasks. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Runs the main looper (and the pool threads' replies) until the condition holds, at most 30 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Saves what the activity's window shows as target/screenshots/<name>.png. */
    public static File screenshot(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
