/*
 * Shows a textbook unit's sentences one section at a time and plays each sentence's slice of an
 * audio file through one MediaPlayer. onViewCreated binds the views and listeners and loads
 * settings. It then either groups the unit's cached sentence list into its first section, or
 * requests the list from the server; onResponse parses that reply into TextItem objects and queues
 * downloads of audio files not yet on disk. playSentence chooses a file through resolveAudioPath,
 * prepares the player only when the file changes, seeks to the sentence start, then calls
 * setupProgress and startPlayback; stopPlayback pauses and clears the playing marks. The items
 * live in unitInfo.m_textlist, which belongs to MainApp.currentBook, so changes to them outlast
 * this view.
 */
package com.nordetor.mjjqseyytbx.columns.textbook;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.abdc.PlaybackCountDown;
import com.nordetor.mjjqseyytbx.columns.abdc.SentenceCountdown;
import com.nordetor.mjjqseyytbx.columns.exercise.ExerciseTouchListener;
import com.nordetor.mjjqseyytbx.columns.pattern.SeekBarDispatcher;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.TextPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.audio.util.convert.AudioConverter;
import app.base.data.model.TextItem;
import app.common.util.file.FileUtils;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;
import listener.ItemClickListener;

public class TextbookMain extends BaseExerciseFragment {
    public ListView sentenceList;
    public Button prevButton;
    public Button nextButton;
    public TextView sectionTitle;
    public LinearLayout shieldLayout;
    public LinearLayout pronunLayout;
    public Button pronunButton;
    public TextView pronunText;
    public ImageView recordIcon;
    public ImageView playRecordIcon;
    public TextView scoreText;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public TextView progressText;
    public TextView endText;
    public SeekBar audioSeekBar;
    public TextView startText;
    public MediaPlayer mediaPlayer;

    public ProgressBar loadingProgress;

    public SentenceAdapter sentenceAdapter;
    public PlaybackListener playbackListener;
    public SeekTouchListener touchListener;
    public SentenceListener sentenceListener;

    public boolean isPlaying;
    public int completedCount;
    public ImageView currentRecordIcon;
    public int currentItemId;
    public boolean hasScore;
    public int currentIndex;
    public String currentAudioPath;
    public int readSeconds;
    public PlaybackCountDown playbackTimer;
    public int durationMs;
    public int startMs;

    /**
     * Number of audio downloads queued by downloadAudio for the current list reply; onResponse
     * resets it and uses it as the loading bar's maximum.
     */
    public int pendingLoads;

    /**
     * The TextItem objects of the section now shown, in list order; the adapter displays this same
     * list, and currentIndex indexes into it.
     */
    public ArrayList sectionItems;
    /**
     * Captured once, when the fragment is constructed, from the book's current unit; later changes
     * to MainApp.currentBook.currentUnit do not reach this field.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    public TextPopup popupDialog;
    public int textSpeed;
    public int loopMode;
    public int readTime;
    public boolean readTextContinue;
    public boolean unitIndex;
    public int showTextMode;
    public boolean showTextDetail;
    public boolean extraText;
    public boolean originalSound;
    public int sentenceText;
    public String audioBasePath;
    /**
     * File names already in the audio folder plus every audio key queued for download, so a key
     * shared by several rows is fetched at most once.
     */
    public ArrayList downloadedKeys;

    public SentenceCountdown countdownTimer;

    /**
     * Sets pageName before inflating, so it is in place before onViewCreated and the base class
     * run.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    /**
     * Releases what the page holds: the loading popup, the player, both timers and the text popup.
     * The current item's playing flag is cleared because the item stays in the shared unit list
     * and would otherwise still be marked as playing when the page is opened again.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        // stop is only valid on a playing player, so it is guarded; release runs either way and
        // the field is nulled so later calls see no player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentIndex >= 0 && currentIndex < sectionItems.size()) {
            TextItem item = (TextItem) sectionItems.get(currentIndex);
            if (item != null) {
                if (item.playing) item.playing = false;
            }
        }

        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }

        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Resets the playback state, then wires listeners, loads settings and fills sectionItems.
     * loadSettings must run before the loopMode check and before onResponse reads showTextDetail
     * and showTextMode.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles("课文详解", unitInfo.unitname);

        sentenceList = rootView.findViewById(R.id.lvSentancelist);
        prevButton = rootView.findViewById(R.id.btPreSection);
        nextButton = rootView.findViewById(R.id.btNextSection);
        sectionTitle = rootView.findViewById(R.id.tvSectionTitle);
        shieldLayout = rootView.findViewById(R.id.llShield);
        pronunLayout = rootView.findViewById(R.id.llPronun);
        pronunButton = rootView.findViewById(R.id.btPronun);
        pronunText = rootView.findViewById(R.id.tvPronunText);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        playButton = rootView.findViewById(R.id.ibtPalyAudio);
        progressText = rootView.findViewById(R.id.tvProgress);
        endText = rootView.findViewById(R.id.tvEnd);
        audioSeekBar = rootView.findViewById(R.id.sbAudio);
        startText = rootView.findViewById(R.id.tvStart);
        final TextView titleView = rootView.findViewById(R.id.tvTitle);
        ImageButton ibtPrevious = rootView.findViewById(R.id.ibtPrevious);
        ImageButton ibtNext = rootView.findViewById(R.id.ibtNext);
        LinearLayout llRecord = rootView.findViewById(R.id.llRecord);
        LinearLayout llPlayrecord = rootView.findViewById(R.id.llPlayrecord);

        // currentIndex and currentItemId use -1 for no sentence selected; stopPlayback and
        // onDestroyView check the range before using the index.
        durationMs = 0;
        startMs = 0;
        currentIndex = -1;
        currentItemId = -1;
        currentRecordIcon = null;
        // The new player below holds no file yet, whatever the page played before its view went.
        currentAudioPath = null;

        playbackListener = new PlaybackListener(this);
        touchListener = new SeekTouchListener(this);
        sentenceListener = new SentenceListener(this);
        mediaPlayer = new MediaPlayer();

        // resolveAudioPath casts this tag to Boolean, so it must hold a Boolean before any
        // sentence plays.
        pronunButton.setTag(false);
        pronunLayout.setVisibility(View.GONE);
        scoreProgress.setVisibility(View.INVISIBLE);

        titleView.setText(unitInfo.unittitle);
        // The folder where downloaded audio is stored for this book; downloadAudio refuses any
        // target outside it.
        audioBasePath = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        downloadedKeys = (ArrayList) AudioConverter.listFileNames(audioBasePath);

        Button settingsButton = rootView.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(this, settingsButton));

        loadSettings();

        pronunButton.setOnClickListener(new PronunClickListener(this));
        llRecord.setOnClickListener(new RecordClickListener(this));
        llPlayrecord.setOnClickListener(new PlayRecordClickListener(this));
        sentenceList.setOnItemClickListener(new ItemClickListener(14, this));
        playButton.setOnClickListener(new PlayClickListener(this));
        audioSeekBar.setOnSeekBarChangeListener(new SeekBarDispatcher(2, this));
        prevButton.setOnClickListener(new SectionPrevListener(this));
        nextButton.setOnClickListener(new SectionNextListener(this));
        audioSeekBar.setOnTouchListener(new ExerciseTouchListener(5, this));

        ibtPrevious.setOnClickListener(new PrevClickListener(this));
        ibtNext.setOnClickListener(new NextClickListener(this));

        // Takes the sectionNo of the first list item and collects every item with that sectionNo.
        // For example, with sections 1,1,2,2 the first two items are shown and the next button
        // appears because 2 is less than 4.
        sectionItems = new ArrayList<>();
        if (unitInfo.m_textlist != null && unitInfo.m_textlist.size() != 0) {
            int sectionNo = -1;
            String sectionName = "";
            for (int i = 0; i < unitInfo.m_textlist.size(); ++i) {
                TextItem textItem = unitInfo.m_textlist.get(i);
                if (sectionNo == -1) {
                    sectionNo = textItem.sectionNo;
                    sectionName = textItem.sectionName;
                }
                if (sectionNo == textItem.sectionNo) {
                    sectionItems.add(textItem);
                }
            }
            // A section number of 0 or below means the unit is not split into sections, so the
            // title and both buttons are hidden.
            if (sectionNo > 0) {
                if (sectionName.trim().length() <= 0) {
                    sectionName = FileUtils.withIndex("Section ", sectionNo);
                }
                sectionTitle.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(sectionItems.size() < unitInfo.m_textlist.size() ? View.VISIBLE : View.INVISIBLE);
                sectionTitle.setText(sectionName);
            } else {
                sectionTitle.setVisibility(View.GONE);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // An empty or missing list is fetched from the server. This loader does not take focus
            // or touches.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View popupView = View.inflate(this.getActivity(), R.layout.popwindow_loading, null);
            loadingProgress = popupView.findViewById(R.id.pbLoading);
            loadingProgress.setProgress(0);
            popupWindow.setContentView(popupView);
            View decorView = requireActivity().getWindow().getDecorView();
            popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
            // A fresh list is installed before the request goes out; onResponse appends to it and
            // numbers each item by its position in it.
            unitInfo.m_textlist = new ArrayList<>();
            ApiRequest task = new ApiRequest(activity);//读句子表
            HashMap params = FileUtils.mapOf("funcid", String.valueOf(118), "marketid", "E");
            params.put("bookid", String.valueOf(MainApp.currentBook.bookId));
            params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));

            task.setParams(params);
            task.method = 1;
            task.url = "https://api.textbook.example/v3/bookdata/sentancelist2";
            task.executeOnExecutor(ApiRequest.EXECUTOR, new String[0]);

            sectionTitle.setVisibility(View.GONE);
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        }

        sentenceAdapter = new SentenceAdapter(this, activity, sectionItems);
        sentenceList.setAdapter(sentenceAdapter);

        // Loop mode 2 schedules DelayedTask variant 0 half a second after the view is built.
        if (loopMode == 2) {
            new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(this, 0), 500);
        }

        // The Home tile's status line is stored under "ItemStudied" plus the tapped tile's slot.
        SharedPreferences.Editor editor = FileUtils.openPrefsEditor(activity, "YSMJFiles", Context.MODE_PRIVATE);
        editor.putString("ItemStudied" + activity.functionIndex, "您学习了 " + unitInfo.unittitle + " 的课文。");
        editor.apply();
    }

    /**
     * Handles two replies. For funcId 118 each row of dataArray is a JSON array read by position
     * into a TextItem; the first row whose first value is missing or not positive aborts with a
     * toast and returns to home. For funcId 119 the first element of dataArray fills a
     * DetailDialog.
     */
    @Override
    public final void onResponse(int funcId, String responseMsg, JSONArray dataArray, String extra, byte[] raw) {
        if (funcId == 118 /* 课文列表 */) {
            // Counters restart for this reply; downloadAudio increments pendingLoads for each file
            // it queues.
            pendingLoads = 0;
            completedCount = 0;
            loadingProgress.setProgress(0);
            int sectionNo = -1;
            String sectionName = "";
            if (dataArray != null) {
                for (int i = 0; i < dataArray.length(); i += 1) {
                    JSONArray item = dataArray.optJSONArray(i);
                    // Rows are checked one by one, so rows read before a bad one stay in
                    // unitInfo.m_textlist and in sectionItems when the page returns to home.
                    if (item.optInt(0, -1) <= 0) {
                        Toast.makeText(activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        activity.navController.navigate(R.id.id_home);
                        return;
                    }
                    int idx = 0;
                    int id = item.optInt(idx++, 0);
                    int sectionId = item.optInt(idx++, 0);
                    String name = item.optString(idx++, "");
                    String audioKey1 = item.optString(idx++, "");
                    String audioUrl1 = item.optString(idx++, "");
                    String pronun = item.optString(idx++, "");
                    String sentenceAudio = item.optString(idx++, "");
                    double startSec = item.optDouble(idx++, 0.0);
                    double endSec = item.optDouble(idx++, 0.0);
                    String hint1 = item.optString(idx++, "");
                    String hint2 = item.optString(idx++, "");
                    String hint3 = item.optString(idx++, "");
                    int score = item.optInt(idx++, 0);
                    String sectionTag = item.optString(idx++, "");
                    String scoreTag = item.optString(idx++, "");
                    String recordPath = item.optString(idx++, "");
                    int state = item.optInt(idx++, 0);
                    int unitNo = item.optInt(idx++, 0);
                    int extraNum = item.optInt(idx++, 0);
                    String playRecordPath = item.optString(idx++, "");
                    String sentence = item.optString(idx++, "");
                    String translation = item.optString(idx++, "");
                    String audioKey2 = item.optString(idx++, "");
                    String audioUrl2 = item.optString(idx++, "");
                    String tip = item.optString(idx++, "");
                    String extra1 = item.optString(idx++, "");
                    String extra2 = item.optString(idx++, "");
                    String extra3 = item.optString(idx++, "");
                    String audioKey3 = item.optString(idx++, "");
                    String audioUrl3 = item.optString(idx++, "");
                    String extra4 = item.optString(idx++, "");
                    String extra5 = item.optString(idx++, "");
                    String addition = item.optString(idx++, "");
                    String extra6 = item.optString(idx++, "");
                    String audioKey4 = item.optString(idx++, "");
                    String audioUrl4 = item.optString(idx++, "");
                    String extra7 = item.optString(idx++, "");
                    String extra8 = item.optString(idx++, "");
                    idx++; // index 38 is not read
                    String extra9 = item.optString(idx++, "");
                    String extra10 = item.optString(idx++, "");
                    String extra11 = item.optString(idx++, "");
                    String extra12 = item.optString(idx++, "");
                    String extra13 = item.optString(idx++, "");
                    String extra14 = item.optString(idx++, "");

                    TextItem textItem = new TextItem();
                    textItem.playing = false;
                    textItem.stars = -1;
                    textItem.scoreValue = "";
                    textItem.comment = "";
                    textItem.playStart = 0.0;
                    textItem.playEnd = 0.0;
                    textItem.itemId = id;
                    textItem.sectionNo = sectionId;
                    textItem.sectionName = name;
                    textItem.audioKey = audioKey1;
                    textItem.pronun = pronun;
                    textItem.extra8 = extra8;
                    textItem.sentenceAudio = sentenceAudio;
                    textItem.startSec = startSec;
                    textItem.endSec = endSec;
                    textItem.hint1 = hint1;
                    textItem.hint2 = hint2;
                    textItem.hint3 = hint3;
                    textItem.score = score;
                    textItem.sectionTag = sectionTag;
                    textItem.scoreTag = scoreTag;
                    textItem.recordPath = recordPath;
                    textItem.playRecordPath = playRecordPath;
                    textItem.sentence = sentence;
                    textItem.translation = translation;
                    textItem.audioKey2 = audioKey2;
                    textItem.tip = tip;
                    textItem.state = state;
                    textItem.extra9 = extra9;
                    textItem.extra10 = extra10;
                    textItem.extra1 = extra1;
                    textItem.extra2 = extra2;
                    textItem.extra3 = extra3;
                    textItem.audioKey3 = audioKey3;
                    textItem.extra4 = extra4;
                    textItem.unitNo = unitNo;
                    textItem.extra11 = extra11;
                    textItem.extra12 = extra12;
                    textItem.extra5 = extra5;
                    textItem.addition = addition;
                    textItem.extra6 = extra6;
                    textItem.audioKey4 = audioKey4;
                    textItem.extra7 = extra7;
                    textItem.extraNum = extraNum;
                    textItem.extra13 = extra13;
                    textItem.extra14 = extra14;
                    textItem.showDetail = showTextDetail;
                    textItem.showMode = showTextMode;
                    // A URL of 2 characters or fewer counts as no audio. The key is added right
                    // after queuing, so a later row with the same key skips the download.
                    if (audioUrl1.length() > 2 && !downloadedKeys.contains(audioKey1)) {
                        downloadAudio(audioUrl1, audioBasePath + audioKey1);
                        downloadedKeys.add(audioKey1);
                    }
                    if (audioUrl2.length() > 2 && !downloadedKeys.contains(audioKey2)) {
                        downloadAudio(audioUrl2, audioBasePath + audioKey2);
                        downloadedKeys.add(audioKey2);
                    }
                    if (audioUrl3.length() > 2 && !downloadedKeys.contains(audioKey3)) {
                        downloadAudio(audioUrl3, audioBasePath + audioKey3);
                        downloadedKeys.add(audioKey3);
                    }
                    if (audioUrl4.length() > 2 && !downloadedKeys.contains(audioKey4)) {
                        downloadAudio(audioUrl4, audioBasePath + audioKey4);
                        downloadedKeys.add(audioKey4);
                    }
                    // index is the item's position in unitInfo.m_textlist; loadNextSection relies
                    // on it to find where the next section starts.
                    textItem.index = unitInfo.m_textlist.size();
                    unitInfo.m_textlist.add(textItem);
                    // Same grouping rule as in onViewCreated: the first row's sectionNo picks the
                    // section shown first.
                    if (sectionNo == -1) {
                        sectionNo = sectionId;
                        sectionName = name;
                    }
                    if (sectionNo == sectionId) {
                        sectionItems.add(textItem);
                    }
                }
            }
            if (sectionNo > 0) {
                if (sectionName.trim().length() <= 0) {
                    sectionName = FileUtils.withIndex("Section ", sectionNo);
                }
                sectionTitle.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(sectionItems.size() < unitInfo.m_textlist.size() ? View.VISIBLE : View.INVISIBLE);
                sectionTitle.setText(sectionName);
            } else {
                sectionTitle.setVisibility(View.GONE);
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }
            // With no downloads queued the maximum is 0, and the check below passes at once.
            loadingProgress.setMax(pendingLoads);
            sentenceAdapter.notifyDataSetChanged();
            if (loopMode == 2) {
                new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(this, 1), 500);
            }
            // If every queued download has already finished, or none was queued, DelayedTask
            // variant 2 is posted after 200 ms.
            if (completedCount >= pendingLoads) {
                sentenceList.postDelayed(new DelayedTask(this, 2), 200);
            }
        } else if (funcId == 119) {
            JSONArray listArray = dataArray.optJSONArray(0);
            if (listArray != null) {
                DetailDialog detailDialog = new DetailDialog(activity, listArray);
                Dialog dialog = detailDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    Window window = dialog.getWindow();
                    window.setContentView(detailDialog.contentView);
                    // The dialog covers 95% of the screen width and 90% of its height; for example
                    // a 1080-pixel-wide screen gives 1026 pixels.
                    int width = (int) (MainApp.screenWidth * 0.95);
                    int height = (int) (MainApp.screenHeight * 0.9);
                    window.setLayout(width, height);
                    dialog.setCancelable(true);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Returns the file to play and sets the item's playStart and playEnd to match. When the
     * pronunciation tag is false and original sound is off, a non-empty local recording named
     * after the unit id and the item's itemId is preferred and played whole (0 to 0). Otherwise
     * the unit audio file named by audioKey is used with the item's startSec and endSec.
     */
    public final String resolveAudioPath(TextItem item) {
        boolean usePronun = (Boolean) pronunButton.getTag();
        if (!usePronun && !originalSound) {
            String localKey = FileUtils.buildPath(new StringBuilder().append(audioBasePath).append(MainApp.currentBook.currentUnit._id).append("_"), item.itemId, ".wav");
            File localFile = new File(localKey);
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0L) {
                item.playStart = 0.0;
                item.playEnd = 0.0;
                return localKey;
            }
        }
        item.playStart = item.startSec;
        item.playEnd = item.endSec;
        return audioBasePath + item.audioKey;
    }

    /**
     * Applies the speed setting, starts the player and replaces any running timers with a new
     * PlaybackCountDown. A duration of zero or less returns without starting anything.
     */
    public final void startPlayback(long durationMs) {
        if (durationMs <= 0) return;

        // Playback speed can only be set from API 23 on; on older systems the player keeps its own
        // speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            float currentSpeed = mediaPlayer.getPlaybackParams().getSpeed();
            // textSpeed is stored in tenths, so the default 10 means normal speed and 15 means 1.5
            // times.
            float targetSpeed = (float) textSpeed / 10f;
            if (Math.abs(currentSpeed - targetSpeed) > 0.01) {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(targetSpeed));
            }
        }

        mediaPlayer.start();
        playButton.setImageResource(R.drawable.ic_pause);

        // Both timers are cancelled first, so only one countdown runs at a time.
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        // The countdown length is scaled to the playback speed: a 3000 ms slice at textSpeed 15
        // gives 3000 * 10 / 15 = 2000 ms.
        playbackTimer = new PlaybackCountDown(this, durationMs * 10L / textSpeed, 11);
        playbackTimer.start();
    }

    /**
     * Pauses rather than stops, so the prepared file stays loaded and currentAudioPath still
     * matches it; playSentence can then seek and play again without another prepare.
     */
    public final void stopPlayback() {
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        playButton.setImageResource(R.drawable.ic_bottom_play);
        // The record icon is set to level 1 only when its tag names an existing, non-empty file.
        if (currentRecordIcon != null) {
            String recordPath = (String) currentRecordIcon.getTag();
            // A tag path that is missing or shorter than 3 characters leaves the icon as it is; the
            // item state below is cleared all the same.
            if (recordPath != null && recordPath.length() >= 3) {
                File file = new File(recordPath);
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    currentRecordIcon.setImageLevel(1);
                }
            }
        }
        // The adapter is refreshed only when the flag actually changes, which avoids redrawing the
        // list on every stop.
        if (currentIndex >= 0 && currentIndex < sectionItems.size()) {
            TextItem item = (TextItem) sectionItems.get(currentIndex);
            if (item != null) {
                if (item.playing) {
                    item.playing = false;
                    sentenceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets startMs and durationMs from the slice bounds in seconds, resets both time labels and
     * the seek bar, and returns the duration in ms. An end of 0.001 s or less means play to the
     * end of the file.
     */
    public final int setupProgress(double start, double end) {
        startMs = (int) (start * 1000.0);
        if (end > 0.001) {
            durationMs = (int) ((end - start) * 1000.0);
        } else {
            durationMs = mediaPlayer.getDuration() - startMs;
        }
        startText.setText("0:00.000");
        progressText.setText("0:00.000");
        // Example: start 1.5 s, end 4.25 s gives durationMs 2750, so 750 ms, 2 seconds and 0
        // minutes, shown as 0:02.750.
        int ms = durationMs % 1000;
        int totalSeconds = durationMs / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        String timeStr = String.format(Locale.CHINESE, "%d:%02d.%03d", minutes, seconds, ms);
        endText.setText(timeStr);
        audioSeekBar.setMax(durationMs);
        audioSeekBar.setProgress(0);
        return durationMs;
    }

    /**
     * Queues one download and counts it in pendingLoads; a target outside the audio folder is
     * skipped and not counted.
     */
    public final void downloadAudio(String url, String path) {
        if (!isInAudioFolder(path)) return;
        ++pendingLoads;
        new DownloadTask(new DownloadCallback(this), false).executeOnExecutor(ApiRequest.EXECUTOR, url, path);
    }

    /**
     * Compares canonical paths, so segments such as ".." in a key are resolved first. The
     * separator is appended so that a sibling folder whose name starts with the same text, such as
     * audio2 next to audio, does not match.
     */
    private boolean isInAudioFolder(String path) {
        try {
            String base = new File(audioBasePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Defaults when nothing is stored: speed 10 (normal), 1 extra reading second, show mode 0,
     * loop mode 0, original sound off, detail shown, continuous reading on.
     */
    public final void loadSettings() {
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textSpeed = prefs.getInt("TextSpeed", 10);
        readTime = prefs.getInt("ReadTime", 1);
        showTextMode = prefs.getInt("ShowTextMode", 0);
        loopMode = prefs.getInt("LoopMode", 0);
        originalSound = prefs.getBoolean("OriginalSound", false);
        showTextDetail = prefs.getBoolean("ShowTextDetail", true);
        readTextContinue = prefs.getBoolean("ReadTextContinue", true);
    }

    /**
     * Fills the pronunciation and score area for one item and works out how long the learner gets
     * to read it aloud. The score line and shields reflect whether the item is scored and whether
     * it already has stars.
     */
    public static void showSentence(TextbookMain self, TextItem item) {
        self.pronunText.setText(item.pronun);
        // currentItemId is given the item's itemId. That id also names the recording file
        // checked below.
        self.currentItemId = item.itemId;
        self.hasScore = (item.score > 0);
        self.recordIcon.setImageLevel(1);
        double sec = 0.0D;
        // Slice length in whole seconds, rounded up by adding 0.5: for example start 1.0 and end
        // 4.2 give round(3.7) = 4. With no end, the player's duration minus the start is used, so
        // the player must already hold the item's file.
        if (item.endSec < 0.001D && item.startSec < 0.001D) {
            sec = Math.round(self.mediaPlayer.getDuration() / 1000.0D + 0.5D);
        } else if (item.endSec < 0.001D) {
            sec = Math.round(self.mediaPlayer.getDuration() / 1000.0D - item.startSec + 0.5D);
        } else {
            sec = Math.round(item.endSec - item.startSec + 0.5D);
        }
        self.readSeconds = (int) sec;
        // The readTime setting is added, and the result is kept between 2 and 60 seconds; 4 plus
        // the default 1 gives 5.
        self.readSeconds += self.readTime;
        if (self.readSeconds < 2) {
            self.readSeconds = 2;
        } else if (self.readSeconds > 60) {
            self.readSeconds = 60;
        }
        self.scoreProgress.setVisibility(View.INVISIBLE);
        if (!self.hasScore) {
            self.resetShields();
            self.scoreText.setText("本句不打分。");
        } else if (item.stars >= 0) {
            StringBuilder sb = FileUtils.newBuilder("得分：").append(item.scoreValue).append(" ");
            sb.append(item.comment);
            self.scoreText.setText(sb.toString());
            self.shieldLayout.setVisibility(View.VISIBLE);
            // Each of the five shields is drawn full when the star count reaches its position; for
            // example 3 stars fill shields 1 to 3.
            if (item.stars >= 1) {
                self.shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                self.shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.stars >= 2) {
                self.shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                self.shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.stars >= 3) {
                self.shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                self.shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.stars >= 4) {
                self.shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                self.shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (item.stars >= 5) {
                self.shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
            } else {
                self.shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            self.resetShields();
            self.scoreText.setText("");
        }
        // Same recording name as resolveAudioPath uses, so the play-recording icon is lit only
        // when that file exists and is not empty.
        String recordKey = FileUtils.buildPath(new StringBuilder().append(self.audioBasePath).append(MainApp.currentBook.currentUnit._id).append("_"), self.currentItemId, ".wav");
        File recordFile = new File(recordKey);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0L) {
            self.playRecordIcon.setImageLevel(1);
        } else {
            self.playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Replaces sectionItems with the section that follows the current one in unitInfo.m_textlist.
     * Nothing happens if the list is empty or the current section is the last one.
     */
    public static void loadNextSection(TextbookMain self) {
        if (self.sectionItems != null && self.sectionItems.size() != 0) {
            self.stopPlayback();
            TextItem firstItem = (TextItem) self.sectionItems.get(0);
            // The next section starts right after the current one, found from the first item's
            // index. For example, items 0 to 4 give startIndex 5.
            int startIndex = firstItem.index + self.sectionItems.size();
            if (startIndex < self.unitInfo.m_textlist.size()) {
                self.sectionItems.clear();
                self.sectionItems.trimToSize();
                int sectionNo = -1;
                String sectionName = "";
                // Unlike the first grouping, this loop stops at the first item with a different
                // sectionNo, so only consecutive items are taken.
                for (int i = startIndex; i < self.unitInfo.m_textlist.size(); i += 1) {
                    TextItem item = self.unitInfo.m_textlist.get(i);
                    item.showDetail = self.showTextDetail;
                    item.showMode = self.showTextMode;
                    if (sectionNo == -1) {
                        sectionNo = item.sectionNo;
                        sectionName = item.sectionName;
                    }
                    if (sectionNo != item.sectionNo) {
                        break;
                    }
                    self.sectionItems.add(item);
                }
                self.sectionTitle.setText(sectionName.trim().length() > 0 ? sectionName : FileUtils.withIndex("Section ", sectionNo));
                self.prevButton.setVisibility(View.VISIBLE);
                // The next button hides when this section reaches the end of the list: with 12
                // items, startIndex 8 and 4 items, 8 + 4 = 12.
                if (startIndex + self.sectionItems.size() >= self.unitInfo.m_textlist.size()) {
                    self.nextButton.setVisibility(View.INVISIBLE);
                } else {
                    self.nextButton.setVisibility(View.VISIBLE);
                }
                // The selection is cleared because the old indexes no longer refer to the new
                // section.
                self.currentIndex = -1;
                self.currentItemId = -1;
                self.currentRecordIcon = null;
                self.sentenceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Plays the item at index in sectionItems. A negative index does nothing; an index past the
     * end only invalidates the list. The player is reset and prepared only when the resolved file
     * differs from currentAudioPath, so sentences sharing one file just seek.
     */
    public static void playSentence(TextbookMain self, int index) {
        if (index < 0) {
            return;
        }
        if (index >= self.sectionItems.size()) {
            self.sentenceAdapter.notifyDataSetInvalidated();
            return;
        }
        // The adapter's selection moves even if the path check below returns early.
        self.sentenceAdapter.selectedIndex = index;
        TextItem item = (TextItem) self.sectionItems.get(index);
        if (item == null) {
            return;
        }
        String audioPath = self.resolveAudioPath(item);
        if (!FileUtils.isValidPath(audioPath)) return;
        self.currentRecordIcon = null;
        if (!audioPath.equals(self.currentAudioPath)) {
            self.mediaPlayer.reset();
            try {
                self.currentAudioPath = audioPath;
                self.mediaPlayer.setDataSource(audioPath);
                // prepare blocks until the file is ready, so seekTo and getDuration below work on
                // a loaded file.
                self.mediaPlayer.prepare();
            } catch (IOException e) {
                // Forgotten, so that the next tap prepares the file again.
                self.currentAudioPath = null;
                e.printStackTrace();
                return;
            }
        }
        self.currentIndex = index;
        item.playing = true;
        self.isPlaying = true;
        // The seek uses the slice start that resolveAudioPath just set, for example 1.5 s becomes
        // 1500 ms; setupProgress then returns the slice length that startPlayback times.
        self.mediaPlayer.seekTo((int) (item.playStart * 1000.0));
        self.startPlayback(self.setupProgress(item.playStart, item.playEnd));
    }

    /**
     * Shows all five shields empty and makes the shield row visible, for items that are not scored
     * or not yet scored.
     */
    public final void resetShields() {
        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }
}
