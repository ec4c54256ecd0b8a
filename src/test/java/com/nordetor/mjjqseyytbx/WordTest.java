package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.word.WordExercise2;
import com.nordetor.mjjqseyytbx.columns.word.WordRead;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import app.core.ui.PurchaseDialog;
import standin.Words;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordTest extends Served {
    /**
     * Set by open(), which each test calls first; text(), tap(), record() and touch() all read
     * views through it.
     */
    private MainActivity activity;

    /** From the launcher: the word tile, the first unit, its word `word`, then `button` on the word hub. */
    private void open(int word, int button) {
        activity = AppRun.start(126);
        // A dialog showing at start is dismissed so that the clicks below reach the activity's own
        // views.
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        // The units have to be loaded before the tile is clicked, so that the unit list has a
        // first row to click.
        assertTrue(AppRun.waitFor(() -> MainApp.currentBook.units != null));
        ((GridView) activity.findViewById(R.id.gvFunctions)).performItemClick(null, 0, 0);
        AppRun.idle();
        assertEquals("WordUnit", activity.currentPage.pageName);
        ((ListView) activity.findViewById(R.id.lvUnits)).performItemClick(null, 0, 0);
        AppRun.idle();
        ListView words = activity.findViewById(R.id.lvWords);
        assertTrue(AppRun.waitFor(() -> words.getAdapter() != null));
        // The same index is given as position and id, so word 0 is the first row of the unit's
        // word list.
        words.performItemClick(null, word, word);
        AppRun.idle();
        activity.findViewById(button).performClick();
        AppRun.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        AppRun.idle();
    }

    /** Records for the page's time (the child speaks 1.5 s at least) and waits for the score and the playback. */
    private void record() {
        WordRead page = (WordRead) activity.currentPage;
        activity.findViewById(R.id.rlRecord).performClick();
        // A state of 1 right after the click means recording started at once, which needs the
        // microphone granted beforehand (AppRun.microphone(true)).
        assertEquals(1, page.recordState);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Both conditions are needed: recordState falls back to 0 when recording stops, but
        // answered is set only after the score has come back.
        assertTrue(AppRun.waitFor(() -> page.recordState == 0 && page.answered));
    }

    /** The scores the stand-in keeps for a word of this user. */
    private int[] kept(int wordId) {
        return Words.of(server).scores.get(MainApp.userSettings.userId + ":" + wordId);
    }

    private static int level(ImageView star) {
        // The finish page shows a star's state as its drawable level; the assertions expect 1 for
        // an earned star and 0 for the others.
        return star.getDrawable().getLevel();
    }

    @Test
    public void readWordsScoreThemAndFinishWithStars() {
        AppRun.microphone(true);
        open(0, R.id.btRead);
        assertEquals("读音（第1/4个）", text(R.id.tvTitle));
        assertEquals("ruler", text(R.id.tvWorden));
        record();
        assertTrue(AppRun.waitFor(() -> kept(12611) != null));
        // The stored score is kept in tenths and shown with one decimal place: 734 gives "73.4",
        // and 600 gives "60.0".
        assertEquals("本人最高得分：" + kept(12611)[0] / 10 + "." + kept(12611)[0] % 10, text(R.id.tvHisScore));
        assertTrue(kept(12611)[0] >= 600);
        tap(R.id.btNxt);
        assertEquals("pencil", text(R.id.tvWorden));
        record();
        assertTrue(AppRun.waitFor(() -> kept(12612) != null));
        // Two taps skip the third word, eraser, without reading it, which leaves two of the four
        // words read.
        tap(R.id.btNxt);
        tap(R.id.btNxt);
        assertEquals("crayon", text(R.id.tvWorden));
        // Crayon is the unit's last word, so the Next button turns into the finish button.
        assertEquals("结束", text(R.id.btNxt));
        tap(R.id.btNxt);
        assertEquals("WordFinish", activity.currentPage.pageName);
        // Runs five seconds' worth of delayed main-looper work so that the finish page has set its
        // stars before they are read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // two of four words read fully: the unit's read score is 50, over the first tier (30) only
        assertEquals(1, level(activity.findViewById(R.id.ivRead1)));
        assertEquals(0, level(activity.findViewById(R.id.ivRead2)));
        assertEquals(0, level(activity.findViewById(R.id.ivUse1)));
        assertEquals("16.7%", text(R.id.tvRightrate));
    }

    @Test
    public void aWorseTryKeepsTheBestScore() {
        AppRun.microphone(true);
        open(1, R.id.btRead);
        record();
        assertTrue(AppRun.waitFor(() -> kept(12612) != null));
        // A snapshot of the best scores, so the check below compares against the values from
        // before the second try, whether or not the server changes the stored array in place.
        int[] best = kept(12612).clone();
        String shown = text(R.id.tvHisScore);
        // With the microphone off, the second recording scores 0.0, which is worse than the first.
        AppRun.microphone(false);
        record();
        assertEquals("得分：0.0", text(R.id.tvScore));
        assertEquals(shown, text(R.id.tvHisScore));
        assertArrayEquals(best, kept(12612));
    }

    @Test
    public void aMissingRecordingOrADeniedMicrophoneLeavesReadingPossible() {
        open(0, R.id.btRead);
        WordRead page = (WordRead) activity.currentPage;
        // nothing recorded yet: its playback leaves the player idle, not started
        activity.findViewById(R.id.rlPlayRecord).performClick();
        // The player is expected to stay IDLE, so the test fails if the page starts playback
        // without a recording.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(page.player).getState());
        activity.findViewById(R.id.rlRecord).performClick();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The record click asked for the permission; the result is answered as denied, and the
        // page must show the toast and stay out of the recording state.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recordState);
        AppRun.microphone(true);
        record();
    }

    private void touch(int option) {
        ViewGroup rows = activity.findViewById(R.id.llQuestions);
        // Options lie two to a row: option 3 is row 3 / 2 = 1, child 3 % 2 = 1.
        ViewGroup row = (ViewGroup) rows.getChildAt(option / 2);
        long now = SystemClock.uptimeMillis();
        // A touch-down and touch-up pair is sent to the option view itself, not a click.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.getChildAt(option % 2).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        }
        AppRun.idle();
    }

    @Test
    public void aWrongThenARightPickScores80() {
        open(0, R.id.btExercise);
        assertEquals("WordExercise2", activity.currentPage.pageName);
        assertEquals("Which one is a ruler?", text(R.id.tvQuestion));
        touch(0);
        touch(1);
        // Option 0 is wrong and option 1 right, so the exercise score (index 2) is stored as 800,
        // that is 80.0, while the read score (index 0) stays 0.
        assertTrue(AppRun.waitFor(() -> kept(12611) != null && kept(12611)[2] == 800));
        assertEquals(0, kept(12611)[0]);
        tap(R.id.btNxt);
        // Next after an exercise leads back to the word hub on the following word.
        assertEquals("WordMain", activity.currentPage.pageName);
        assertEquals("pencil", text(R.id.tvWorden));
    }

    @Test
    public void anExerciseWithoutHintPicturesOrAReadableSoundCanBeAnswered() throws Exception {
        // Setting this data source on the shadow player throws IOException, which keeps the page's
        // player IDLE (checked after open).
        ShadowMediaPlayer.addException(DataSource.toDataSource(MainApp.filesDir + "/book126/audio/ruler_1.mp3"), new IOException("unreadable"));
        // ContentServer.data caches the parsed JSON, so these edits to the returned object are
        // what the app receives when it loads the unit.
        JsonObject exercise = server.data("word/unit1261.json").getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("exercises").get(0).getAsJsonObject();
        exercise.addProperty("question", "Which one is a ruler?");
        JsonArray pictures = exercise.getAsJsonArray("pictures");
        // Both hint pictures now name files that do not exist.
        pictures.set(0, new JsonPrimitive("lost.png"));
        pictures.set(1, new JsonPrimitive("gone.png"));
        open(0, R.id.btExercise);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(((WordExercise2) activity.currentPage).mediaPlayer).getState());
        assertEquals("Which one is a ruler?", text(R.id.tvQuestion));
        touch(0);
        touch(1);
        assertTrue(AppRun.waitFor(() -> kept(12611) != null && kept(12611)[2] == 800));
    }

    @Test
    public void addingAWordKeepsItInTheWordBook() {
        open(2, R.id.btRead);
        assertEquals("加入单词本", text(R.id.btAddword));
        tap(R.id.btAddword);
        assertTrue(AppRun.waitFor(() -> "添加单词“eraser”成功。".equals(ShadowToast.getTextOfLatestToast())));
        // The word book is keyed "userId:wordId"; 12613 is the id of eraser, the third word.
        assertTrue(Words.of(server).wordBook.contains(MainApp.userSettings.userId + ":12613"));
    }

    @Test
    public void aLockedNextUnitOffersThePurchase() {
        // Word 3, crayon, is the last one, so the first Next leads to the finish page, whose
        // button then offers the next unit.
        open(3, R.id.btRead);
        tap(R.id.btNxt);
        assertEquals("下一单元", text(R.id.btNxt));
        // Clears the recorded dialogs, so the latest one can only come from the tap that follows.
        ShadowDialog.reset();
        tap(R.id.btNxt);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        assertEquals("WordFinish", activity.currentPage.pageName);
        // The purchase dialog stops the move: the current unit is still the first one.
        assertEquals("Unit 1 Hello!", MainApp.currentBook.currentUnit.fullName);
    }

    @Test
    public void aPaidNextUnitOpensItsWords() {
        server.paidBooks.add(126);
        open(3, R.id.btRead);
        tap(R.id.btNxt);
        tap(R.id.btNxt);
        assertEquals("WordList", activity.currentPage.pageName);
        ListView words = activity.findViewById(R.id.lvWords);
        assertTrue(AppRun.waitFor(() -> words.getAdapter() != null));
        assertEquals(4, words.getAdapter().getCount());
        assertTrue(words.getAdapter().getItem(0).toString().startsWith("red"));
    }
}
