/*
 * Robolectric tests of the textbook page: opening a unit from the home tile, playing each
 * sentence's slice of the unit audio under a seek bar, stepping sentences and sections, scoring a
 * read sentence, the settings dialog for speed, loop mode and voice, locked units, and unreadable
 * audio. The class extends Served, so a ContentServer runs for each test, and some tests change
 * its paidBooks set to decide what the server allows. The helpers build on each other: units opens
 * the unit list and sets activity, open taps a unit, and loaded waits for its text and audio. The
 * other helpers act on that activity. Timings are checked by moving the main looper's clock with
 * run.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.HomeFragment;
import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.base.data.model.TextItem;
import app.core.ui.PurchaseDialog;

/**
 * This registers SpeedPlayer, so every MediaPlayer in these tests has playback params that can be
 * set and read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextbookTest.SpeedPlayer.class)
public class TextbookTest extends Served {
    /** MediaPlayer's playback speed, which Robolectric leaves out. */
    @Implements(MediaPlayer.class)
    public static class SpeedPlayer extends ShadowMediaPlayer {
        /**
         * It starts at speed 1, so getPlaybackParams has a value even before any set.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            // The object is kept as passed, so a later get returns that same instance with its
            // speed, as the 1.5 check reads.
            this.params = params;
        }
    }

    /**
     * units() sets this field, and every other helper reads it, so each test must first go through
     * units, open or loaded.
     */
    private MainActivity activity;

    /** Home → "课文详解": the unit list. */
    private ListView units() {
        activity = AppRun.openTile("课文详解");
        assertEquals("TextbookUnit", activity.currentPage.pageName);
        return activity.findViewById(R.id.lvUnits);
    }

    /** Home → "课文详解" → the unit at index unit; the page it opens. */
    private TextbookMain open(int unit) {
        units().performItemClick(null, unit, unit);
        AppRun.idle();
        // The result is null when the tap did not reach a TextbookMain; for a locked unit the page
        // stays on the unit list behind the purchase offer.
        return activity.currentPage instanceof TextbookMain ? (TextbookMain) activity.currentPage : null;
    }

    /** The page of a unit whose text and audio have arrived. */
    private TextbookMain loaded(int unit) {
        TextbookMain page = open(unit);
        // The wait ends when the loading popup is gone and the first section has at least one
        // sentence.
        assertTrue(AppRun.waitFor(() -> page.popupWindow == null && page.sectionItems.size() > 0));
        return page;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void row(int position) {
        ((ListView) activity.findViewById(R.id.lvSentancelist)).performItemClick(null, position, position);
    }

    /**
     * This advances the main looper by ms and runs the tasks that fall due; with 0 it runs only
     * what is already due.
     */
    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void unitShowsItsFirstSectionAndHomeTellsOfIt() {
        TextbookMain page = loaded(0);
        assertEquals("课文详解", text(R.id.tvBarTitle));
        assertEquals("Hello!", text(R.id.tvTitle));
        assertEquals("Let's talk", text(R.id.tvSectionTitle));
        ListView list = activity.findViewById(R.id.lvSentancelist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hi! I'm Sarah.", ((TextItem) list.getAdapter().getItem(1)).sentence);
        // On the first section only the next-section button shows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btPreSection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btNextSection).getVisibility());
        // The second section's audio is already on disk after the load; the last test relies on
        // it.
        assertTrue(new File(page.audioBasePath, "t1261b.wav").isFile());

        // the unit's text is kept: opening it again shows it at once
        activity.onSupportNavigateUp();
        AppRun.idle();
        ((ListView) activity.findViewById(R.id.lvUnits)).performItemClick(null, 0, 0);
        AppRun.idle();
        TextbookMain again = (TextbookMain) activity.currentPage;
        assertNull(again.popupWindow);
        assertEquals(2, again.sectionItems.size());

        activity.onSupportNavigateUp();
        AppRun.idle();
        activity.onSupportNavigateUp();
        AppRun.idle();
        assertEquals("HOME", activity.currentPage.pageName);
        // Back on the home page, the "课文详解" tile's status names the unit just studied.
        assertEquals("您学习了 Hello! 的课文。", ((HomeFragment) activity.currentPage).functionItems.stream()
                .filter(item -> "课文详解".equals(item.title)).findFirst().get().statusText);
    }

    @Test
    public void sentencePlaysItsSliceAndSteps() {
        TextbookMain page = loaded(0);
        row(0);
        assertTrue(page.mediaPlayer.isPlaying());
        // The first sentence's slice lasts 1200 ms, which becomes the bar's maximum, and tvEnd
        // shows it as minutes, seconds and milliseconds.
        assertEquals(1200, page.audioSeekBar.getMax());
        assertEquals("0:01.200", text(R.id.tvEnd));
        run(600);
        int progress = page.audioSeekBar.getProgress();
        // Progress can trail the 600 ms clock, so any value from 551 to 600 passes, and a failure
        // message carries the value.
        assertTrue(String.valueOf(progress), progress > 550 && progress <= 600);
        assertEquals(String.format("0:00.%03d", progress), text(R.id.tvProgress));

        // dragging the bar to 0.9 s plays on from there to the slice's end
        SeekBar.OnSeekBarChangeListener drag = shadowOf(page.audioSeekBar).getOnSeekBarChangeListener();
        // Starting the drag pauses playback.
        drag.onStartTrackingTouch(page.audioSeekBar);
        assertFalse(page.mediaPlayer.isPlaying());
        page.audioSeekBar.setProgress(900);
        drag.onStopTrackingTouch(page.audioSeekBar);
        // After the drag ends, run(0) runs what is due, and the player then stands at 900 ms and
        // plays.
        run(0);
        assertEquals(900, page.mediaPlayer.getCurrentPosition());
        assertTrue(page.mediaPlayer.isPlaying());
        // Only 300 ms are left from 900 to the slice's end at 1200, so after 350 ms playback has
        // stopped and the bar is full.
        run(350);
        assertFalse(page.mediaPlayer.isPlaying());
        assertEquals(1200, page.audioSeekBar.getProgress());

        click(R.id.ibtNext);
        run(0);
        assertEquals(1, page.currentIndex);
        // The second sentence starts at 1200 ms in the same file and lasts 800 ms, so the slices
        // follow one another within one audio file.
        assertEquals(1200, page.mediaPlayer.getCurrentPosition());
        assertEquals(800, page.durationMs);
        click(R.id.ibtPrevious);
        assertEquals(0, page.currentIndex);

        // The unit has two sections, so on the second one only the previous-section button shows,
        // and going back brings the first sentences back.
        click(R.id.btNextSection);
        assertEquals("Let's learn", text(R.id.tvSectionTitle));
        assertEquals("Show me your pencil.", ((TextItem) page.sectionItems.get(0)).sentence);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btPreSection).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btNextSection).getVisibility());
        click(R.id.btPreSection);
        assertEquals("Let's talk", text(R.id.tvSectionTitle));
        assertEquals("Hello! I'm Wu Yifan.", ((TextItem) page.sectionItems.get(0)).sentence);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btPreSection).getVisibility());
    }

    @Test
    public void readSentenceIsScoredAndReplayed() {
        TextbookMain page = loaded(0);
        row(0);
        click(R.id.btPronun);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llPronun).getVisibility());
        assertEquals("/həˈləʊ! aɪm wuː jiːfæn./", text(R.id.tvPronunText));
        AppRun.microphone(true);
        click(R.id.llRecord);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup shown by the record tap closes by the time the score text appears.
        assertTrue(AppRun.waitFor(() -> text(R.id.tvScore).startsWith("得分：")));
        assertFalse(popup.isShowing());
        TextItem item = (TextItem) page.sectionItems.get(0);
        assertEquals("得分：" + item.scoreValue + " " + item.comment, text(R.id.tvScore));
        assertTrue(item.stars > 0);
        // The first stars shields show the full icon d and the rest show u; for example, 3 stars
        // give d on shields 1 to 3 and u on 4 and 5.
        int[] shields = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};
        for (int i = 0; i < 5; i++) {
            ImageView shield = activity.findViewById(shields[i]);
            assertEquals(i < item.stars ? R.drawable.ic_shield_full_d : R.drawable.ic_shield_full_u,
                    shadowOf(shield.getDrawable()).getCreatedFromResId());
        }

        ImageView replay = activity.findViewById(R.id.ivPlayrecord);
        // The replay icon stays at level 1 when idle, drops to 0 while the recording plays, and
        // returns to 1 when playback ends.
        assertEquals(1, replay.getDrawable().getLevel());
        click(R.id.llPlayrecord);
        assertTrue(page.mediaPlayer.isPlaying());
        assertEquals(0, replay.getDrawable().getLevel());
        assertTrue(AppRun.waitFor(() -> !page.mediaPlayer.isPlaying()));
        assertEquals(1, replay.getDrawable().getLevel());
    }

    @Test
    public void settingsSetSpeedAndLoopAndDetailShows() {
        TextbookMain page = loaded(0);
        click(R.id.btSettings);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((SeekBar) settings.findViewById(R.id.sbSpeed)).setProgress(12);
        // Progress 12 shows speed 1.5, which is stored as TextSpeed 15, that is the speed times
        // ten.
        assertEquals("语速：1.5", ((TextView) settings.findViewById(R.id.tvSpeed)).getText().toString());
        ((RadioGroup) settings.findViewById(R.id.rgLoop)).check(R.id.rbLoopAll);
        settings.findViewById(R.id.btOK).performClick();
        SharedPreferences prefs = activity.getSharedPreferences("YSMJFiles", 0);
        assertEquals(15, prefs.getInt("TextSpeed", 0));
        // "rbLoopAll" is stored as LoopMode 2, the value the continuous-mode test writes directly.
        assertEquals(2, prefs.getInt("LoopMode", 0));

        // 1.2 s at 1.5x take 0.8 s, and then the next sentence follows
        row(0);
        assertEquals(1.5f, page.mediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
        // The 1200 ms slice at 1.5x takes 800 ms, so at 790 ms the first sentence is still
        // current, and by 820 ms the second one is playing.
        run(790);
        assertEquals(0, page.currentIndex);
        run(30);
        assertEquals(1, page.currentIndex);
        assertTrue(page.mediaPlayer.isPlaying());

        ListView list = activity.findViewById(R.id.lvSentancelist);
        list.getChildAt(0).findViewById(R.id.btDetail).performClick();
        // The detail dialog does not appear at once, so the test waits until a dialog other than
        // the settings one is the latest.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != settings));
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
        assertEquals("Hello!\n你好！见面时打招呼的用语。\n\nI'm = I am\n我是……，用来介绍自己。",
                ((TextView) detail.findViewById(R.id.tvDetail)).getText().toString());
        // The second sentence has no detail, so its button gives only the "本句暂无详解。" toast.
        list.getChildAt(1).findViewById(R.id.btDetail).performClick();
        assertTrue(AppRun.waitFor(() -> "本句暂无详解。".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void lockedUnitOffersThePurchaseAndARefusedOneGoesHome() {
        // Unit 1 is locked while the book is unpaid, so open returns null and the purchase offer
        // shows over the unit list.
        assertNull(open(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("TextbookUnit", activity.currentPage.pageName);
        // a unit that the server refuses, though the book was paid when it loaded
        server.paidBooks.add(126);
        ListView units = units();
        server.paidBooks.remove(126);
        units.performItemClick(null, 1, 1);
        assertTrue(AppRun.waitFor(() -> "无法读取单元信息，请检查您是否已购买本书。".equals(ShadowToast.getTextOfLatestToast())));
        AppRun.idle();
        assertEquals("HOME", activity.currentPage.pageName);
        assertNull(activity.currentPage.popupWindow);
        assertTrue(MainApp.currentBook.currentUnit.m_textlist.isEmpty());
    }

    @Test
    public void paidBookOpensEveryUnitAndOneSectionHasNoNext() {
        // With the book paid before loading, unit 1 opens, and it has a single section, so the
        // next-section button stays hidden.
        server.paidBooks.add(126);
        TextbookMain page = loaded(1);
        assertEquals("Good morning, Miss White.", ((TextItem) page.sectionItems.get(0)).sentence);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btNextSection).getVisibility());
    }

    @Test
    public void ownRecordingPlaysUnlessOriginalSoundIsChosen() throws Exception {
        TextbookMain page = loaded(0);
        File own = new File(page.audioBasePath, "1261_126101.wav");
        try (FileOutputStream out = new FileOutputStream(own)) {
            // The file is a 44-byte header plus 32 × 1500 bytes, and the page reports its length
            // as 1500 ms.
            out.write(new byte[44 + 32 * 1500]);
        }
        row(0);
        // When a recording exists for the sentence, it is played instead of the original audio.
        assertEquals(own.getPath(), page.currentAudioPath);
        assertEquals(1500, page.durationMs);

        click(R.id.btSettings);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioGroup) settings.findViewById(R.id.rgVoice)).check(R.id.rbOrigin);
        settings.findViewById(R.id.btOK).performClick();
        row(0);
        assertEquals(page.audioBasePath + "t1261a.wav", page.currentAudioPath);
        assertEquals(1200, page.durationMs);
    }

    @Test
    public void continuousModeStartsOnceTheAudioIsThere() {
        // LoopMode 2 is committed before the unit opens, so the page starts in continuous mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("YSMJFiles", 0).edit().putInt("LoopMode", 2).commit();
        TextbookMain page = open(0);
        // The page first waits for playback to begin, and the index then moves to 1 with no tap.
        assertTrue(AppRun.waitFor(() -> page.currentIndex >= 0));
        assertTrue(AppRun.waitFor(() -> page.currentIndex == 1));
        assertEquals(page.audioBasePath + "t1261a.wav", page.currentAudioPath);
    }

    @Test
    public void aSentencePlaysOnReturnAndAnUnreadableFileLeavesItStill() {
        TextbookMain page = loaded(0);
        row(0);
        assertTrue(page.mediaPlayer.isPlaying());
        // the book choice from the drawer, and back to the page
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_selectbook, 0);
        AppRun.idle();
        assertEquals("SelectBook", activity.currentPage.pageName);
        activity.onSupportNavigateUp();
        AppRun.idle();
        assertSame(page, activity.currentPage);
        row(0);
        assertTrue(page.mediaPlayer.isPlaying());

        // the next section's audio can't be read: nothing plays, and a later tap prepares it again
        click(R.id.btNextSection);
        String audio = page.audioBasePath + "t1261b.wav";
        // From here on, preparing that file throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("unreadable"));
        row(0);
        // After the failed prepare nothing plays, the row is not marked as playing, and the play
        // button shows the play icon.
        assertFalse(page.mediaPlayer.isPlaying());
        assertFalse(((TextItem) page.sectionItems.get(0)).playing);
        assertEquals(R.drawable.ic_bottom_play, shadowOf(page.playButton.getDrawable()).getCreatedFromResId());
        // The reset drops the injected exception along with the other static shadow state,
        // AppRun.installMedia runs again, and the next tap prepares the same file and plays it.
        ShadowMediaPlayer.resetStaticState();
        AppRun.installMedia();
        row(0);
        assertTrue(page.mediaPlayer.isPlaying());
        assertEquals(audio, page.currentAudioPath);
    }
}
