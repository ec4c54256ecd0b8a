/*
 * Tests the unit quiz reached from the Home tile: the unit list, the start page (exerStart), the
 * read-aloud questions (exerType8) and the result page (exerFinish). Each test first calls
 * openUnit, which sets the activity field that click and question rely on. record feeds a voice or
 * silence into the microphone in real time, taps the record button twice and waits for the page's
 * recordCount to grow. Saved answers are read back on the server side through
 * Exercises.of(server), and each check waits for its answer to arrive.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.exercise.exerFinish;
import com.nordetor.mjjqseyytbx.columns.exercise.exerStart;
import com.nordetor.mjjqseyytbx.columns.exercise.exerType8;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.base.data.model.BookPage;
import standin.Exercises;

@RunWith(RobolectricTestRunner.class)
public class ExerciseTest extends Served {
    /**
     * Set by openUnit, which every test calls before click or question, since both read it.
     */
    private MainActivity activity;

    /** From the launcher: the home tile 同步练习, then the unit at position unit; waits for the quiz to load. */
    private exerStart openUnit(int unit) {
        activity = AppRun.openTile("同步练习");
        assertEquals("ExerUnit", activity.currentPage.pageName);
        ListView units = activity.findViewById(R.id.lvUnits);
        units.performItemClick(null, unit, unit);
        AppRun.idle();
        exerStart start = (exerStart) activity.currentPage;
        // The quiz loads off the main thread, so this waits for the page to close its popup
        // instead of idling once.
        assertTrue(AppRun.waitFor(() -> start.popupWindow == null));
        return start;
    }

    private void click(int id) {
        // Looks the id up in the current page's own view tree, then idles so the page it opens is
        // current before the next check.
        activity.currentPage.rootView.findViewById(id).performClick();
        AppRun.idle();
    }

    private exerType8 question() {
        // The cast throws ClassCastException when the current page is not a question page, which
        // also stops a test that has moved on too early.
        return (exerType8) activity.currentPage;
    }

    /** Records the current question for the given time (a voice or silence) and waits for its score. */
    private String record(boolean voice, long ms) throws InterruptedException {
        exerType8 page = question();
        // Taken before the tap, so the wait below ends only on this recording's score.
        int scored = page.recordCount;
        AppRun.microphone(voice);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        // The microphone source gives 320 samples per read and sleeps 20 ms, that is 16000 samples
        // a second, so 2500 ms here gives the recorder about 40000 samples.
        Thread.sleep(ms);
        page.rootView.findViewById(R.id.rlRecord).performClick();
        assertTrue(AppRun.waitFor(() -> page.recordCount > scored));
        return page.scoreText.getText().toString();
    }

    /**
     * Icons show state through the drawable level: 2 before a recording, 1 after a passing score
     * and 0 after a failing one.
     */
    private static int level(ImageView view) {
        return view.getDrawable().getLevel();
    }

    @Test
    public void takeAQuizByReadingAloud() throws Exception {
        exerStart start = openUnit(0);
        assertEquals("    本次测验共3题。", ((TextView) start.rootView.findViewById(R.id.tvExerCount)).getText().toString());
        // With no answers yet for this unit the result button starts disabled; after a saved
        // answer it is enabled.
        assertFalse(start.rootView.findViewById(R.id.btCheck).isEnabled());
        click(R.id.btStart);
        for (int i = 0; i < 3; i++) {
            exerType8 page = question();
            BookPage item = page.currentExercise;
            assertEquals("同步测验（语音测评） " + (i + 1) + "/3", ((TextView) page.rootView.findViewById(R.id.tvTitle)).getText().toString());
            assertTrue(new File(MainApp.filesDir + "/book126/audio/" + item.content).isFile());
            // The question's audio has already ended: installMedia gives an MP3 1000 ms, and
            // AppRun.idle runs 2 s of delayed tasks.
            assertTrue(page.playbackDone);
            assertEquals(2, level(page.hintIcon));
            assertTrue(record(true, 2500).matches("得分：\\d+\\.\\d"));
            assertTrue(item.progress >= 3);
            assertEquals(View.VISIBLE, page.shieldLayout.getVisibility());
            assertEquals(1, level(page.hintIcon));
            assertEquals(i == 2 ? "结束" : "继续", page.nextButton.getText().toString());
            click(R.id.btNxt);
            assertTrue(AppRun.waitFor(() -> Exercises.of(server).answer(item.index) != null));
            // The server keeps each answer as its progress, its group id and the string -1, in
            // that order.
            assertEquals("[" + item.progress + "," + item.groupId + ",\"-1\"]", Exercises.of(server).answer(item.index).toString());
        }
        exerFinish result = (exerFinish) activity.currentPage;
        assertTrue(((TextView) result.rootView.findViewById(R.id.tvResult)).getText().toString().startsWith("共3题，完成3题，通过3题，平均得分"));
        GridLayout tabs = result.rootView.findViewById(R.id.glTabs);
        assertTrue(((TextView) tabs.getChildAt(1)).getText().toString().startsWith("2\n"));
        // the answered question opens again where the decimal separator is a comma
        Locale.setDefault(Locale.GERMANY);
        // The default locale was changed just above, so the score on the reopened question is
        // formatted with a comma.
        tabs.getChildAt(1).performClick();
        AppRun.idle();
        assertEquals(1, question().unitInfo.StudyingIndex);
        assertEquals(View.VISIBLE, question().shieldLayout.getVisibility());
        assertEquals(View.VISIBLE, question().rootView.findViewById(R.id.btGoback).getVisibility());
        assertTrue(question().scoreText.getText().toString().matches("得分：\\d+,\\d"));
    }

    @Test
    public void aDeniedMicrophoneOrAnUnreadableRecordingLeavesTheQuestionUsable() throws Exception {
        openUnit(0);
        click(R.id.btStart);
        exerType8 page = question();
        page.rootView.findViewById(R.id.rlRecord).performClick();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Delivers the system's permission answer by hand, request code 9 and denied, after the
        // rationale flag is set.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, page.recordState);
        // allowed now, the question records and plays the recording back
        assertTrue(record(true, 1500).startsWith("得分："));
        assertTrue(AppRun.waitFor(() -> page.recordState == 0));
        // a recording the player cannot read leaves the player idle, not started
        ShadowMediaPlayer.addException(DataSource.toDataSource((String) page.playRecordIcon.getTag()), new IOException("unreadable"));
        page.rootView.findViewById(R.id.rlPlayRecord).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(page.mediaPlayer).getState());
        assertEquals(0, page.recordState);
    }

    @Test
    public void lastQuizComesBackAndRetryRestartsIt() throws Exception {
        openUnit(0);
        click(R.id.btStart);
        // Kept so that the retry and the later session can be checked against the same question.
        int first = question().currentExercise.index;
        record(true, 1800);
        click(R.id.btNxt);
        click(R.id.ivBack);
        assertEquals("ExerStart", activity.currentPage.pageName);
        assertTrue(AppRun.waitFor(() -> activity.currentPage.popupWindow == null));
        // the retry clears the answers and saves the new ones (silence fails: no shields)
        click(R.id.btTryagain);
        assertEquals(first, question().currentExercise.index);
        assertEquals(2, level(question().hintIcon));
        // 500 ms of silence scores 0.0, which fails and sets the hint icon to level 0.
        assertEquals("得分：0.0", record(false, 500));
        assertEquals(0, level(question().hintIcon));
        click(R.id.btNxt);
        // The retry's failed answer replaces the earlier one: progress 0, group 0 and an empty
        // string.
        assertTrue(AppRun.waitFor(() -> "[0,0,\"\"]".equals(String.valueOf(Exercises.of(server).answer(first)))));

        // a new session has no quiz in memory: the stand-in gives the last one with its answers
        exerStart start = openUnit(0);
        // The quiz rebuilt from the server begins with the same first question.
        assertEquals(first, MainApp.currentBook.currentUnit.m_exerlist.get(0).index);
        assertTrue(start.rootView.findViewById(R.id.btCheck).isEnabled());
        click(R.id.btCheck);
        assertEquals("共3题，完成1题，通过0题，平均得分0.0。",
                ((TextView) activity.currentPage.rootView.findViewById(R.id.tvResult)).getText().toString());
        // Going up from the result page leads back to the start page.
        activity.onSupportNavigateUp();
        AppRun.idle();
        assertEquals("ExerStart", activity.currentPage.pageName);
    }

    @Test
    public void wrongAnswerBookKeepsTheQuestion() throws Exception {
        // With book 126 paid, unit 1 opens a 20-question quiz.
        server.paidBooks.add(126);
        exerStart start = openUnit(1);
        assertEquals("    本次测验共20题。", ((TextView) start.rootView.findViewById(R.id.tvExerCount)).getText().toString());
        click(R.id.btStart);
        int id = question().currentExercise.index;
        assertEquals("加入错题本", ((TextView) question().rootView.findViewById(R.id.btAddexercise)).getText().toString());
        click(R.id.btAddexercise);
        assertTrue(AppRun.waitFor(() -> "添加错题本成功。".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Exercises.of(server).wrongBook.contains(id));
        // three recordings a visit, then the record button does nothing
        exerType8 page = question();
        // Each record call waits for its own score, so the three recordings run one after another.
        for (int i = 0; i < 3; i++) record(true, 300);
        assertTrue(AppRun.waitFor(() -> page.recordState == 0 && "您的录音机会已用完。".equals(page.recordHintText.getText().toString())));
        page.rootView.findViewById(R.id.rlRecord).performClick();
        // A fourth tap leaves the page in record state 0.
        assertEquals(0, page.recordState);
    }
}
