/*
 * Drives a word-memorising screen. onViewCreated prepares per-book audio and image directories, a
 * MediaPlayer and the letter sound bank, then requests the chosen words; onResponse turns the
 * reply into wordList and shows the first entry. showWord fills the views for one entry, fetches
 * missing audio and images in the background and autoplays a pronunciation. AudioClickListener
 * plays the word audio directly or first spells the word from slices of letterData while
 * LetterTimer highlights each letter, chaining to the word audio through playDoneCallback.
 * LevelClickListener opens the read and spell dialogs or records a new level on the server and
 * moves on through the list.
 */
package com.nordetor.mjjqseyytbx.columns.abdc;

import app.ui.study.dialogs.abdc.PlayFileTask;
import shared.learning.core.ui.dialogs.SpellDialog;
import app.ui.study.dialogs.abdc.AbdcSettingsDialog;
import app.ui.study.dialogs.abdc.WordReadDialog;
import core.app.shared.common.BaseExerciseFragment;
import core.app.shared.common.ApiRequest;
import lib.core.base.net.DownloadTask;
import shared.learning.core.common.LetterIndex;
import app.base.data.model.PageRecord;
import app.base.data.model.AppState;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.GifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class AbdcMain extends BaseExerciseFragment {
    /**
     * Id of the audio icon clicked last; the prepared and completion listeners look it up and set
     * its image level to 0 while it plays and 1 when idle.
     */
    public int clickedViewId;
    public String audioDir;
    public String imgDir;
    /**
     * Both flags are reread from preferences on every showWord, so a changed setting applies from
     * the next word shown.
     */
    public boolean letterSoundOn;
    public boolean wordAnimateOn;
    /**
     * False while letter spelling runs, so clicks are ignored until onPlayDone sets it back;
     * showWord resets it to true.
     */
    public boolean canPlay;
    /**
     * Index of currentWord in wordList; it can briefly be -1 after the first entry is removed at
     * level 5, before the next showWord call.
     */
    public int wordIndex;
    public PageRecord currentWord;
    public ArrayList<PageRecord> wordList;
    public MediaPlayer mediaPlayer;
    public LetterTimer letterTimer;
    /**
     * Set only for the letter-spelling path; the MediaPlayer completion listener and the spelling
     * playback both call it, and it clears itself before playing the word audio.
     */
    public PlayDoneCallback playDoneCallback;
    /**
     * Whole contents of Letter.data, or null when the file is missing, empty or unreadable; letter
     * spelling is skipped while it is null.
     */
    public byte[] letterData;
    /**
     * Local target path for the first audio; the download listener checks this field, not a
     * captured copy, before swapping the icon tag to the file.
     */
    public String audio0Path;
    public String audio1Path;

    public TextView titleView;
    public TextView wordView;
    public TextView wordCnView;
    public TextView phoneticView;
    public ImageView audio0Icon;
    public ImageView audio1Icon;
    public ImageView wordImage;
    public Button readButton;
    public Button spellButton;
    public Button level1Button;
    public ImageView level1Icon;
    public Button level2Button;
    public ImageView level2Icon;
    public Button level3Button;
    public ImageView level3Icon;

    public interface PlayDoneCallback {
        void onPlayDone();
    }

    /**
     * Highlights one letter of wordView per tick, in step with the spelled letter audio; it is
     * cancelled by showWord and releaseResources.
     */
    public class LetterTimer extends CountDownTimer {

        /**
         * Advances once per tick; once it passes the word length no letter is highlighted, which
         * leaves the text plain until onFinish.
         */
        public int charIndex = 0;

        public LetterTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long lMillis) {
            // toString drops the spans of the previous tick, so only the letter at charIndex is
            // green and enlarged, never the earlier ones.
            String showedWord = wordView.getText().toString();
            SpannableString spnStr = new SpannableString(showedWord);
            for (int i = 0; i < showedWord.length(); i++) {
                if (i == charIndex) {
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.GREEN);
                    spnStr.setSpan(foregroundColorSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
                    spnStr.setSpan(relativeSizeSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordView.setText(spnStr);
            charIndex++;
        }

        @Override
        public void onFinish() {
            // destroyed is set by releaseResources, so a timer finishing after teardown leaves the
            // views alone.
            if (destroyed) return;
            String showedWord = wordView.getText().toString();
            // Resets to plain text, removing the last highlight.
            wordView.setText(showedWord);
        }
    }

    /**
     * Shared by both audio icons; each icon's tag holds what MediaPlayer should play, either a
     * local file path or the remote source until the download finishes.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) return;
            if (!canPlay) return;//字母拼读期间不响应
            // A second click during playback stops the current clip and returns the previously
            // clicked icon to its idle level before the new clip starts.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View upView = rootView.findViewById(clickedViewId);
                if (upView instanceof ImageView) {
                    ((ImageView) upView).setImageLevel(1);
                }
            }
            clickedViewId = v.getId();
            final String tag = (String) v.getTag();
            // Tags shorter than three characters and clicks from any other view are ignored; the
            // stop above has still taken effect.
            if (tag == null || tag.length() < 3
                    || (v.getId() != R.id.ivAudio1 && v.getId() != R.id.ivAudio0)) {
                return;
            }
            flipImage(AbdcMain.this);
            // Spelling needs the letter bank and a word of at least two characters; otherwise the
            // word audio plays directly in the else branch.
            if (letterSoundOn && letterData != null && wordView.getText().toString().length() > 1) {
                final String showedWord = wordView.getText().toString();
                canPlay = false;
                // The second icon spells more slowly: "CAT" there gives a 100 + 3 × 1100 = 3400 ms
                // timer ticking every 1100 ms, against 100 + 3 × 700 = 2200 ms at 700 ms for the
                // first icon.
                int interval = (v.getId() == R.id.ivAudio1) ? 1100 : 700;
                letterTimer = new LetterTimer(100 + showedWord.length() * interval, interval);
                playDoneCallback = new PlayDoneCallback() {
                    @Override
                    public void onPlayDone() {
                        // Cleared before playing the word so that its completion does not call
                        // this callback again and loop.
                        playDoneCallback = null;
                        canPlay = true;
                        if (mediaPlayer != null) {
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(tag);
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            mediaPlayer.start();
                        }
                    }
                };
                String fixedWord = showedWord.replaceAll("", "").toUpperCase();
                // The joined letter clips are collected here and only the first writeIndex bytes
                // are written out.
                byte[] wavData = new byte[320000];
                char[] wordChars = fixedWord.toCharArray();
                letterTimer.start();
                int writeIndex = 0;
                for (int i = 0; i < wordChars.length; i++) {
                    char wordChar = wordChars[i];
                    // 每组26个字母的片段，最后一个字母用结尾组
                    int gendersBase = (v.getId() == R.id.ivAudio1) ? 0 : 2;
                    // Each icon has two groups of 26 clips, an ordinary one and one used only for
                    // the final letter: the second icon uses groups 0 and 1, the first icon groups
                    // 2 and 3.
                    if (i == wordChars.length - 1) {
                        gendersBase++;
                    }
                    // Example for "CAT" on the first icon: C maps to 2 × 26 + 2 = 54, A to 52, and
                    // the final T to 3 × 26 + 19 = 97.
                    int indexInOffsetsArray = gendersBase * 26 + wordChar - 'A';
                    int dataOffset = LetterIndex.offsets[indexInOffsetsArray];
                    int nextDataOffset = LetterIndex.offsets[indexInOffsetsArray + 1];
                    // offsets[n] and offsets[n + 1] bound clip n inside letterData, so the slice
                    // length is their difference and the clips are appended in letter order.
                    System.arraycopy(letterData, dataOffset, wavData, writeIndex, nextDataOffset - dataOffset);
                    writeIndex += nextDataOffset - dataOffset;
                }
                try {
                    // One fixed file name is reused for every word, so each spelling overwrites
                    // the previous one.
                    File wavFile = new File(MainApp.filesDir + "/TempLetter");
                    wavFile.deleteOnExit();
                    FileOutputStream stream = new FileOutputStream(wavFile);
                    stream.write(wavData, 0, writeIndex);
                    stream.close();
                    Handler handler = new Handler();
                    // Posted to the main thread's handler; playDoneCallback is passed so the word
                    // audio follows the letters.
                    PlayFileTask task = new PlayFileTask(AbdcMain.this, wavFile, playDoneCallback);
                    handler.post(task);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write failure the callback still runs, so canPlay is restored and the
                    // word audio plays without spelling.
                    playDoneCallback.onPlayDone();
                }
            } else {
                // Clearing the callback keeps a stale spelling callback from firing when this
                // plain playback completes.
                playDoneCallback = null;
                canPlay = true;
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(tag);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    mediaPlayer.start();
                }
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so names resolving elsewhere, for
     * example through "..", or into a sibling such as "audio2" next to "audio", return false; an
     * IOException also returns false.
     */
    private static boolean isInDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does nothing while wordAnimateOn is off; the large camera distance keeps the Y-axis flip
     * from distorting the image strongly.
     */
    public static void flipImage(AbdcMain main) {
        if (main.wordAnimateOn) {
            main.wordImage.setCameraDistance(60000);
            ObjectAnimator animator = ObjectAnimator.ofFloat(main.wordImage, "rotationY", 0f, 360f);
            animator.setDuration(2000); // 翻转一次的时间
            animator.start();
        }
    }

    /**
     * Sets destroyed first so the timer and completion callbacks stop touching views, and nulls
     * mediaPlayer so AudioClickListener returns early afterwards.
     */
    @Override
    public void releaseResources() {
        destroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != letterTimer) {
            letterTimer.cancel();
        }
    }

    /**
     * Opens the settings dialog with the current two flags; it is not cancelable and is 88% of the
     * screen width.
     */
    public class MenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity.playClickSound();
            AbdcSettingsDialog settingsDialog = new AbdcSettingsDialog(AbdcMain.this.activity, letterSoundOn, wordAnimateOn);
            Dialog dialog = settingsDialog.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                settingsDialog.dialog.getWindow().setContentView(settingsDialog.view);
                settingsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                settingsDialog.dialog.setCancelable(false);
                settingsDialog.dialog.show();
            }
        }
    }

    /**
     * Dispatches by view identity: the read and spell buttons open full-width dialogs for
     * currentWord, and the three level buttons store a new level.
     */
    public class LevelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == readButton) {
                WordReadDialog wordReadDialog = new WordReadDialog(activity, AbdcMain.this.currentWord);
                Dialog dialog = wordReadDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    wordReadDialog.dialog.getWindow().setContentView(wordReadDialog.dialogView);
                    wordReadDialog.dialog.getWindow().setLayout(MainApp.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    wordReadDialog.dialog.setCancelable(false);
                    wordReadDialog.dialog.show();
                }
            } else if (v == spellButton) {
                SpellDialog spellDialog = new SpellDialog(activity, AbdcMain.this.currentWord);
                Dialog dialog = spellDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    spellDialog.dialog.getWindow().setContentView(spellDialog.view);
                    spellDialog.dialog.getWindow().setLayout(MainApp.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    spellDialog.dialog.setCancelable(false);
                    spellDialog.dialog.show();
                }
            } else if (v == level1Button || v == level2Button || v == level3Button) {
                activity.playClickSound();
                // The level buttons carry tags 1, 3 and 5, set in onViewCreated; counters
                // level1word, level2word and level3word correspond to these three values.
                int newLevel = (int) v.getTag();
                BookInfo.UnitInfo unitInfo;
                // Finds the favourite unit whose _id equals currentWord.state and moves one count
                // from the old level's counter to the new one; if no unit matches, no counter
                // changes.
                for (int i = 0; i < MainApp.currentBook.favoriteUnits.size(); i++) {
                    unitInfo = MainApp.currentBook.favoriteUnits.get(i);
                    if (currentWord.state == unitInfo._id) {
                        if (currentWord.level == 1) {
                            unitInfo.level1word--;
                        } else if (currentWord.level == 3) {
                            unitInfo.level2word--;
                        } else if (currentWord.level == 5) {
                            unitInfo.level3word--;
                        }
                        if (newLevel == 1) {
                            unitInfo.level1word++;
                        } else if (newLevel == 3) {
                            unitInfo.level2word++;
                        } else if (newLevel == 5) {
                            unitInfo.level3word++;
                        }
                        break;
                    }
                }
                // The new level is stored locally before the request, so the request sends the new
                // value.
                currentWord.level = newLevel;
                // Request 116 sends the unit (state), the word (size) and the new level; the reply
                // is not used to undo the local change.
                ApiRequest request = new ApiRequest(activity);
                HashMap<String, String> params = new HashMap<>();
                params.put("funcid", String.valueOf(116));
                params.put("unitid", String.valueOf(currentWord.state));
                params.put("wordid", String.valueOf(currentWord.size));
                params.put("wordlevel", String.valueOf(currentWord.level));
                request.setParams(params);
                request.method = 1;
                request.url = "https://app.company.example/v3/abdc/setwordlevel";
                request.executeOnExecutor(ApiRequest.EXECUTOR);
                // Level 5 drops the word from this session; the index steps back so the advance
                // below lands on the entry that slid into its place.
                if (newLevel == 5) {
                    wordList.remove(wordIndex);
                    // Example: removing index 2 from five words leaves four and wordIndex 1, and
                    // since 1 < 3 the next call is showWord(2), the word that followed.
                    wordIndex--;
                }
                // With no words left the screen returns to the unit list and shows a square popup
                // 70% of the shorter screen side with the pass animation.
                if (wordList.size() == 0) {
                    activity.navController.navigate(R.id.id_abdcunit, null, null);
                    PopupWindow popupWindow = new PopupWindow();
                    int height = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    popupWindow.setHeight(height);
                    popupWindow.setWidth(height);
                    popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow.setFocusable(true);
                    View view = View.inflate(activity, R.layout.popwindow_gifimg, null);
                    GifView gifView = view.findViewById(R.id.ivGifimg);
                    gifView.setMovieResource(R.drawable.animate_pass);
                    TextView textView = view.findViewById(R.id.tvText);
                    textView.setText("恭喜背完所有单词！");
                    popupWindow.setContentView(view);
                    popupWindow.showAtLocation(AbdcMain.this.activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                } else if (wordIndex < wordList.size() - 1) {
                    showWord(wordIndex + 1);
                } else {
                    showWord(0);
                }
            }
        }
    }

    /**
     * Every step that fills the views reads currentWord, so wordList must already hold index; the
     * earlier timer is cancelled so a running spelling does not highlight the new word.
     */
    public final void showWord(int index) {
        if (letterTimer != null) {
            letterTimer.cancel();
        }
        wordIndex = index;
        currentWord = wordList.get(index);
        // Re-enables clicks here because cancelling the timer does not run playDoneCallback, which
        // would otherwise restore the flag.
        canPlay = true;
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("", Activity.MODE_PRIVATE);
        letterSoundOn = preferences.getBoolean("AbdcLetterSound", true);
        wordAnimateOn = preferences.getBoolean("AbdcWordAnimate", true);

        int numberAll = wordList.size();
        // index is zero-based, so the first of 12 words shows as 1/12.
        String title = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, numberAll);
        titleView.setText(title);

        wordView.setText(currentWord.code);
        // Removes every "|" from key before rendering it as HTML.
        wordCnView.setText(Html.fromHtml(currentWord.key.replace("|", "")));
        phoneticView.setText(currentWord.date);

        //加载发音文件
        AudioClickListener audioClickListener = new AudioClickListener();
        // The icon is enabled only when the name is non-empty and stays inside audioDir; a
        // disabled icon is set to level 0.
        if (!TextUtils.isEmpty(currentWord.ref) && isInDir(audioDir, audioDir + currentWord.ref)) {
            audio0Icon.setImageLevel(1);
            audio0Icon.setOnClickListener(audioClickListener);
            audio0Icon.setEnabled(true);
            audio0Path = audioDir + currentWord.ref;
            File file = new File(audio0Path);
            // A non-empty local file is played directly; otherwise the remote source in extra
            // plays until the download completes.
            if (file.exists() && file.isFile() && file.length() > 0) {
                audio0Icon.setTag(audio0Path);
            } else {
                audio0Icon.setTag(currentWord.extra);
                DownloadTask.OnDoneListener downloadListener = new DownloadTask.OnDoneListener() {
                    @Override
                    public void onDone(Bitmap bitmap) {
                        // Switches the tag to the local file only if the download actually
                        // produced one; otherwise it keeps the remote source.
                        if (new File(audio0Path).isFile()) {
                            audio0Icon.setTag(audio0Path);
                        }
                    }
                };
                DownloadTask task = new DownloadTask(downloadListener, false);
                task.executeOnExecutor(ApiRequest.EXECUTOR, currentWord.extra, audio0Path);
            }
        } else {
            audio0Icon.setImageLevel(0);
            audio0Icon.setEnabled(false);
        }
        // Same handling for the second audio, using title as the file name and body as the remote
        // source.
        if (!TextUtils.isEmpty(currentWord.title) && isInDir(audioDir, audioDir + currentWord.title)) {
            audio1Icon.setImageLevel(1);
            audio1Icon.setOnClickListener(audioClickListener);
            audio1Icon.setEnabled(true);
            audio1Path = audioDir + currentWord.title;
            File file = new File(audio1Path);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audio1Icon.setTag(audio1Path);
            } else {
                audio1Icon.setTag(currentWord.body);
                DownloadTask.OnDoneListener downloadListener = new DownloadTask.OnDoneListener() {
                    @Override
                    public void onDone(Bitmap bitmap) {
                        if (new File(audio1Path).isFile()) {
                            audio1Icon.setTag(audio1Path);
                        }
                    }
                };
                DownloadTask task = new DownloadTask(downloadListener, false);
                task.executeOnExecutor(ApiRequest.EXECUTOR, currentWord.body, audio1Path);
            }
        } else {
            audio1Icon.setImageLevel(0);
            audio1Icon.setEnabled(false);
        }

        //加载图片
        String fileName = imgDir + currentWord.tag;
        File file = new File(fileName);
        // A name outside imgDir clears the image; an existing non-empty file is decoded directly;
        // otherwise it is downloaded from url and shown when done.
        if (!isInDir(imgDir, fileName)) {
            wordImage.setImageBitmap(null);
        } else if (file.exists() && file.length() > 0) {
            wordImage.setImageBitmap(BitmapFactory.decodeFile(fileName));
        } else {
            DownloadTask.OnDoneListener bitmapListener = new DownloadTask.OnDoneListener() {
                @Override
                public void onDone(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            };
            DownloadTask task = new DownloadTask(bitmapListener, true);
            task.executeOnExecutor(ApiRequest.EXECUTOR, currentWord.url, fileName);
        }
        // Exactly one of the three marks is visible when the level is 1, 3 or 5; any other value
        // hides all three.
        if (currentWord.level == 1) {
            level1Icon.setVisibility(View.VISIBLE);
        } else {
            level1Icon.setVisibility(View.INVISIBLE);
        }
        if (currentWord.level == 3) {
            level2Icon.setVisibility(View.VISIBLE);
        } else {
            level2Icon.setVisibility(View.INVISIBLE);
        }
        if (currentWord.level == 5) {
            level3Icon.setVisibility(View.VISIBLE);
        } else {
            level3Icon.setVisibility(View.INVISIBLE);
        }

        // Records a line naming the current word under a key that includes functionIndex.
        SharedPreferences.Editor editor = activity.getSharedPreferences("", Activity.MODE_PRIVATE).edit();
        editor.putString("ItemStudied" + activity.functionIndex,
                "您背诵了单词 " + currentWord.code);
        editor.apply();

        // Autoplays the first audio if it is available, otherwise the second; this goes through
        // the same listener, so letter spelling runs when enabled.
        if (this.audio0Icon.isEnabled()) {
            audioClickListener.onClick(audio0Icon);
        } else if (audio1Icon.isEnabled()) {
            audioClickListener.onClick(audio1Icon);
        }
    }

    /**
     * The order matters: directories, player and views are set up first, the word request is sent
     * only after that, and its reply ends in showWord, which uses all of them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(MainApp.currentBook.bookTitle, "");

        String bookId = String.valueOf(MainApp.currentBook.bookId);
        audioDir = MainApp.filesDir + "/book" + bookId + "/audio/";

        File file = new File(audioDir);
        if (!file.exists()) {
            // If a directory cannot be created the method returns before the player, views,
            // listeners and word request are set up.
            if (!file.mkdirs()) return;
        }
        imgDir = MainApp.filesDir + "/book" + bookId + "/img/";
        file = new File(imgDir);
        if (!file.exists()) {
            if (!file.mkdirs()) return;
        }

        // One player is reused for every clip; the prepared listener marks the clicked icon as
        // playing (level 0).
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                View upView = rootView.findViewById(clickedViewId);
                if (upView instanceof ImageView) {
                    ((ImageView) upView).setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // After teardown the completion is ignored; otherwise the icon returns to level 1
                // and a pending spelling callback runs.
                if (destroyed) return;
                if (player != null && rootView != null) {
                    View upView = rootView.findViewById(clickedViewId);
                    if (upView instanceof ImageView) {
                        ((ImageView) upView).setImageLevel(1);
                    }
                }
                if (playDoneCallback != null) {
                    playDoneCallback.onPlayDone();
                }
            }
        });
        titleView = rootView.findViewById(R.id.tvTitle);
        wordView = rootView.findViewById(R.id.tvWorden);
        wordCnView = rootView.findViewById(R.id.tvWordcn);
        phoneticView = rootView.findViewById(R.id.tvPhonetic);
        audio0Icon = rootView.findViewById(R.id.ivAudio0);
        audio1Icon = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        readButton = rootView.findViewById(R.id.btRead);
        spellButton = rootView.findViewById(R.id.btSpell);
        level1Button = rootView.findViewById(R.id.btLevel1);
        level2Button = rootView.findViewById(R.id.btLevel2);
        level3Button = rootView.findViewById(R.id.btLevel3);
        level1Icon = rootView.findViewById(R.id.ivLevel1);
        level2Icon = rootView.findViewById(R.id.ivLevel2);
        level3Icon = rootView.findViewById(R.id.ivLevel3);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) wordImage.getLayoutParams();
        // The image height is 0.56 of the screen width minus 40, so a 1080-wide screen gives 582.
        layoutParams.height = (int) (0.56 * (MainApp.screenWidth - 40));
        wordImage.setLayoutParams(layoutParams);

        letterData = null;
        String largeLetterFile = MainApp.filesDir + "/Letter.data";
        File file1 = new File(largeLetterFile);
        // The whole bank is read in one call; a read returning zero or less, or an IOException,
        // leaves letterData null and turns letter spelling off.
        if (file1.exists()) {
            try (FileInputStream fis = new FileInputStream(file1)) {
                if (fis.getChannel().size() != 0) {
                    letterData = new byte[fis.available()];
                    int size = fis.read(letterData);
                    if (size <= 0) {
                        letterData = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                letterData = null;
            }
        }

        //无论有没有读到Letter.data，都继续加载单词
        ApiRequest request = new ApiRequest(activity);
        // Request 115 asks for the words of the chosen units and levels; the reply arrives in
        // onResponse.
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(115));
        params.put("units", AppState.chosenUnitIds);
        params.put("levels", AppState.chosenLevels);
        request.setParams(params);
        request.method = 1;
        request.url = "";
        request.executeOnExecutor(ApiRequest.EXECUTOR);

        LevelClickListener levelClickListener = new LevelClickListener();
        readButton.setOnClickListener(levelClickListener);
        spellButton.setOnClickListener(levelClickListener);
        // These tags are the level values that LevelClickListener reads back and sends to the
        // server.
        level1Button.setTag(1);
        level1Button.setOnClickListener(levelClickListener);
        level2Button.setTag(3);
        level2Button.setOnClickListener(levelClickListener);
        level3Button.setTag(5);
        level3Button.setOnClickListener(levelClickListener);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_abdcunit, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        // Tapping the image flips it, subject to the same wordAnimateOn setting.
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipImage(AbdcMain.this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "";
        return inflater.inflate(R.layout.fragment_abdcmain, container, false);
    }

    /**
     * Only replies to request 115 are handled; a null array leaves wordList unchanged and nothing
     * is shown.
     */
    @Override
    public void onResponse(int funcId, String requestTag, JSONArray json, String message, byte[] raw) {
        if (funcId == 115) {
            if (json != null) {
                wordList = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    JSONArray record = json.optJSONArray(i);
                    // Each record is a positional array of twelve columns; a missing column
                    // becomes 0 or an empty string rather than failing.
                    int size = record.optInt(0, 0);
                    int state = record.optInt(1, 0);
                    String code = record.optString(2, "");
                    String key = record.optString(3, "");
                    String date = record.optString(4, "");
                    String audio0 = record.optString(5, "");
                    String extra = record.optString(6, "");
                    String title = record.optString(7, "");
                    String body = record.optString(8, "");
                    String tag = record.optString(9, "");
                    String url = record.optString(10, "");
                    int level = record.optInt(11, 0);

                    PageRecord words = new PageRecord();
                    words.size = size;
                    words.state = state;
                    words.code = code;
                    words.key = key;
                    words.date = date;
                    words.ref = audio0;
                    words.extra = extra;
                    words.title = title;
                    words.body = body;
                    words.tag = tag;
                    words.url = url;
                    words.level = level;
                    wordList.add(words);
                }
                // An empty reply builds an empty list and shows nothing, so the views keep
                // whatever they held before.
                if (wordList.size() > 0) {
                    showWord(0);
                }
            }
        }
    }
}
