/*
 * Robolectric tests of the word-card pages, driven from the unit list. They cover locked units,
 * the letter-by-letter spelling with its sounds, level buttons working through the cards to the
 * end, recording and scoring in the read dialog, and saved settings with the spelling check. Each
 * test opens the tile, picks rows with choose and reads the page's views directly; server,
 * inherited from Served, holds the paid books. Before each test, installLetterSounds copies the
 * letter bank into filesDir, maps file-descriptor sources to TempLetter and sets animation
 * durations to zero.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.UnitList;
import com.nordetor.mjjqseyytbx.columns.abdc.AbdcMain;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.core.ui.PurchaseDialog;
import shared.learning.core.common.LetterIndex;

@RunWith(RobolectricTestRunner.class)
public class AbdcTest extends Served {
    /**
     * Robolectric's app files directory, which holds the bank and the assembled letters.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * File the spelled letters are joined into, one clip per letter, as the length check in
     * learnCardsSpellsTheWordThenSaysIt shows.
     */
    private final String temp = new File(files, "TempLetter").getPath();

    @Before
    public void installLetterSounds() throws Exception {
        // the letter sound bank, which the larger program's loader puts there
        Files.copy(new File("stubs/data/files/Letter.data").toPath(), new File(files, "Letter.data").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // the spelled letters are played from a file descriptor: let the player know it is TempLetter
        DataSource.setFileDescriptorTransform((fd, offset) -> temp);
        // the picture flip ends at once (its frames would otherwise move the clock on for 2 s)
        ValueAnimator.setDurationScale(0);
    }

    /** Checks the rows on the unit list on show and starts; waits for the first card. */
    private static AbdcMain choose(MainActivity activity, int... rows) {
        // Rows are clicked in the order given; a locked row is refused, so the order decides which
        // dialog shows last.
        ListView units = activity.findViewById(R.id.lvUnits);
        for (int row : rows) units.performItemClick(null, row, row);
        activity.findViewById(R.id.btStart).performClick();
        // Runs the posted navigation so that currentPage is the card page before it is read.
        ShadowLooper.idleMainLooper();
        AbdcMain main = (AbdcMain) activity.currentPage;
        // wordList is filled off the main thread, so it is polled; the second idle then lets the
        // first card render.
        assertTrue(AppRun.waitFor(() -> main.wordList != null));
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns where the only colored span starts, which is the letter being spelled; fails unless
     * there is exactly one span.
     */
    private static int highlighted(AbdcMain main) {
        Spanned word = (Spanned) main.wordView.getText();
        ForegroundColorSpan[] spans = word.getSpans(0, word.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return word.getSpanStart(spans[0]);
    }

    @Test
    public void lockedUnitCantBeChosenTheFreeOneStarts() {
        MainActivity activity = AppRun.openTile("爱背单词");
        // Unpaid row 1 is clicked first, shows the purchase dialog and stays unchecked; row 0 then
        // starts alone with its three cards.
        AbdcMain main = choose(activity, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainApp.currentBook.units.get(1).ischecked);
        assertEquals("爱背单词（第1/3个）", text(main.titleView));
    }

    @Test
    public void learnCardsSpellsTheWordThenSaysIt() {
        MainActivity activity = AppRun.openTile("爱背单词");
        AbdcMain main = choose(activity, 0);
        assertEquals("爱背单词（第1/3个）", text(main.titleView));
        assertEquals("morning", text(main.wordView));
        assertEquals("n. 早上", text(main.wordCnView));
        assertEquals("/ˈmɔːnɪŋ/", text(main.phoneticView));
        // letter by letter from the bank, each highlighted in turn, then the word
        assertEquals(7 * LetterIndex.CLIP, new File(temp).length());
        assertEquals(DataSource.toDataSource(temp), shadowOf(main.mediaPlayer).getDataSource());
        assertEquals(0, highlighted(main));
        // After 700 ms the highlight has moved from letter 0 to letter 1; the flip has already
        // ended at 360 degrees because of the zero duration scale.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(1, highlighted(main));
        assertEquals(360, main.wordImage.getRotationY(), 0);
        // 400 ms later the player has moved from TempLetter to the word's own sound in
        // currentWord.extra.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(DataSource.toDataSource(main.currentWord.extra), shadowOf(main.mediaPlayer).getDataSource());
        // The picture and audio1Path arrive by background downloads, so they are polled.
        assertTrue(AppRun.waitFor(() -> main.wordImage.getDrawable() != null && new File(main.audio1Path).isFile()));
    }

    @Test
    public void knownWordsLeaveAndTheLastOneEndsTheUnits() {
        // Book 126 counts as paid, so unit row 1 opens.
        server.paidBooks.add(126);
        MainActivity activity = AppRun.openTile("爱背单词");
        AbdcMain main = choose(activity, 1);
        // Unit 1 has three words. level1 keeps the first card and moves on to green, and each
        // level3 press takes the current word out. The third level3 press, on the word kept
        // earlier (its level-1 icon shows), finishes them all.
        main.level1Button.performClick();
        assertEquals("green", text(main.wordView));
        main.level3Button.performClick();
        assertEquals("爱背单词（第2/2个）", text(main.titleView));
        main.level3Button.performClick();
        assertEquals("red", text(main.wordView));
        assertEquals(android.view.View.VISIBLE, main.level1Icon.getVisibility());
        main.level3Button.performClick();
        ShadowLooper.idleMainLooper();
        // Finishing the last word goes back to the unit list and shows the congratulation popup.
        assertTrue(activity.currentPage instanceof UnitList);
        assertEquals("AbdcUnit", activity.currentPage.pageName);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("恭喜背完所有单词！", text(popup.getContentView().findViewById(R.id.tvText)));
        // All three words of unit 1 now count at level 3.
        assertEquals(3, MainApp.currentBook.units.get(1).level3word);
        popup.dismiss();

        // the stand-in kept the levels: with both units chosen, only the first unit's words are left
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The level updates go out on AsyncTask's pool; waiting until it is idle lets the server
        // hold them before units are chosen again.
        assertTrue(AppRun.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()));
        ListView units = activity.findViewById(R.id.lvUnits);
        // Unit 1 is still checked, so clicking it unchecks it and leaves no unit; Start then only
        // shows a toast.
        assertTrue(units.isItemChecked(1));
        units.performItemClick(null, 1, 1);
        activity.findViewById(R.id.btStart).performClick();
        assertEquals("请先选择单元。", ShadowToast.getTextOfLatestToast());
        // With both units chosen, the three cards all come from unit 0 and start with "morning".
        main = choose(activity, 0, 1);
        assertEquals("爱背单词（第1/3个）", text(main.titleView));
        assertEquals("morning", text(main.wordView));
    }

    @Test
    public void readAloudRecordsScoresAndReplays() throws Exception {
        AppRun.microphone(true);
        server.paidBooks.add(126);
        MainActivity activity = AppRun.openTile("爱背单词");
        AbdcMain main = choose(activity, 1);
        // Waits until both sound files are present before opening the read dialog, where ivAudio0
        // is then enabled.
        assertTrue(AppRun.waitFor(() -> new File(main.audio0Path).isFile() && new File(main.audio1Path).isFile()));
        main.readButton.performClick();
        Dialog read = ShadowDialog.getLatestDialog();
        assertEquals("red", text(read.findViewById(R.id.tvWorden)));
        assertTrue(read.findViewById(R.id.ivAudio0).isEnabled());
        read.findViewById(R.id.rlRecord).performClick();
        ShadowLooper.idleMainLooper();
        // Recording has started, and the record text shows a countdown.
        assertTrue(text(read.findViewById(R.id.tvRecordText)).endsWith("秒后结束"));
        // A real sleep lets the recorder thread capture audio; idle then runs the work it posted.
        Thread.sleep(1000);
        AppRun.idle();
        assertTrue(AppRun.waitFor(() -> text(read.findViewById(R.id.tvScore)).startsWith("得分：")));
        assertNotEquals("得分：0.0", text(read.findViewById(R.id.tvScore)));
        assertFalse(text(read.findViewById(R.id.tvComment)).isEmpty());
        // A wav longer than 44 bytes holds samples after the standard PCM wav header.
        File wav = new File(files, "book126/audio/" + MainApp.userSettings.userId + "_126201.wav");
        assertTrue(wav.length() > 44);
        // After scoring and playback, the record text returns to the idle prompt with the 2-second
        // limit.
        assertTrue(AppRun.waitFor(() -> text(read.findViewById(R.id.tvRecordText)).equals("点击录音，2秒后自动结束")));

        ImageView playRecord = read.findViewById(R.id.ivPlayrecord);
        read.findViewById(R.id.rlPlayRecord).performClick();
        // The icon is at level 0 just after the tap and at level 1 once the queued work has run.
        assertEquals(0, playRecord.getDrawable().getLevel());
        AppRun.idle();
        assertEquals(1, playRecord.getDrawable().getLevel());

        // a sound that can't be read is not started: its button stays at rest
        ShadowMediaPlayer.addException(DataSource.toDataSource(main.audio0Path), new IOException("unreadable"));
        ImageView audio0 = read.findViewById(R.id.ivAudio0);
        audio0.performClick();
        // Level 1 is kept, the same as before the click.
        assertEquals(1, audio0.getDrawable().getLevel());
    }

    @Test
    public void settingsAreKeptAndSpellingIsChecked() {
        server.paidBooks.add(126);
        MainActivity activity = AppRun.openTile("爱背单词");
        AbdcMain main = choose(activity, 1);
        AppRun.idle();
        main.rootView.findViewById(R.id.ivMenu).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // Turning both switches off and pressing OK saves false under AbdcLetterSound and
        // AbdcWordAnimate in the YSMJFiles preferences.
        settings.findViewById(R.id.swLetterSound).performClick();
        settings.findViewById(R.id.swWordAnimate).performClick();
        settings.findViewById(R.id.btOK).performClick();
        assertFalse(settings.isShowing());
        SharedPreferences prefs = activity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("AbdcLetterSound", true));
        assertFalse(prefs.getBoolean("AbdcWordAnimate", true));

        main.spellButton.performClick();
        Dialog spell = ShadowDialog.getLatestDialog();
        assertEquals("adj. 红色的", text(spell.findViewById(R.id.tvWordcn)));
        EditText typed = spell.findViewById(R.id.etSpell);
        // "rd" fails, while "Red " passes after trimming and ignoring case.
        typed.setText("rd");
        spell.findViewById(R.id.btCheck).performClick();
        assertEquals("拼写不对，再试一次。", text(spell.findViewById(R.id.tvResult)));
        typed.setText("Red ");
        spell.findViewById(R.id.btCheck).performClick();
        assertEquals("拼写正确！", text(spell.findViewById(R.id.tvResult)));
    }
}
