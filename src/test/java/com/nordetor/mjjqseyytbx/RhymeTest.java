/*
 * Every test starts with tapTile or openRhyme, both of which set the shared `activity` field. play
 * waits for the rhyme's four tracks and then prepare makes the video ready as an 8-second song,
 * because the shadow video view never prepares by itself. Tests then tap rows and buttons, fire
 * player callbacks by hand and move the looper through AppRun.idle or ShadowLooper. They check
 * highlight index, play state, saved settings, recorded files and what comes back from the
 * full-screen FilmPlayOnActivity.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.mjjqseyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.core.ui.PurchaseDialog;

/** The rhyme column (经典童谣), from the Home tile on. */
@RunWith(RobolectricTestRunner.class)
public class RhymeTest extends Served {
    /**
     * Set by tapTile; the helpers below read it, so they must not run before it.
     */
    private MainActivity activity;

    private void tapTile() {
        activity = AppRun.openTile("经典童谣");
    }

    private ListView list(int id, int rows) {
        ListView list = activity.findViewById(id);
        // Waits until the adapter exists and holds exactly rows items; any other count fails the
        // wait.
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows));
        return list;
    }

    private static int visibility(ListView list, int row, int id) {
        // Builds a fresh row view to read one child's visibility, without relying on the list's
        // layout.
        return list.getAdapter().getView(row, null, list).findViewById(id).getVisibility();
    }

    private static void tap(ListView list, int row) {
        list.performItemClick(null, row, row);
        AppRun.idle();
    }

    private String bar(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens a rhyme of the first unit; its player (an 8 s song) gets ready as on a device. */
    private rhymeMain openRhyme(int row) throws Exception {
        tapTile();
        // Opens the first unit, then the rhyme at row in its list of two.
        tap(list(R.id.lvUnitlist, 2), 0);
        return play(list(R.id.lvSectionlist, 2), row);
    }

    private rhymeMain play(ListView rhymes, int row) throws Exception {
        tap(rhymes, row);
        rhymeMain main = (rhymeMain) activity.currentPage;
        // The rhyme's four lines are loaded before the player is prepared.
        assertTrue(AppRun.waitFor(() -> main.trackCount == 4));
        prepare(main.videoView);
        return main;
    }

    private static void prepare(CustomVideoView video) throws Exception {
        // Registers an 8000 ms duration with no preparation delay for the video's source, so the
        // shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.videoPath), new ShadowMediaPlayer.MediaInfo(8000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.videoPath);
        player.prepare();
        shadowOf(video).setDuration(8000);
        // Fires the video's prepared listener with the prepared player, as a device would once the
        // song is ready.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
    }

    /** The last seek is done and the video plays on to ms. */
    private static void playedTo(CustomVideoView video, int ms) {
        // Completes the pending seek on the video's own player, then sets the shadow's private
        // currentPosition by reflection; idling after each step lets the page's progress handling
        // see both.
        shadowOf(video.mediaPlayer).invokeSeekCompleteListener();
        AppRun.idle();
        ReflectionHelpers.setField(shadowOf(video), "currentPosition", ms);
        AppRun.idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppRun.idle();
    }

    @Test
    public void unitsThenRhymesWithFreeAndLockedRows() {
        tapTile();
        assertEquals("RhymeHome", activity.currentPage.pageName);
        assertEquals("经典童谣", bar(R.id.tvSubBarTitle));
        ListView units = list(R.id.lvUnitlist, 2);
        // Unit 0 is free and unit 1 shows its lock.
        assertEquals(View.GONE, visibility(units, 0, R.id.llLock));
        assertEquals(View.VISIBLE, visibility(units, 1, R.id.llLock));
        // A locked unit shows the purchase dialog and stays on the list page.
        tap(units, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("RhymeHome", activity.currentPage.pageName);

        tap(units, 0);
        assertEquals("RhymeList", activity.currentPage.pageName);
        assertEquals("Unit 1 Stars and Boats", bar(R.id.tvSubBarTitle));
        ListView rhymes = list(R.id.lvSectionlist, 2);
        assertEquals("Row, Row, Row Your Boat", ((TextView) rhymes.getAdapter().getView(1, null, rhymes)
                .findViewById(R.id.tvSectionName)).getText().toString());
        // The first rhyme is marked free; the second is locked and also offers purchase when
        // tapped.
        assertEquals(View.VISIBLE, visibility(rhymes, 0, R.id.tvFree));
        assertEquals(View.GONE, visibility(rhymes, 0, R.id.ivLock));
        assertEquals(View.VISIBLE, visibility(rhymes, 1, R.id.ivLock));
        tap(rhymes, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("RhymeList", activity.currentPage.pageName);
    }

    @Test
    public void paidBookOpensEveryUnitAndRhyme() throws Exception {
        // Added before the tile loads, so the lists come back without locks or free markers.
        server.paidBooks.add(126);
        tapTile();
        ListView units = list(R.id.lvUnitlist, 2);
        assertEquals(View.GONE, visibility(units, 1, R.id.llLock));
        tap(units, 0);
        ListView rhymes = list(R.id.lvSectionlist, 2);
        for (int row = 0; row < 2; row++) {
            assertEquals(View.GONE, visibility(rhymes, row, R.id.ivLock));
            assertEquals(View.GONE, visibility(rhymes, row, R.id.tvFree));
        }
        rhymeMain main = play(rhymes, 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Row, Row, Row Your Boat", bar(R.id.tvSubBarTitle));

        // its opening music is a line that is not scored: recorded and played back, no score asked
        click(main.rootView, R.id.btPronun);
        tap(main.trackList, 0);
        assertEquals("本句不打分。", main.scoreText.getText().toString());
        AppRun.microphone(true);
        click(main.rootView, R.id.llRecord);
        assertTrue(AppRun.waitFor(() -> main.recorder == null && main.playState == 0));
        // 44 bytes is the size of a WAV header, so a larger file holds recorded sound.
        assertTrue(new File(main.tracks.get(0).audioPath).length() > 44);
        // A shield level of -1 marks a line that has no score.
        assertEquals(-1, main.tracks.get(0).shieldLevel);
        assertEquals(View.INVISIBLE, main.loadingBar.getVisibility());
    }

    @Test
    public void rhymePlaysItsLinesAndTabsSwitch() throws Exception {
        rhymeMain main = openRhyme(0);
        assertEquals("Twinkle, Twinkle, Little Star", bar(R.id.tvSubBarTitle));
        assertEquals(View.VISIBLE, main.pictureView.getVisibility());
        // the song comes through the video cache, which keeps it for the next time
        byte[] song = Files.readAllBytes(new File("stubs/data/files/rhyme/twinkle.mp3").toPath());
        try (InputStream in = new URL(main.videoView.videoPath).openStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
        // The cache file is named after book 126 and the song, and has the song's full length.
        assertEquals(song.length, new File(MainApp.videoCacheDir + "126_twinkle.mp3").length());
        assertTrue(main.videoView.isPlaying());
        assertEquals("How I wonder what you are!", main.tracks.get(1).sentence);

        tap(main.trackList, 1);
        assertEquals(2000, main.videoView.getCurrentPosition());
        assertEquals(1, main.trackAdapter.highlightIndex);
        playedTo(main.videoView, 4500);
        assertEquals(2, main.trackAdapter.highlightIndex);
        assertTrue(main.tracks.get(2).selected);
        assertFalse(main.tracks.get(1).selected);

        click(main.rootView, R.id.tab_tvintro);
        assertEquals(View.VISIBLE, main.introduceText.getVisibility());
        assertEquals(View.GONE, main.trackList.getVisibility());
        assertTrue(main.introduceText.getText().toString().contains("Jane Taylor"));
        click(main.rootView, R.id.tab_tvlyric);
        assertEquals(View.GONE, main.introduceText.getVisibility());
        assertEquals(View.VISIBLE, main.trackList.getVisibility());
    }

    private void choose(rhymeMain main, int... buttons) {
        click(main.rootView, R.id.btSettings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks each button through its parent, which must be a RadioGroup or the cast fails.
        for (int button : buttons) ((RadioGroup) dialog.findViewById(button).getParent()).check(button);
        dialog.findViewById(R.id.btOK).performClick();
        AppRun.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsChangeTextModeAndEndActionAndAreKept() throws Exception {
        rhymeMain main = openRhyme(0);
        choose(main, R.id.rbZh, R.id.rbRecycle);
        View row = main.trackAdapter.getView(0, null, main.trackList);
        // Chinese-only mode hides the English text of each line.
        assertEquals(View.GONE, row.findViewById(R.id.tven).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvcn).getVisibility());
        android.content.SharedPreferences kept = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // The choice is saved: text mode 2 and end action 1.
        assertEquals(2, kept.getInt("VideoShowTextMode", 0));
        assertEquals(1, kept.getInt("OnCompleteMode", 0));

        // at the end the rhyme starts again from its first line
        tap(main.trackList, 3);
        // Fires the video's completion listener by hand, as the player would at the end of the
        // song.
        shadowOf(main.videoView).getOnCompletionListener().onCompletion(main.videoView.mediaPlayer);
        AppRun.idle();
        assertEquals(0, main.videoView.getCurrentPosition());
        assertEquals(0, main.trackAdapter.highlightIndex);

        // or goes on to the next one, which this unpaid book offers to buy
        choose(main, R.id.rbPlayNext);
        // Play-next is saved as end action 2.
        assertEquals(2, kept.getInt("OnCompleteMode", 0));
        shadowOf(main.videoView).getOnCompletionListener().onCompletion(main.videoView.mediaPlayer);
        AppRun.idle();
        // The next rhyme is locked, so the purchase dialog shows and the page stays the same.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main, activity.currentPage);
    }

    /** Records the shown line for its length with the microphone hearing a voice or silence. */
    private double record(rhymeMain main, boolean voice) throws Exception {
        AppRun.microphone(voice);
        click(main.rootView, R.id.llRecord);
        // playState 1 and level 0 on the record icon mean recording is under way.
        assertEquals(1, main.playState);
        assertEquals(0, ((ImageView) main.rootView.findViewById(R.id.ivRecord)).getDrawable().getLevel());
        // A real 1.5-second sleep, because recording runs in real time while the looper's clock
        // does not move.
        Thread.sleep(1500);
        // time is up for the voiced one; the child stops the silent one
        if (!voice) click(main.rootView, R.id.llRecord);
        assertTrue(AppRun.waitFor(() -> main.playState == 0 && main.recorder == null
                && main.loadingBar.getVisibility() == View.INVISIBLE));
        // The line's score is stored as text; a non-number throws NumberFormatException and fails
        // the test.
        return Double.parseDouble(main.tracks.get(0).score);
    }

    /**
     * Counts how many of the five shield icons show the full drawable.
     */
    private static int shields(rhymeMain main) {
        int full = 0;
        for (ImageView shield : new ImageView[]{main.shield1Icon, main.shield2Icon, main.shield3Icon,
                main.shield4Icon, main.shield5Icon}) {
            if (shadowOf(shield.getDrawable()).getCreatedFromResId() == R.drawable.ic_shield_full_d) full++;
        }
        return full;
    }

    @Test
    public void readAlongScoresTheRecordingAndReplaysIt() throws Exception {
        rhymeMain main = openRhyme(0);
        click(main.rootView, R.id.btPronun);
        assertEquals(View.VISIBLE, main.pronunLayout.getVisibility());
        tap(main.trackList, 0);
        assertEquals("Twinkle, twinkle, little star,", main.pronunText.getText().toString());

        double voiced = record(main, true);
        rhymeMain.Track line = main.tracks.get(0);
        byte[] wav = Files.readAllBytes(new File(line.audioPath).toPath());
        // The recording is a WAV file, so it starts with "RIFF".
        assertEquals("RIFF", new String(wav, 0, 4));
        assertTrue(line.shieldLevel > 0);
        // The shields on screen match the line's stored level.
        assertEquals(line.shieldLevel, shields(main));
        assertEquals(View.VISIBLE, main.shieldLayout.getVisibility());
        assertTrue(main.scoreText.getText().toString().endsWith(line.comment));

        // No idle after this click, so play state 3 is checked before playback can end.
        main.rootView.findViewById(R.id.llPlayrecord).performClick();
        assertEquals(3, main.playState);
        assertTrue(main.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(line.audioPath), shadowOf(main.mediaPlayer).getDataSource());
        // A second tap on the same button stops the replay.
        click(main.rootView, R.id.llPlayrecord);
        assertFalse(main.mediaPlayer.isPlaying());

        double silent = record(main, false);
        // Silence must score lower than a voice and fill no shields.
        assertTrue(silent + " < " + voiced, silent < voiced);
        assertEquals(0, shields(main));

        // after the scored recording, a tap on the next line plays that line
        tap(main.trackList, 1);
        assertEquals(2000, main.videoView.getCurrentPosition());
        assertTrue(main.videoView.isPlaying());
        assertEquals(1, main.trackAdapter.highlightIndex);
        // The read-along text follows the newly chosen line.
        assertEquals("How I wonder what you are!", main.pronunText.getText().toString());
    }

    @Test
    public void aRecordingWhoseRawFileIsGoneShowsThereIsNone() throws Exception {
        rhymeMain main = openRhyme(0);
        click(main.rootView, R.id.btPronun);
        tap(main.trackList, 0);
        AppRun.microphone(true);
        click(main.rootView, R.id.llRecord);
        // the raw recording is cleared away before it is converted, so no WAV comes of it
        File pcm = new File(main.tracks.get(0).audioPath.replaceFirst("\\.wav$", "_out.pcm"));
        // waited for in real time: the looper's clock, and so the countdown, stand still meanwhile
        for (int i = 0; i < 1500 && !pcm.isFile(); i++) Thread.sleep(20);
        // The delete must succeed, proving the raw file existed before the stop.
        assertTrue(pcm.delete());
        Throwable[] thrown = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any exception that would end a background thread, so a crash during conversion
        // fails the test instead of passing unseen; the handler before it is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        try {
            // Stopping now finds no raw recording, and the page must settle back to idle and show
            // that there is no recording.
            click(main.rootView, R.id.llRecord);
            assertTrue(AppRun.waitFor(() -> main.recorder == null && main.playState == 0
                    && "无录音".equals(main.playRecordText.getText().toString())));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(thrown[0]);
        // No WAV is left for the line.
        assertFalse(new File(main.tracks.get(0).audioPath).exists());
    }

    @Test
    public void fullScreenReturnsWhereItGotTo() throws Exception {
        rhymeMain main = openRhyme(0);
        tap(main.trackList, 1);
        click(main.rootView, R.id.btFullScreen);
        // Full screen is opened for a result, which is later handed back to the main activity.
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilmPlayOnActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<FilmPlayOnActivity> screen = Robolectric.buildActivity(FilmPlayOnActivity.class, open).setup();
        FilmPlayOnActivity film = screen.get();
        assertEquals("Twinkle, Twinkle, Little Star", ((TextView) film.findViewById(R.id.tvFilmTitle)).getText().toString());
        assertEquals(main.videoView.videoPath, film.videoView.videoPath);
        // Counts timer threads before the full screen prepares, so they can be compared once it is
        // destroyed.
        long running = timers();
        prepare(film.videoView);
        assertEquals(2000, film.videoView.getCurrentPosition());
        // The 8000 ms duration is shown as minutes and seconds.
        assertEquals("00:08", film.durationText.getText().toString());
        // the video view prepares the video again when its surface comes back
        prepare(film.videoView);
        playedTo(film.videoView, 5000);
        film.findViewById(R.id.tvClose).performClick();
        assertTrue(film.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(film).getResultCode());

        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(film).getResultIntent());
        AppRun.idle();
        assertEquals(5000, main.videoView.getCurrentPosition());
        assertEquals(2, main.trackAdapter.highlightIndex);
        // the closed screen's progress timers are gone with it
        screen.pause().stop().destroy();
        assertTrue(AppRun.waitFor(() -> timers() == running));
    }

    private static long timers() {
        // Counts live threads whose names start with "Timer-", the default naming of
        // java.util.Timer threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void fullScreenSeekBarMovesByPercentAndHoldsTheControls() throws Exception {
        rhymeMain main = openRhyme(0);
        click(main.rootView, R.id.btFullScreen);
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilmPlayOnActivity film = Robolectric.buildActivity(FilmPlayOnActivity.class, open).setup().get();
        prepare(film.videoView);
        // a finger down at the middle of the bar, held there for 6 s, then up
        SeekBar bar = film.seekBar;
        // The x coordinate of the middle of the track, between the left and right padding.
        float middle = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, middle, 0, 0));
        // Touching the middle seeks to 50 percent of 8000 ms, that is 4000 ms, as soon as the
        // finger goes down.
        assertEquals(4000, film.videoView.getCurrentPosition());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        // While the finger is held, the controls stay shown even after 6 seconds.
        assertEquals(View.VISIBLE, film.titleView.getVisibility());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 6000, MotionEvent.ACTION_UP, middle, 0, 0));
        assertEquals(50, bar.getProgress());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // After the finger lifts, the controls are still shown at 4 seconds and hidden by 6
        // seconds.
        assertEquals(View.VISIBLE, film.titleView.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, film.titleView.getVisibility());
        assertEquals(View.GONE, film.controlsView.getVisibility());
    }

    @Test
    public void upGoesFromEachRhymePageToItsParent() throws Exception {
        openRhyme(0);
        // Three up-navigations lead from the rhyme to its list, the unit list and home; the two
        // list pages are also checked for their two rows.
        String[] parents = {"RhymeList", "RhymeHome", "HOME"};
        int[] lists = {R.id.lvSectionlist, R.id.lvUnitlist, R.id.gvFunctions};
        for (int i = 0; i < parents.length; i++) {
            activity.onSupportNavigateUp();
            AppRun.idle();
            assertEquals(parents[i], activity.currentPage.pageName);
            if (i < 2) list(lists[i], 2);
        }
    }
}
