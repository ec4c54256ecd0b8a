/*
 * Tests the picture-book section reached from book 126's Home tile: a grid of three books, a
 * book's page, its word list and a page where one word is read aloud. The helpers build on each
 * other: books opens the tile and waits for three cells, words opens the first book's list, and
 * read opens one word's read page, each leaving the activity field and current page for the next
 * step. Covers are saved under book126/img in the files dir and loaded on AsyncTask's pool, so
 * tests wait on file length and the pool's active count. Recording uses AppRun.microphone, and
 * playback uses the durations AppRun.installMedia sets.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.columns.huiben.hbHome;
import com.nordetor.mjjqseyytbx.columns.huiben.hbWordList;
import com.nordetor.mjjqseyytbx.columns.huiben.hbWordRead;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.core.ui.PurchaseDialog;

@RunWith(RobolectricTestRunner.class)
public class HuibenTest extends Served {
    /**
     * Set by books, which every other helper and every test reaches first.
     */
    private MainActivity activity;

    /** The launcher, then the Home tile: the picture books of book 126 once they are shown. */
    private GridView books() {
        activity = AppRun.openTile("绘本故事");
        GridView grid = ((hbHome) activity.currentPage).bookGrid;
        // The grid gets its three cells only after the book list arrives, so this waits instead of
        // idling once.
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 3));
        return grid;
    }

    private void click(int id) {
        // Looks the id up in the whole activity, then idles so the page it opens is current.
        activity.findViewById(id).performClick();
        AppRun.idle();
    }

    /** The word list of the first picture book. */
    private ListView words() {
        // Position 0 is the book that shows no lock while unpaid.
        books().performItemClick(null, 0, 0);
        AppRun.idle();
        click(R.id.btWords);
        ListView list = ((hbWordList) activity.currentPage).wordListView;
        assertTrue(AppRun.waitFor(() -> list.getChildCount() == 3));
        return list;
    }

    private hbWordRead read(int word) {
        ListView list = words();
        // Passes the row's view along with its position, as a tap on that row would.
        list.performItemClick(list.getChildAt(word), word, word);
        AppRun.idle();
        click(R.id.btRead);
        return (hbWordRead) activity.currentPage;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void up(String page) {
        // One step up from the current page; the asserted name shows where the back map leads.
        activity.onSupportNavigateUp();
        AppRun.idle();
        assertEquals(page, activity.currentPage.pageName);
    }

    @Test
    public void coversLocksAndTheFirstBookOpensItsWords() {
        GridView grid = books();
        assertEquals("HBHome", activity.currentPage.pageName);
        File cover = new File(activity.getFilesDir(), "book126/img/hb503.png");
        // Both the cover file on disk and the third cell's image must be in place, since the
        // download and the decode finish at different times.
        assertTrue(AppRun.waitFor(() -> cover.length() > 0
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.iv)).getDrawable() != null));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.lock_ll).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.lock_ll).getVisibility());

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        // A locked book brings up the purchase offer, and the page stays on HBHome.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PurchaseDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("HBHome", activity.currentPage.pageName);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppRun.idle();
        assertEquals("HBMain", activity.currentPage.pageName);
        assertEquals("The Big Cat", text(activity.currentPage.rootView, R.id.tvTitle));
        click(R.id.btWords);
        assertEquals("HBWordlist", activity.currentPage.pageName);
        ListView list = ((hbWordList) activity.currentPage).wordListView;
        assertTrue(AppRun.waitFor(() -> list.getAdapter() != null));
        assertEquals("cat", text(list.getChildAt(0), R.id.tv));
    }

    @Test
    public void aCoverArrivingForARecycledCellLeavesTheBookNowShownThere() {
        GridView grid = books();
        File first = new File(activity.getFilesDir(), "book126/img/hb501.png");
        File third = new File(activity.getFilesDir(), "book126/img/hb503.png");
        ImageView cover = grid.getChildAt(0).findViewById(R.id.iv);
        // AsyncTask's shared pool runs the cover loads; an active count of 0 means none is still
        // running.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting until both covers are cached and no load runs means the later reload is the only
        // one in flight.
        assertTrue(AppRun.waitFor(() -> first.length() > 0 && third.length() > 0 && pool.getActiveCount() == 0));
        AppRun.idle();
        // scrolled: the first cell shows the third book, whose cover is not cached yet, and then
        // the first book again before that cover arrives
        assertTrue(third.delete());
        // Rebinds the first cell's view to the third book; with that cover deleted, a new load
        // starts for this view.
        grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        // Rebinds the same view to the first book, whose cover is cached, before the third book's
        // load ends.
        grid.getAdapter().getView(0, grid.getChildAt(0), grid);
        assertTrue(AppRun.waitFor(() -> third.length() > 0 && pool.getActiveCount() == 0));
        AppRun.idle();
        // Compares pixels with the first book's cover file: the third cover arriving late must not
        // be drawn into this cell.
        assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(first.getPath())));
    }

    @Test
    public void anActivatedBookOpensEveryPictureBook() {
        // With book 126 paid, no cell shows a lock and the third book opens.
        server.paidBooks.add(126);
        GridView grid = books();
        for (int i = 0; i < 3; i++) assertEquals(View.GONE, grid.getChildAt(i).findViewById(R.id.lock_ll).getVisibility());
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppRun.idle();
        assertEquals("Good Night", text(activity.currentPage.rootView, R.id.tvTitle));
    }

    @Test
    public void wordListShowsWordsAndAWordOpensItsReadPage() {
        ListView list = words();
        View row = list.getChildAt(0);
        assertEquals("cat", text(row, R.id.tv));
        assertEquals("/kæt/", text(row, R.id.tv2));
        // the code spaces the meaning out with a blanked literal
        assertEquals("n.猫|猫咪", text(row, R.id.tv3).replace(" ", ""));

        // Tapping the second row opens its word page; its read page then counts this word as 2 of
        // 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        AppRun.idle();
        assertEquals("HBWordMain", activity.currentPage.pageName);
        assertEquals("big", text(activity.currentPage.rootView, R.id.tvWorden));
        click(R.id.btRead);
        assertEquals("HBWordRead", activity.currentPage.pageName);
        assertEquals("单词读音（第2/3个）", text(activity.currentPage.rootView, R.id.tvTitle));
        assertEquals("big", text(activity.currentPage.rootView, R.id.tvWorden));
        assertEquals("/bɪɡ/", text(activity.currentPage.rootView, R.id.tvPhonetic));
    }

    @Test
    public void readAWordHearRecordScoreAndReplay() throws InterruptedException {
        hbWordRead page = read(0);
        // The word's audio starts at once, and during play the icon is at level 0.
        page.audioIcon.performClick();
        assertTrue(page.player.isPlaying());
        String source = ReflectionHelpers.getField(shadowOf(page.player).getDataSource(), "dataSource");
        assertTrue(source, source.contains("hb5011.mp3"));
        assertEquals(0, page.audioIcon.getDrawable().getLevel());
        // AppRun.idle runs 2 s of delayed tasks, longer than the 1000 ms installMedia gives an
        // MP3, so playback has ended and the icon is back at level 1.
        AppRun.idle();
        assertEquals(1, page.audioIcon.getDrawable().getLevel());

        AppRun.microphone(true);
        activity.findViewById(R.id.rlRecord).performClick();
        Thread.sleep(1000); // the child reads the word aloud
        // There is no second tap: the page ends the recording itself, then scores it and plays it
        // back, and the wait covers all three.
        assertTrue(AppRun.waitFor(() -> page.scoreLayout.getVisibility() == View.VISIBLE
                && page.recordState == 0 && page.playbackDone));
        assertEquals(View.VISIBLE, page.shieldLayout.getVisibility());
        // A steady loud tone for 1 s scores 100.0 here, with all five shields full.
        assertEquals("得分：100.0", page.scoreText.getText().toString());
        for (ImageView shield : new ImageView[]{page.shield1, page.shield2, page.shield3, page.shield4, page.shield5}) {
            assertEquals(R.drawable.ic_shield_full_d, shadowOf(shield.getDrawable()).getCreatedFromResId());
        }
        assertEquals("读得非常棒！", page.commentText.getText().toString());
        assertEquals("点击录音，2秒后自动结束", page.recordText.getText().toString());
        assertEquals(1, page.playRecordIcon.getDrawable().getLevel());

        activity.findViewById(R.id.rlPlayRecord).performClick();
        // The recording is saved as a WAV under book126/audio, and the replay button plays that
        // file.
        String wav = new File(activity.getFilesDir(), "book126/audio/0_5011.wav").getPath();
        assertEquals(wav, ReflectionHelpers.getField(shadowOf(page.player).getDataSource(), "dataSource"));
        assertTrue(page.player.isPlaying());
    }

    @Test
    public void aRecordingThatCantBePlayedBackLeavesThePageReady() throws InterruptedException {
        hbWordRead page = read(0);
        String wav = new File(activity.getFilesDir(), "book126/audio/0_5011.wav").getPath();
        // Registers an IOException for the recording's path before it exists, so the playback that
        // follows scoring fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav), new IOException("unreadable"));
        AppRun.microphone(true);
        activity.findViewById(R.id.rlRecord).performClick();
        Thread.sleep(1000);
        assertTrue(AppRun.waitFor(() -> page.scoreLayout.getVisibility() == View.VISIBLE
                && page.recordState == 0 && page.playbackDone));
        // The player is not playing and the record hint is back, so the page can record again.
        assertFalse(page.player.isPlaying());
        assertEquals("点击录音，2秒后自动结束", page.recordText.getText().toString());
    }

    @Test
    public void upFollowsTheBackMap() {
        // read leaves the read page current; each up checks one step of the way back to Home.
        read(0);
        up("HBWordMain");
        up("HBWordlist");
        up("HBMain");
        up("HBHome");
        up("HOME");
    }

    @Test
    public void aDeniedMicrophoneCanBeAskedAgain() {
        hbWordRead page = read(0);
        click(R.id.rlRecord);
        // The first tap asks for the microphone permission; the answer is then delivered by hand
        // with request code 9.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        // denied for good: the settings are offered and the page is ready again
        click(R.id.rlRecord);
        // With the rationale flag cleared, the second denial still leaves the page in record state
        // 0.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, page.recordState);

        // AppRun.microphone grants the permission, so the next tap creates a recorder and enters
        // state 1.
        AppRun.microphone(true);
        activity.findViewById(R.id.rlRecord).performClick();
        assertTrue(page.recorder != null && page.recordState == 1);
        up("HBWordMain");
    }

    @Test
    public void replayWithoutARecordingOrAWordAudio() throws Exception {
        hbWordRead page = read(2);
        // The third word has no audio of its own, so its audio icon is disabled.
        assertFalse(page.audioIcon.isEnabled());
        click(R.id.rlPlayRecord);
        assertEquals(0, page.recordState);
        assertFalse(page.player.isPlaying());

        try (java.io.OutputStream wav = new java.io.FileOutputStream((String) page.playRecordIcon.getTag())) {
            // 44 header bytes plus 3200 of data: installMedia times this file at (3244 - 44) / 32
            // = 100 ms.
            wav.write(new byte[44 + 3200]);
        }
        activity.findViewById(R.id.rlPlayRecord).performClick();
        // Replay plays whatever file sits at the icon's tag path, even though nothing was recorded
        // on this page.
        assertTrue(page.player.isPlaying());
        assertEquals(0, page.audioIcon.getDrawable().getLevel());
    }
}
