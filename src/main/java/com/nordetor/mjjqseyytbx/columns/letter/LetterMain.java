/*
 * Runs one word-study screen for the current book. showWord puts the word at an index of the
 * shared recent-books list into the title, texts, image or stroke video, word video and two audio
 * buttons, then auto-plays the first enabled button. The audio buttons share AudioClickListener.
 * It either plays the tagged file directly or, with letter sounds on, splices per-letter clips
 * from the Letter.data bytes into a temp file, highlights each letter with LetterTypingTimer, and
 * lets audioPlayer's completion listener run playCallback to play the word. The next button first
 * swaps to a recording panel, where RecordClickListener asks for the microphone, starts evalTask
 * and a RecordCountdownTimer that stops it, and LetterScoreListener shows the score.
 */
package com.nordetor.mjjqseyytbx.columns.letter;

import app.common.util.file.FileUtils;
import app.main.common.ui.letter.ConversionDoneListener;
import app.main.common.ui.letter.PlayFileRunnable;
import app.main.common.ui.letter.PlayRecordClickListener;
import app.main.common.ui.letter.PlaybackCompletionListener;
import app.base.data.model.AppState;
import app.base.data.model.Book;
import core.app.shared.common.ApiRequest;
import app.client.common.tasks.AsyncTasks;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;
import shared.learning.core.common.LetterIndex;
import app.client.common.tasks.SpeechScorer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;
import com.nordetor.mjjqseyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every view field stays null until onViewCreated looks it up, so showWord and the click listeners
 * depend on that method having run first.
 */
public class LetterMain extends BaseExerciseFragment {
    public TextView titleText;
    public TextView wordEnglish;
    public TextView chineseText;
    public TextView phoneticText;
    public ImageView audio0Button;
    public ImageView audio1Button;
    public ImageView wordImage;
    public CustomVideoView brushVideo;
    public CustomVideoView wordVideo;
    public ImageView playBrushButton;
    public ImageView playWordButton;
    public FrameLayout videoFrameWord;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout spellLayout;
    public RelativeLayout playRecordLayout;
    public RelativeLayout recordLayout;
    public TextView recordHint;
    public ImageView playRecordButton;
    public ImageView recordIcon;
    public TextView scoreText;
    public TextView commentText;
    /**
     * Plays the word audio for both buttons. Its prepared listener lowers the clicked button's
     * icon level and its completion listener restores it and runs playCallback. releaseResources
     * releases it and sets it to null.
     */
    public MediaPlayer audioPlayer;
    public MediaPlayer recordPlayer;
    /**
     * Index into wordList of the word on screen; the previous and next buttons move it by one
     * through showWord, which rejects values outside the list.
     */
    public int currentIndex;
    public boolean wordAnimate;
    public boolean letterSound;
    public Book currentWord;
    public String audioDir;
    public String imageDir;
    /**
     * Turned off while a word is being spelled letter by letter, so clicks on either audio button
     * return early until onPlayFinished turns it back on.
     */
    public boolean canPlay;
    public int recordState;    // 0表示没有录音，1表示正在录音
    /**
     * LetterScoreListener sets this when a score arrives; it restores the record prompt only if
     * playbackDone is already true.
     */
    public boolean scored;
    public boolean playbackDone;
    public AsyncTasks evalTask;
    public RecordCountdownTimer recordTimer;
    /**
     * Recording limit in seconds, computed from the word length when the spelling panel opens and
     * used for both the hint text and RecordCountdownTimer.
     */
    public int countdownSeconds;
    // 字母发音数据
    public byte[] letterData;
    public LetterTypingTimer typingTimer; // 逐个字母高亮单词的定时器
    public LetterMainPlayCallback playCallback;
    // 单词朗读相关变量
    public int audioViewId;    // 当前正在播放单词发音的视图View的ID
    /**
     * Holds the same list object as AppState.recentBooks, not a copy, so the size and contents
     * read here follow that shared list.
     */
    public final ArrayList<Book> wordList;
    public LetterMain() {
        wordList = AppState.recentBooks;
    }
    public interface LetterMainPlayCallback {
        void onPlayFinished();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "LetterMain";
        return inflater.inflate(R.layout.fragment_lettermain, container, false);
    }
    /**
     * Static helper that takes the fragment. It does nothing when the word-animation setting is
     * off, otherwise spins the image one full turn around Y in 2000 ms; the large camera distance
     * keeps the flip from looking stretched.
     */
    public static void rotateWordImage(LetterMain main) {
        if (main.wordAnimate) {
            main.wordImage.setCameraDistance(60000f);
            ObjectAnimator o = ObjectAnimator.ofFloat(main.wordImage, "rotationY", 0f, 360f);
            o.setDuration(2000);
            o.start();
        }
    }

    /**
     * Shared by both audio buttons; each button's tag holds the absolute path of its audio file,
     * or null when showWord found no usable file.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (audioPlayer == null) return;
            if (!canPlay) return;
            // A second click while audio is playing stops it and puts the previously clicked
            // button back to level 1, the idle icon that the completion listener also sets.
            if (audioPlayer.isPlaying()) { // 首先按下，停止正在播放的语音
                audioPlayer.stop();
                View view = rootView.findViewById(audioViewId);
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    iv.setImageLevel(1);
                }
            }
            // Stored before the tag is checked, so even a click on a button with no file becomes
            // the target of later icon updates.
            audioViewId = v.getId(); // 如果点击了按钮，记录这个按钮ID
            String tag = (String) v.getTag();
            // A null or very short tag means no file on disk; returning here leaves the player
            // stopped and plays nothing.
            if (tag == null || tag.length() < 3) return;
            if (v.getId() != R.id.ivAudio1
                    && v.getId() != R.id.ivAudio0) return;
            // 在此先旋转一下单词图片
            rotateWordImage(LetterMain.this);
            // 开启字母发音时，先逐个字母拼读单词，再播放单词发音 (without the sound bank, the word only)
            if (letterSound && letterData != null && wordEnglish.getText().toString().length() > 1) {
                // ivAudio1 maps to 0 and ivAudio0 to 1; this value picks both the pair of clip
                // groups read from Letter.data and the letter pace below.
                int btIndex = v.getId() == R.id.ivAudio1 ? 0 : 1;
                canPlay = false; // 拼读期间禁止其它单词发音播放
                String word = wordEnglish.getText().toString();
                // Runs once after the spelled-out letters; it re-enables clicks and plays the
                // tagged word file on audioPlayer, giving up quietly if preparation throws.
                LetterMainPlayCallback callback = new LetterMainPlayCallback() {
                    @Override
                    public void onPlayFinished() {
                        // Cleared before the word audio starts on audioPlayer. Otherwise that
                        // audio's completion would call this callback again and replay the word in
                        // a loop.
                        playCallback = null;
                        canPlay = true;
                        if (audioPlayer != null) {
                            try {
                                audioPlayer.reset();
                                audioPlayer.setDataSource(tag);
                                audioPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            audioPlayer.start();
                        }
                    }
                };

                // Letter pace is 1100 ms for ivAudio1 and 700 ms for ivAudio0. The timer covers
                // every character plus 100 ms, so "cat" at 700 ms runs 2200 ms with a highlight
                // step every 700 ms. The timer counts all characters of the displayed word, while
                // the clip list below keeps letters only.
                int charDuration = btIndex == 0 ? 1100 : 700;
                typingTimer = new LetterTypingTimer(charDuration * word.length() + 100, charDuration);
                // The audioPlayer completion listener calls this after the spelled-out letters
                // finish playing.
                playCallback = callback;
                // 拼接各字母的发音数据
                String text = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                // Fixed-size splice buffer; index counts how many bytes have been written so far
                // and is the length later written to the file.
                byte[] byteData = new byte[320000];
                int index = 0;
                char[] chars = text.toCharArray();
                typingTimer.start(); // 开启定时器，逐个高亮字母
                // Each letter adds one clip. LetterIndex.offsets holds consecutive start
                // positions, so entries n and n+1 bound the clip for slot n, and slots come in
                // groups of 26 letters.
                for (int i = 0; i < chars.length; i++) {
                    char ch = chars[i];
                    // 读取音节数据
                    int id = btIndex * 2;
                    // The final letter uses the second group of the pair (btIndex*2+1), so the
                    // last clip can differ from the ones before it.
                    if (i == chars.length - 1) id++;
                    // Slot is group*26 plus the letter's distance from 'A'. For "CAT" from
                    // ivAudio1: C uses slots 2..3, A uses 0..1, and the last letter T uses group
                    // 1, so 26+19 gives slots 45..46.
                    int startIndex = LetterIndex.offsets[id*26+ch-65];
                    int endIndex = LetterIndex.offsets[id*26+ch-65+1];
                    // Appends the clip at the current end of the buffer, then advances index by
                    // the clip length so the next clip follows without a gap.
                    System.arraycopy(letterData, startIndex, byteData, index, endIndex - startIndex );
                    index += endIndex - startIndex;
                }
                try {
                    // The same TempLetter path is reused and overwritten on every click;
                    // deleteOnExit only removes it when the VM exits.
                    File file = new File(MainApp.filesDir + "/TempLetter");
                    file.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(byteData, 0, index);
                    fos.close();
                    // A no-argument Handler uses the current thread's looper, so playback starts
                    // after this click handler returns, on the UI thread for a click.
                    Handler h = new Handler();
                    h.post(new PlayFileRunnable(LetterMain.this, file, callback));
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the temp file cannot be written, the callback runs at once, so clicks are
                    // re-enabled and the word still plays without spelling.
                    callback.onPlayFinished();
                }
                return;
            }
            // Direct path, used when letter sounds are off, Letter.data did not load, or the word
            // has one character. Clearing playCallback keeps this audio's completion from starting
            // a spelling callback.
            playCallback = null;
            canPlay = true;
            if (audioPlayer != null) {
                try {
                    audioPlayer.reset();
                    audioPlayer.setDataSource(tag);
                    audioPlayer.prepare();
                } catch (IOException e) { e.printStackTrace(); return; }
                audioPlayer.start();
            }
        }
    }

    /**
     * A new timer is made on each spelled click. charIndex starts at 0 and rises by one per tick,
     * so each tick highlights the next character and ticks past the end highlight nothing.
     */
    public class LetterTypingTimer extends CountDownTimer {
        public int charIndex = 0;
        public LetterTypingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            // Setting the plain string removes the spans, leaving the word unhighlighted when the
            // timer ends.
            if (destroyed) return;
            String word = wordEnglish.getText().toString();
            wordEnglish.setText(word);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // toString drops the spans from the previous tick, so only the character at charIndex
            // is highlighted each time.
            String word = wordEnglish.getText().toString();
            SpannableString oldSpan = new SpannableString(word);
            for (int i = 0; i < word.length(); i++) {
                if (i == charIndex) {
                    // 设置为绿色字体
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.GREEN);
                    // The current character is drawn green and 1.2 times larger; both spans cover
                    // exactly one character.
                    oldSpan.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
                    oldSpan.setSpan(sizeSpan, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordEnglish.setText(oldSpan);
            charIndex++;
        }
    }

    @Override
    public void releaseResources() {
        // Set first so that video, timer and score callbacks arriving after teardown return
        // without touching views.
        destroyed = true;
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) audioPlayer.stop();
            audioPlayer.release(); // 释放brushPlayer
            audioPlayer = null;
        }
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) recordPlayer.stop();
            recordPlayer.release(); // 释放recordPlayer
            recordPlayer = null;
        }
        // The typing timer is cancelled but not cleared, unlike the record timer and evalTask.
        if (typingTimer != null) typingTimer.cancel();
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (evalTask != null) {
            evalTask.cancel();
            evalTask = null;
        }
    }

    public final void showWord(int index) {
        // Out-of-range indexes return with nothing changed, so the first call from onViewCreated
        // leaves the views empty if AppState.selectedPos is not inside the list.
        if (index < 0 || index > wordList.size() - 1) return;
        // 取消定时器和录音评分定时器
        if (typingTimer != null) typingTimer.cancel();
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        if (evalTask != null) {
            evalTask.cancel();
            evalTask = null;
        }
        if (recordPlayer != null && recordPlayer.isPlaying()) {
            recordPlayer.stop();
        }
        // Every word opens on the study panel with the spelling panel hidden. The label chosen at
        // the end therefore always ends up as the continue label.
        videoFrameWord.setVisibility(View.VISIBLE);
        spellLayout.setVisibility(View.GONE);
        currentIndex = index;
        currentWord = wordList.get(index);
        canPlay = true;
        // 这里获取一下SharedPreferences文件并且获取相关设置
        SharedPreferences pref = activity.getApplicationContext()
                .getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        letterSound = pref.getBoolean("AbdcLetterSound", true);
        wordAnimate = pref.getBoolean("AbdcWordAnimate", true);
        int total = wordList.size();
        // The title shows a 1-based position, so index 0 in a list of 20 reads 第1/20个.
        String s = String.format(Locale.CHINESE,"爱背单词（第%d/%d个）",
                (index + 1), total);
        titleText.setText(s);
        // A single-character entry of book type 0 gets the stroke video; every other entry gets
        // the still image instead.
        if (currentWord.bookType == 0 && currentWord.publisher.length() == 1) {
            brushVideo.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);
            brushVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (destroyed) return;
                    playBrushButton.setVisibility(View.VISIBLE);
                }
            });
            brushVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    // Starting and then pausing right after preparation puts the first frame on
                    // screen without playing the clip.
                    brushVideo.start(); // 当准备好以后，开始播放,为了显示第一帧
                    brushVideo.requestFocus();
                    brushVideo.pause(); // 显示第一帧后，此时停止播放
                }
            });
            brushVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Deletes the file at the failed video path so the next showing no longer
                    // finds a cached file there, then resets the player.
                    File file = new File(brushVideo.videoPath);
                    if (file.isFile() && file.exists()) file.delete();
                    mp.reset();
                    return false;
                }
            });
            // 加载视频文件
            String videoFile = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.shortDesc;
            File file = new File(videoFile);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playBrushButton.setVisibility(View.VISIBLE);
                brushVideo.setVideoPath(videoFile);
            } else {
                // Otherwise the clip streams through the local proxy, using the bookTitle field as
                // the URL and shortDesc as the file name; if either is empty no video path is set.
                String videoUrl = currentWord.bookTitle;
                String fileName = currentWord.shortDesc;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(fileName)) {
                    videoUrl = MainApp.getProxyServer().getProxyUrl(videoUrl + "&filename=" + fileName);
                    playBrushButton.setVisibility(View.VISIBLE);
                    brushVideo.setVideoPath(videoUrl);
                }
            }
            // The play button hides itself on click; the completion listener above shows it again
            // when the clip ends.
            playBrushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushVideo.start();
                    playBrushButton.setVisibility(View.GONE);
                }
            });
        } else { // 否则显示图片
            brushVideo.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playBrushButton.setVisibility(View.GONE);
            // 加载图片
            String imageFile = imageDir + currentWord.downloadUrl;
            File file = new File(imageFile);
            if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
                wordImage.setImageBitmap(bitmap);
            } else {
                DownloadTask imageTask = new DownloadTask(new DownloadTask.OnDoneListener() {
                    @Override
                    public void onDone(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true);
                imageTask.executeOnExecutor(ApiRequest.EXECUTOR, currentWord.extension, imageFile);
            }
        }
        // Same pattern as the stroke video, keyed by fileHash and streamed from the fileType
        // field. With no fileHash the whole word-video frame is hidden.
        if (!TextUtils.isEmpty(currentWord.fileHash)) {
            videoFrameWord.setVisibility(View.VISIBLE);
            wordVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (destroyed) return;
                    playWordButton.setVisibility(View.VISIBLE);
                }
            });
            wordVideo.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    wordVideo.start(); // 当准备好以后，开始播放,为了显示第一帧
                    wordVideo.requestFocus();
                    wordVideo.pause(); // 显示第一帧后，此时停止播放
                }
            });
            wordVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File file = new File(wordVideo.videoPath);
                    if (file.isFile() && file.exists()) file.delete();
                    mp.reset();
                    return false;
                }
            });
            // 加载视频文件
            String videoFile = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + currentWord.fileHash;
            File file = new File(videoFile);
            if (file.exists() && file.isFile() && file.length() > 0) {
                playWordButton.setVisibility(View.VISIBLE);
                wordVideo.setVideoPath(videoFile);
            } else {
                String videoUrl = currentWord.fileType;
                String fileName = currentWord.fileHash;
                if (!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(fileName)) {
                    videoUrl = MainApp.getProxyServer().getProxyUrl(videoUrl + "&filename=" + fileName);
                    playWordButton.setVisibility(View.VISIBLE);
                    wordVideo.setVideoPath(videoUrl);
                }
            }
            playWordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playWordButton.setVisibility(View.GONE);
                    wordVideo.start();
                }
            });
        } else { // 没有单词视频时隐藏视频区域
            videoFrameWord.setVisibility(View.GONE);
        }
        wordEnglish.setText(currentWord.publisher);
        // Line breaks in the meaning text are marked by '|', which becomes <br> before
        // Html.fromHtml renders it.
        chineseText.setText(Html.fromHtml(currentWord.language.replace("|", "<br>")));
        phoneticText.setText(currentWord.edition);
        // 添加播放按钮
        AudioClickListener b = new AudioClickListener();
        // A button is enabled only when its field names a file (filePath for ivAudio0, fileSize
        // for ivAudio1). Its tag is set only when that file exists and is non-empty.
        if (!TextUtils.isEmpty(currentWord.filePath)) {
            audio0Button.setImageLevel(1);
            audio0Button.setOnClickListener(b);
            audio0Button.setEnabled(true);

            String audioFile = audioDir + currentWord.filePath;
            File file = new File(audioFile);
            // Cleared when the file is missing, so the button never plays the previous word's audio.
            audio0Button.setTag(file.exists() && file.isFile() && file.length() > 0 ? audioFile : null);
        } else {
            audio0Button.setImageLevel(0);
            audio0Button.setEnabled(false);
        }
        if (!TextUtils.isEmpty(currentWord.fileSize)) {
            audio1Button.setImageLevel(1);
            audio1Button.setOnClickListener(b);
            audio1Button.setEnabled(true);
            String audioFile = audioDir + currentWord.fileSize;
            File file = new File(audioFile);
            // Cleared when the file is missing, so the button never plays the previous word's audio.
            audio1Button.setTag(file.exists() && file.isFile() && file.length() > 0 ? audioFile : null);
        } else {
            audio1Button.setImageLevel(0);
            audio1Button.setEnabled(false);
        }
        // Auto-plays the first enabled button, trying ivAudio0 first. With letter sounds on, this
        // spells the word at the 700 ms pace.
        if (audio0Button.isEnabled()) {
            b.onClick(audio0Button);
        } else if (audio1Button.isEnabled()) {
            b.onClick(audio1Button);
        }
        // 调整2个按钮的文案
        if (currentIndex == 0) {
            prevButton.setText("返回");
        } else {
            prevButton.setText("上一个");
        }
        if (spellLayout.getVisibility() == View.GONE) {
            nextButton.setText("继续");
        } else {
            if (currentIndex == wordList.size() - 1) {
                nextButton.setText("返回");
            } else {
                nextButton.setText("下一个");
            }
        }
    }

    /**
     * Builds the audio and image folders, players and views, loads the letter sound data, wires
     * the buttons, then shows AppState.selectedPos.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.bookTitle, "趣学字母");
        // 音频目录
        audioDir = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/audio/");
        File dir = new File(audioDir);
        if (!dir.exists()) {
            // If a folder cannot be created the method returns before players, views and listeners
            // are set up, and showWord is never called.
            if (!dir.mkdirs()) return;
        }
        // 图片目录
        imageDir = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/img/");
        File idir = new File(imageDir);
        if (!idir.exists()) {
            if (!idir.mkdirs()) return;
        }
        // 初始化语音播放设备
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View view = rootView.findViewById(audioViewId);
                if (view instanceof ImageView) {
                    ImageView iv = (ImageView) view;
                    iv.setImageLevel(0);
                }
            }
        });
        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                if (mp != null && rootView != null) {
                    View view = rootView.findViewById(audioViewId);
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        iv.setImageLevel(1);
                    }
                }
                if (playCallback != null) playCallback.onPlayFinished();
            }
        });
        recordPlayer = new MediaPlayer();
        titleText = rootView.findViewById(R.id.tvTitle);
        wordEnglish = rootView.findViewById(R.id.tvWorden);
        chineseText = rootView.findViewById(R.id.tvWordcn);
        phoneticText = rootView.findViewById(R.id.tvPhonetic);
        audio0Button = rootView.findViewById(R.id.ivAudio0);
        audio1Button = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideo = rootView.findViewById(R.id.vvBrush);
        wordVideo = rootView.findViewById(R.id.vvWord);
        playBrushButton = rootView.findViewById(R.id.ivPlayVideo);
        playWordButton = rootView.findViewById(R.id.ivPlayVideo2);
        ProgressBar pb1 = rootView.findViewById(R.id.pbLoading);
        ProgressBar pb2 = rootView.findViewById(R.id.pbLoading2);
        FrameLayout frameLayout1 = rootView.findViewById(R.id.flVideo);
        videoFrameWord = rootView.findViewById(R.id.flVideo2);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        spellLayout = rootView.findViewById(R.id.llSpell);
        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordHint = rootView.findViewById(R.id.tvRecordText);
        playRecordButton = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);

        LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams)frameLayout1.getLayoutParams();
        // Frame height is 0.56 of the screen width less 40, so a 1080-wide screen gives 1040*0.56
        // = 582 px. The same LayoutParams object is then given to both video frames.
        lp0.height = (int) ((MainApp.screenWidth-40) * 0.56);
        frameLayout1.setLayoutParams(lp0);
        videoFrameWord.setLayoutParams(lp0);
        // 初始化上面的播放进度条
        brushVideo.setLoadingBar(pb1, View.GONE);
        wordVideo.setLoadingBar(pb2, View.GONE);
        // 初始化播放器
        brushVideo.initPlayer();
        wordVideo.initPlayer();
        // 读取字母发音数据
        String letterDataFile = FileUtils.buildPath(new StringBuilder(), MainApp.filesDir, "/Letter.data");
        File lFile = new File(letterDataFile);
        byte[] byteData = null;
        // Letter.data is read whole into memory. A missing or empty file, a read returning no
        // bytes, or an IOException leaves letterData null, which turns off spelling in
        // AudioClickListener.
        if (lFile.exists()) {
            try (FileInputStream fin = new FileInputStream(lFile)) {
                long fileSize = fin.getChannel().size(); // 检查文件大小，如果为0则跳过
                if (fileSize != 0) {
                    // The buffer is sized from available() and filled by a single read call.
                    byteData = new byte[fin.available()];
                    int returns = fin.read(byteData);
                    if (returns <= 0) byteData = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                byteData = null;
            }
        }
        letterData = byteData;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_letterwords, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateWordImage(LetterMain.this);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回 (back) leaves for the word list; 上一个 (previous) shows the word before this
                // one.
                if (prevButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (prevButton.getText().toString().equals("上一个")) {
                    showWord(currentIndex - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 继续 (continue) switches to the recording panel. It pauses both videos and stops
                // recording, playback and scoring left from before. The label then becomes 返回 on
                // the last word and 下一个 (next) otherwise.
                if (nextButton.getText().toString().equals("继续")) {
                    // 从继续按钮切换到拼写环节
                    brushVideo.pause();
                    wordVideo.pause();
                    if (recordPlayer != null) {
                        if (recordPlayer.isPlaying()) recordPlayer.stop();
                        recordPlayer.reset();
                    }
                    if (recordTimer != null) {
                        recordTimer.cancel();
                        recordTimer = null;
                    }
                    if (evalTask != null) {
                        evalTask.cancel();
                        evalTask = null;
                    }
                    videoFrameWord.setVisibility(View.GONE);
                    spellLayout.setVisibility(View.VISIBLE);
                    if (currentIndex == wordList.size() - 1) {
                        nextButton.setText("返回");
                    } else {
                        nextButton.setText("下一个");
                    }
                    // 初始化评价组件
                    // 录音时长按单词长度计算
                    countdownSeconds = currentWord.publisher.length()/12+2;
                    // 设置文字
                    String s = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",
                            countdownSeconds);
                    recordHint.setText(s);
                    scoreText.setText("");
                    commentText.setText("");
                    recordIcon.setImageResource(R.drawable.ic_record);
                    recordState = 0; // 为0表示没有录音
                    // 设置本地录音文件路径等
                    String localRecordFilename = FileUtils.buildPath(new StringBuilder()
                            .append(MainApp.filesDir).append("/book").append(MainApp.currentBook.bookId)
                            .append("/audio/").append(MainApp.userSettings.userId)
                            .append("_"), currentWord.rating, ".wav");
                    File rFile = new File(localRecordFilename);
                    if (rFile.exists() && rFile.isFile() && rFile.length() > 0) {
                        playRecordButton.setImageLevel(1);
                    } else {
                        playRecordButton.setImageLevel(0);
                    }
                    // Stored as the tag so setPlayIcon can check the same file again after
                    // scoring.
                    playRecordButton.setTag(localRecordFilename);
                    playRecordLayout.setOnClickListener(
                            new PlayRecordClickListener(LetterMain.this, localRecordFilename));
                    // 设置录音启动监听函数
                    LetterMain.RecordClickListener listener = new LetterMain.RecordClickListener();
                    recordLayout.setOnClickListener(listener);
                    recordPlayer.setOnCompletionListener(
                            new PlaybackCompletionListener(LetterMain.this, s));
                    // 初始化结束
                    return;
                }
                // 从拼写环节切换到其它环节
                if (nextButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords, null, null);
                } else if (nextButton.getText().toString().equals("下一个")) {
                    showWord(currentIndex + 1);
                }
            }
        });
        showWord(AppState.selectedPos);
    }
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();
        }
    }
    
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds;
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the limit, so 2000 ms gives 2; onTick uses it to ignore
            // out-of-range values.
            totalSeconds = (int) (millisInFuture/1000);
        }
        @Override
        public void onFinish() {
            // When time runs out, the recording task is stopped. A stop that throws
            // IllegalStateException is only logged, and the field is cleared either way.
            if (activity.isFinishing() || destroyed) return;
            // 时间到，终止录音
            if (evalTask != null) {
                try {
                    evalTask.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                evalTask = null;
            }
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;
            // A null evalTask means the recording has already ended, so the hint is left alone.
            if (evalTask == null) return; // 录音已结束
            if (recordState == 1) {
                // Seconds are floored, so a tick at 1990 ms left shows 1.
                int secondsLeft = (int) (millisUntilFinished/1000);
                if (secondsLeft >= 0 && secondsLeft <= totalSeconds) {
                    String s = String.format(Locale.CHINESE,"%d秒后结束", secondsLeft);
                    recordHint.setText(s);
                }
            }
        }
    }
    public class RecordClickListener implements View.OnClickListener {
        public final LetterMain letterMain = LetterMain.this;
        @Override
        public void onClick(View v) {
            // Only a click with no recording running does anything; the state turns to 1 before
            // the permission prompt, so repeated taps are ignored.
            if (recordState != 0) return;
            recordState = 1; // 设置为录音状态，向用户请求录音权限
            activity.requestPermission(9, new RecorderPermissionCallback(),
                    Manifest.permission.RECORD_AUDIO);
        }
        public class RecorderPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // 9 matches the request code sent in onClick. A denial shows a toast and returns
                // the state to 0 so the user can tap again.
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordButton.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);
                        // Same user-id and rating base name as the .wav path checked when the
                        // spelling panel opens, passed here without an extension.
                        String audioName = MainApp.userSettings.userId + "_" + currentWord.rating;
                        String audioPath = FileUtils.buildPath(new StringBuilder()
                                .append(MainApp.filesDir).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", audioName);
                        // Reuses the shared AsyncTasks instance; the order is prepare with the
                        // conversion listener, start the countdown, then start recording.
                        if (evalTask == null) evalTask = AsyncTasks.Holder.INSTANCE;
                        ConversionDoneListener l = new ConversionDoneListener(
                                RecordClickListener.this, audioPath, audioName);
                        evalTask.prepare(audioPath, l);
                        recordTimer = new RecordCountdownTimer(countdownSeconds*1000,
                                1000);
                        recordTimer.start();
                        evalTask.start(null);
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。",
                                Toast.LENGTH_SHORT).show();
                        recordState = 0;
                    }
                }
            }
        }
    }

    /** Shows the playable level (1) on a button whose tag names a non-empty file; never lowers it. */
    public void setPlayIcon(ImageView audio) {
        // Disabled buttons and null or very short tags are skipped; the icon is only raised to 1,
        // never lowered.
        if (audio == null || !audio.isEnabled()) return;
        String path = (String) audio.getTag();
        if (path == null || path.length() < 3) return;
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0) audio.setImageLevel(1);
    }

    public class LetterScoreListener implements SpeechScorer.ScoreListener {
        /**
         * Rating of the word this listener was made for, compared with the word on screen when a
         * score arrives.
         */
        public final int index;
        public LetterScoreListener(int index) { this.index = index; }
        @Override
        public void onScore(int status, String rateString, int level, String advice) {
            if (activity.isFinishing() || destroyed) return;
            // A score for a word other than the one now shown is dropped, so moving on while
            // scoring runs does not overwrite the new word's panel.
            if (index != currentWord.rating) return;
            String s = String.format(Locale.CHINESE,"得分：%s", rateString);
            scoreText.setText(s);
            commentText.setText(advice);
            scored = true;
            // The prompt and record icon go back to their idle state only once playbackDone is
            // true; otherwise they stay as they are.
            if (playbackDone) {
                // 恢复录音提示和图标
                s = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",
                        countdownSeconds);
                recordHint.setText(s);
                recordIcon.setImageResource(R.drawable.ic_record);
                setPlayIcon(playRecordButton);
            }
        }
    }
}
