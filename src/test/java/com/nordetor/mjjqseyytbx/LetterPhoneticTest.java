/*
 * Drives the letter and phonetic-symbol columns under Robolectric, starting from a home tile.
 * openTile sets the shared `activity` field, so it or openLetter must run first in every test; tap
 * and the assertions then work on that activity. openLetter also places the sound bank file and
 * waits for the unit's audio folder to fill, because the letter tests check those files and the
 * players' data sources. The phonetic tests check the symbol page's tips, example rows, video and
 * clip URLs, and what the page does when its data is missing.
 */
package com.nordetor.mjjqseyytbx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.letter.LetterMain;
import com.nordetor.mjjqseyytbx.columns.phonetic.PhoneticMain;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.base.data.model.AppState;
import app.base.data.model.Book;

@RunWith(RobolectricTestRunner.class)
public class LetterPhoneticTest extends Served {
    /**
     * Null until openTile runs, so calling tap before it throws NullPointerException.
     */
    private MainActivity activity;

    /** Starts book 126 and taps the home tile with this title. */
    private void openTile(String title) {
        activity = AppRun.openTile(title);
    }

    /** Opens unit 1's letters and words, waits for their sounds, then taps the one at position. */
    private LetterMain openLetter(int position) throws Exception {
        openTile("趣学字母");
        // the picture flip off (a setting of the word-card column), so the sounds can be followed
        activity.getSharedPreferences("YSMJFiles", 0).edit().putBoolean("AbdcWordAnimate", false).commit();
        // MainApp.filesDir is a path string, and both the sound bank and the book126 audio folder
        // sit under it.
        File files = new File(MainApp.filesDir);
        // the letter sound bank, which the loader puts there
        Files.copy(new File("stubs/data/files/Letter.data").toPath(), new File(files, "Letter.data").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The tile has to land on the unit list first, or the click below would go to some other
        // list.
        assertEquals("LetterUnit", activity.currentPage.pageName);
        ((ListView) activity.findViewById(R.id.lvUnits)).performItemClick(null, 0, 0);
        AppRun.idle();
        assertEquals("LetterWords", activity.currentPage.pageName);
        ListView words = activity.findViewById(R.id.lvUnits);
        File audio = new File(files, "book126/audio");
        // Waits for both the adapter and exactly eight mp3 files, so the test matches the stub
        // unit's downloads; any other count fails the wait.
        assertTrue(AppRun.waitFor(() -> words.getAdapter() != null && audio.list((dir, name) -> name.endsWith(".mp3")).length == 8));
        // Row 1 is the first word, apple, and row 0 is the letter A, as the first test shows.
        assertEquals("apple  苹果 n.", words.getAdapter().getItem(1));
        words.performItemClick(null, position, position);
        // Drains the main looper so that the page change from the click has run before currentPage
        // is read and cast.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws ClassCastException if the click opened some other page.
        return (LetterMain) activity.currentPage;
    }

    /**
     * Wraps a path in Robolectric's DataSource so it can be compared with the shadow player's
     * recorded source.
     */
    private static DataSource source(String path) {
        return DataSource.toDataSource(path);
    }

    /**
     * Expected bytes of a stub media file, read from a path relative to the working directory.
     */
    private static byte[] bytes(String media) throws Exception {
        return Files.readAllBytes(new File("stubs/data/files/" + media).toPath());
    }

    /**
     * Clicks, then runs every task the click posted to the main looper without moving the clock
     * forward, so timed steps still wait for idleFor.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lettersFromUnitToCardPlayAndMove() throws Exception {
        File temp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TempLetter");
        // From here on, every data source given as a file descriptor is recorded as the temp
        // file's path, whatever the descriptor and offset. This lets the spelled sound written to
        // that file be recognised later.
        DataSource.setFileDescriptorTransform((fd, offset) -> temp.getPath());
        // Position 0 opens the letter A.
        LetterMain main = openLetter(0);
        String audio = MainApp.filesDir + "/book126/audio/";
        assertEquals("A", main.wordEnglish.getText().toString());
        // a letter: its stroke video through the cache, its sound at once
        assertEquals(View.VISIBLE, main.brushVideo.getVisibility());
        assertEquals(View.GONE, main.wordImage.getVisibility());
        // The video path is a URL from the cache, and reading it must yield exactly the stub
        // stroke video.
        assertArrayEquals(bytes("letter/brush_a.mp4"),
                new URL(main.brushVideo.videoPath).openStream().readAllBytes());
        tap(R.id.ivPlayVideo);
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) shadowOf(main.brushVideo)).getCurrentVideoState());
        assertEquals(View.GONE, main.playBrushButton.getVisibility());
        assertEquals(source(audio + "a_0.mp3"), shadowOf(main.audioPlayer).getDataSource());
        assertTrue(main.audioPlayer.isPlaying());
        // The level is 0 while the letter sound plays and 1 once AppRun.idle has let it run on, so
        // the icon follows the playback.
        assertEquals(0, main.audio0Button.getDrawable().getLevel());
        AppRun.idle();
        assertEquals(1, main.audio0Button.getDrawable().getLevel());
        tap(R.id.ivAudio1);
        assertEquals(source(audio + "a_1.mp3"), shadowOf(main.audioPlayer).getDataSource());

        // next: a word, its picture and video; spelled from the sound bank, then said
        tap(R.id.btNxt);
        // Two taps are needed to get from A to apple; after the first, the next button still
        // offers to go on.
        assertEquals("下一个", main.nextButton.getText().toString());
        tap(R.id.btNxt);
        assertEquals("apple", main.wordEnglish.getText().toString());
        // Away from the first card, the previous button changes its label; on A it reads as a back
        // button (see the checks after the return to A).
        assertEquals("上一个", main.prevButton.getText().toString());
        assertEquals(View.VISIBLE, main.wordImage.getVisibility());
        assertEquals(View.VISIBLE, main.videoFrameWord.getVisibility());
        assertTrue(main.wordVideo.videoPath.startsWith("http://127.0.0.1"));
        // The spelling was played from the temp file through a file descriptor, and the file holds
        // five times 432 bytes, matching the five letters of apple.
        assertEquals(source(temp.getPath()), shadowOf(main.audioPlayer).getDataSource());
        assertEquals(5 * 432, temp.length());
        // Half a second into the spelling the word's text has become styled; after another 600 ms
        // the player has moved on to apple_0.mp3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(main.wordEnglish.getText() instanceof Spanned);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(source(audio + "apple_0.mp3"), shadowOf(main.audioPlayer).getDataSource());
        assertTrue(main.audioPlayer.isPlaying());
        // The picture loads off the main thread, so it is waited for.
        assertTrue(AppRun.waitFor(() -> main.wordImage.getDrawable() != null));

        tap(R.id.btPre);
        assertEquals("A", main.wordEnglish.getText().toString());
        assertEquals("返回", main.prevButton.getText().toString());
        // Back from the card returns to the word list, not to the unit list.
        tap(R.id.ivBack);
        assertEquals("LetterWords", activity.currentPage.pageName);
    }

    @Test
    public void readLetterWordRecordScoreReplay() throws Exception {
        // Position 1 opens apple; one next tap from there reaches a card showing the record
        // controls.
        LetterMain main = openLetter(1);
        tap(R.id.btNxt);
        assertEquals(View.VISIBLE, main.spellLayout.getVisibility());
        assertEquals("点击录音，2秒后自动结束", main.recordHint.getText().toString());
        AppRun.microphone(true);
        tap(R.id.rlRecord);
        // recordState is 1 while recording, 3 while the recording plays back and 0 when idle
        // again; the waits follow that order.
        assertEquals(1, main.recordState);
        assertTrue(AppRun.waitFor(() -> main.recordState == 3));
        assertEquals("正在播放您的录音。", main.recordHint.getText().toString());
        // The recording is saved under the audio folder, named after the user id.
        String wav = MainApp.filesDir + "/book126/audio/" + MainApp.userSettings.userId + "_102.wav";
        assertEquals(source(wav), shadowOf(main.recordPlayer).getDataSource());
        assertTrue(AppRun.waitFor(() -> main.scoreText.length() > 0 && main.recordState == 0));
        assertTrue(main.scoreText.getText().toString().startsWith("得分："));
        // substring(3) drops the three-character score prefix, and the rest must parse as a number
        // above zero.
        assertTrue(Double.parseDouble(main.scoreText.getText().toString().substring(3)) > 0);
        assertTrue(main.commentText.length() > 0);
        assertEquals("点击录音，2秒后自动结束", main.recordHint.getText().toString());
        // Level 1 on the replay button, the same value expected again after the failed replay
        // below.
        assertEquals(1, main.playRecordButton.getDrawable().getLevel());

        // Replaying sets state 3 at once with the same WAV as the source, and the state returns to
        // 0 when playback ends.
        tap(R.id.rlPlayRecord);
        assertEquals(3, main.recordState);
        assertEquals(source(wav), shadowOf(main.recordPlayer).getDataSource());
        assertTrue(main.recordPlayer.isPlaying());
        assertTrue(AppRun.waitFor(() -> main.recordState == 0));

        // a recording that can't be read: the player stays idle and the record button ready
        ShadowMediaPlayer.addException(source(wav), new IOException("unreadable"));
        tap(R.id.rlPlayRecord);
        assertEquals(0, main.recordState);
        assertFalse(main.recordPlayer.isPlaying());
        assertEquals(1, main.playRecordButton.getDrawable().getLevel());
    }

    @Test
    public void missingSoundsPlayNothingWrong() throws Exception {
        // a word without its sounds says nothing, not the word before it
        LetterMain main = openLetter(1);
        // Both sounds of bag are deleted before bag is reached, so its automatic sound and its
        // tapped sound each find no file.
        new File(MainApp.filesDir, "book126/audio/bag_0.mp3").delete();
        new File(MainApp.filesDir, "book126/audio/bag_1.mp3").delete();
        // From apple, two taps reach B and two more reach bag.
        tap(R.id.btNxt);
        tap(R.id.btNxt);
        assertEquals("B", main.wordEnglish.getText().toString());
        tap(R.id.btNxt);
        tap(R.id.btNxt);
        assertEquals("bag", main.wordEnglish.getText().toString());
        assertFalse(main.audioPlayer.isPlaying());
        tap(R.id.ivAudio0);
        assertFalse(main.audioPlayer.isPlaying());

        // a sound gone after its letter or word is shown: after the spelling, if any, nothing is said
        tap(R.id.btPre);
        assertEquals("B", main.wordEnglish.getText().toString());
        // Waits until playback may start and the earlier sound has ended, so that after the delete
        // only the missing file can explain the silence.
        assertTrue(AppRun.waitFor(() -> main.canPlay && !main.audioPlayer.isPlaying()));
        new File(MainApp.filesDir, "book126/audio/b_0.mp3").delete();
        tap(R.id.ivAudio0);
        assertFalse(main.audioPlayer.isPlaying());
        tap(R.id.btPre);
        assertEquals("apple", main.wordEnglish.getText().toString());
        assertTrue(AppRun.waitFor(() -> main.canPlay && !main.audioPlayer.isPlaying()));
        // apple is a word, so a tap first plays its spelling; waiting on canPlay lets that finish
        // before checking that nothing else is said.
        new File(MainApp.filesDir, "book126/audio/apple_0.mp3").delete();
        tap(R.id.ivAudio0);
        assertTrue(AppRun.waitFor(() -> main.canPlay));
        assertFalse(main.audioPlayer.isPlaying());

        // an empty sound bank: the word is said without its spelling
        Files.write(new File(MainApp.filesDir, "Letter.data").toPath(), new byte[0]);
        tap(R.id.ivBack);
        ListView words = activity.findViewById(R.id.lvUnits);
        assertTrue(AppRun.waitFor(() -> words.getAdapter() != null));
        // Row 1 again, which builds a new LetterMain, so `again` is checked instead of `main`.
        words.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        LetterMain again = (LetterMain) activity.currentPage;
        tap(R.id.ivAudio1);
        // The second sound still plays from the audio folder even though the bank is empty.
        assertEquals(source(MainApp.filesDir + "/book126/audio/apple_1.mp3"), shadowOf(again.audioPlayer).getDataSource());
        assertTrue(again.audioPlayer.isPlaying());
    }

    @Test
    public void deniedMicrophoneLeavesRecordingPossible() throws Exception {
        // From row 3 a single next tap reaches the last card, where the next button reads as a
        // back button.
        LetterMain main = openLetter(3);
        tap(R.id.btNxt);
        assertEquals("返回", main.nextButton.getText().toString());
        tap(R.id.rlRecord);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // Delivers a denied RECORD_AUDIO result straight to the activity, as the system would
        // after the request the tap made.
        activity.onRequestPermissionsResult(9, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有录音权限，无法录音。", ShadowToast.getTextOfLatestToast());
        // After the denial the record icon stays idle; once the microphone is allowed, the same
        // tap switches to the recording icon.
        assertEquals(R.drawable.ic_record, shadowOf(main.recordIcon.getDrawable()).getCreatedFromResId());
        AppRun.microphone(true);
        tap(R.id.rlRecord);
        assertEquals(R.drawable.ic_record_u, shadowOf(main.recordIcon.getDrawable()).getCreatedFromResId());
        // Next on the last card goes back to the word list.
        tap(R.id.btNxt);
        assertEquals("LetterWords", activity.currentPage.pageName);
    }

    @Test
    public void phoneticSymbolTipsVideoAndExamples() throws Exception {
        openTile("国际音标");
        assertEquals("PhoneticHome", activity.currentPage.pageName);
        ListView symbols = activity.findViewById(R.id.lvUnits);
        assertTrue(AppRun.waitFor(() -> symbols.getAdapter() != null));
        // The phonetic home list holds four symbols in the stub data.
        assertEquals(4, symbols.getAdapter().getCount());
        symbols.performItemClick(null, 0, 0);
        AppRun.idle();
        PhoneticMain main = (PhoneticMain) activity.currentPage;
        assertEquals("PhoneticMain", main.pageName);
        LinearLayout tips = activity.findViewById(R.id.jq_ll);
        // The first symbol's tips become three child views, and the third one is checked as its
        // text.
        assertEquals(3, tips.getChildCount());
        assertEquals("•这是长元音，发音要饱满。", ((TextView) tips.getChildAt(2)).getText().toString());
        assertEquals("tea", ((TextView) activity.findViewById(R.id.en_tv2)).getText().toString());
        assertEquals("me", ((TextView) activity.findViewById(R.id.emp_tv3)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emp_l3).getVisibility());

        // the video waits behind its play button
        assertEquals(View.GONE, main.videoFrame.getVisibility());
        tap(R.id.play_iv);
        assertEquals(View.VISIBLE, main.videoFrame.getVisibility());
        VideoView video = activity.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = (ShadowVideoView) shadowOf(video);
        assertTrue(shadowVideo.getVideoPath().startsWith("http://127.0.0.1"));
        main.mediaController.setMediaPlayer(video); // as VideoView does once it opens the video
        // The shadow video view prepares nothing by itself, so the test fires the prepared
        // listener, and the page then starts the video.
        shadowVideo.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // an example's clip: playing icon while it plays, idle icon after
        tap(R.id.en_l2);
        assertTrue(main.mediaPlayer.isPlaying());
        // Reads the private dataSource string inside Robolectric's DataSource, which is the URL
        // the player was given.
        String clip = ReflectionHelpers.getField(shadowOf(main.mediaPlayer).getDataSource(), "dataSource");
        assertArrayEquals(bytes("phonetic/tea.mp3"), new URL(clip).openStream().readAllBytes());
        ImageView icon = activity.findViewById(R.id.en_iv2);
        assertEquals(R.drawable.ic_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AppRun.idle();
        assertEquals(R.drawable.ic_play_accent, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(R.id.emp_tv1);
        clip = ReflectionHelpers.getField(shadowOf(main.mediaPlayer).getDataSource(), "dataSource");
        // The decoded URL must end with the clip's path and a query naming book 126 and the file.
        assertTrue(URLDecoder.decode(clip, "UTF-8").endsWith("/files/phonetic/see_m.mp3?book=126&filename=see_m.mp3"));
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) activity.findViewById(R.id.emp_iv1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneticWithoutExamplesOrData() {
        openTile("国际音标");
        // a symbol with its tips only: no example row to tap
        Book symbol = new Book();
        symbol.publisher = "iː";
        symbol.description = "这是长元音。";
        AppState.books = new ArrayList<>(List.of(symbol));
        // Navigates straight to PhoneticMain, which builds itself from AppState.books instead of
        // from a list tap.
        activity.navController.navigate(R.id.id_phoneticmain, null, null);
        AppRun.idle();
        assertEquals("PhoneticMain", activity.currentPage.pageName);
        for (int row : new int[]{R.id.en_l1, R.id.en_l2, R.id.en_l3, R.id.emp_l2, R.id.emp_l3}) {
            assertEquals(View.GONE, activity.findViewById(row).getVisibility());
        }
        // The first emphasis icon's parent row is checked, since that row is hidden as a whole.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.emp_iv1).getParent()).getVisibility());

        // no data: back to the list
        AppState.books = new ArrayList<>();
        activity.navController.navigate(R.id.id_phoneticmain, null, null);
        AppRun.idle();
        assertEquals("数据初始化失败", ShadowToast.getTextOfLatestToast());
        assertEquals("PhoneticHome", activity.currentPage.pageName);
    }
}
