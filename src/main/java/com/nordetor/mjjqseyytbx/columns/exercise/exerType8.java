/*
 * Runs one speech-scoring exercise: it shows the current entry of the unit's exercise list, plays
 * its reference audio, records the learner after the RECORD_AUDIO permission is granted, and shows
 * the score, a comment and up to five shields. onViewCreated wires every listener and restores an
 * earlier score stored in the entry. After that, PlayClickListener, RecordClickListener with its
 * permission callback, RecordTimer and ScoreCallback coordinate through the shared recordState,
 * recordCount, answered and playbackDone fields. Navigation writes unitInfo.StudyingIndex first
 * and then calls navigateToExercise, which picks the destination from the entry's sortOrder. The
 * destroyed flag set in onDestroyView makes the asynchronous callbacks return early once the view
 * is gone.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import core.app.shared.common.ApiRequest;
import app.client.common.tasks.AsyncTasks;
import core.app.shared.common.BaseExerciseFragment;
import app.client.common.tasks.SpeechScorer;
import app.base.data.model.BookPage;
import app.client.common.listeners.exercise.RecordStopEvaluateCallback;
import app.audio.util.convert.AudioConverter;
import app.common.util.file.FileUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Its public fields are the state that the inner listener and callback classes read and write.
 * Each inner class is non-static, so it reaches these fields through the enclosing fragment
 * instance.
 */
public class exerType8 extends BaseExerciseFragment {
    public TextView wordEnText;
    public ImageView audioIcon;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout scoreLayout;
    public LinearLayout shieldLayout;
    public ProgressBar scoreProgress;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public ImageView hintIcon;
    public MediaPlayer mediaPlayer;
    /**
     * Id of the view that last started playback. The completion listener compares it with the
     * reference-audio and replay view ids so that it resets only the icon of the clip that just
     * ended.
     */
    public @IdRes int lastClickedViewId;
    public TextView scoreText;
    public TextView commentText;
    public TextView recordHintText;
    // 0: idle, 1: recording, 2: busy, 3: playing
    public int recordState;
    /**
     * Recording length in seconds. onViewCreated derives it from the text length, and it drives
     * both the timer duration and the prompt text.
     */
    public int recordSeconds;
    /**
     * Recorder in use, taken from AsyncTasks.Holder.INSTANCE when recording starts. It is set back
     * to null whenever recording stops.
     */
    public AsyncTasks recorder = null;
    public RecordTimer recordTimer = null;
    /**
     * Number of score replies received since the view was built. RecordClickListener refuses new
     * recordings once it reaches 3.
     */
    public int recordCount;
    public boolean playbackDone;
    /**
     * Set by ScoreCallback after any reply, whether scoring succeeded or failed. The completion
     * listener restores the record prompt only when this is true.
     */
    public boolean answered;
    /**
     * Tag returned by the last request 132 sent from this screen. It stays null until the add or
     * remove button is used.
     */
    public String requestTag;
    /**
     * Unit captured once at construction. Because it is final, this fragment keeps the same unit
     * even if the app's current unit changes later.
     */
    public final BookInfo.UnitInfo unitInfo;
    /**
     * Entry at unitInfo.StudyingIndex. It is assigned inside the guard in onViewCreated and read
     * by every listener.
     */
    public BookPage currentExercise;

    public exerType8() {
        unitInfo = MainApp.currentBook.currentUnit;
    }

    @Override
    public void onDestroyView() {
        // Set first so that completion, timer and score callbacks arriving during or after
        // teardown return early instead of touching released objects or views.
        destroyed = true;
        // The player is null when onViewCreated left early. Setting it to null here also makes the
        // null check in PlayClickListener refuse further playback.
        if (null != mediaPlayer) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (null != recorder) {
            recorder.release();
            recorder = null;
        }
        if (null != recordTimer) {
            recordTimer.cancel();
            recordTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        pageName="ExerType8";
        return inflater.inflate(R.layout.fragment_exertype8, container, false);
    }

    @SuppressLint({"DefaultLocale", "UseCompatLoadingForDrawables"})
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unit id -400 gets a different section title here. Below, it also gets different back
        // routing and a remove label instead of an add label on the list button.
        activity.setBarTitles((unitInfo._id == -400) ? "错题本" : "同步练习", "语音测评题");
        // Leaves the screen when StudyingIndex is past the end of the list or points at a null
        // entry; the assignment inside the condition sets currentExercise on the normal path.
        // Returning here skips creating the player and all listeners, so onDestroyView has to cope
        // with a null mediaPlayer.
        if (unitInfo.StudyingIndex >= unitInfo.m_exerlist.size() ||
           null == (currentExercise = unitInfo.m_exerlist.get(unitInfo.StudyingIndex))) {
            if (unitInfo._id == -400) {
                activity.navController.navigate(R.id.id_exerbook,null,null);
            } else {
                activity.navController.navigate(R.id.id_exerstart, null, null);
            }
            return;
        }
        // Created only after the guard passes. One player serves both the reference audio and the
        // replay of the learner's recording.
        mediaPlayer = new MediaPlayer();
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        wordEnText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goBackButton = rootView.findViewById(R.id.btGoback);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout replayLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView replayText = rootView.findViewById(R.id.tvPlayrecordText);
        recordHintText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);
        hintIcon = rootView.findViewById(R.id.ivIfdo);
        scoreProgress = rootView.findViewById(R.id.pbGetscore);
        PlayClickListener playClickListener = new PlayClickListener();
        NavClickListener navClickListener = new NavClickListener();
        ImageView backIcon = rootView.findViewById(R.id.ivBack);
        // When m_Exerstate is 0, the back icon returns to id_exerstart, or to id_exerbook for unit
        // -400. Any other value goes to the finish screen, the same split that decides whether the
        // go-back button is shown below.
        backIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(@NonNull View v) {
                activity.playClickSound();
                if (unitInfo.m_Exerstate == 0) {
                    if (-400 == unitInfo._id) {
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    } else {
                        activity.navController.navigate(R.id.id_exerstart, null, null);
                    }
                } else {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            }
        });
        ImageView menuIcon = rootView.findViewById(R.id.ivMenu);
        menuIcon.setOnClickListener(new MenuClickListener());
        int exercise_size = unitInfo.m_exerlist.size();
        int index = unitInfo.StudyingIndex;

        // Shows the 1-based position: StudyingIndex 2 in a list of 10 gives 3/10.
        titleText.setText(String.format(Locale.CHINESE,
                    "同步测验（语音测评） %d/%d",
                    (index + 1), exercise_size));
        prevButton.setText("上一题");
        // The first entry hides the previous button, and the last entry labels the next button
        // with the ending text. NavClickListener later compares against these exact labels, so the
        // strings here and there must stay identical.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        if (unitInfo.StudyingIndex == exercise_size - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }
        Space space = rootView.findViewById(R.id.spGoback);
        if (unitInfo.m_Exerstate == 0) {
            goBackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            goBackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            goBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    activity.navController.navigate(R.id.id_exerfinish, null, null);
                }
            });
        }
        // Captured once so the click handler always sends the id of the entry shown on this
        // screen.
        final int exerciseId = currentExercise.index;
        Button addExercise = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        if (unitInfo._id == -400)
        {
            addExercise.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addExercise.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws with whatever bounds the drawable already has, so the bounds
        // are set by hand to a 24dp square before the icon is placed above the text.
        drawable.setBounds(0,0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addExercise.setCompoundDrawables(null, drawable, null, null);
        addExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Only positive entry indexes are sent. Request 132 carries the index and the unit
                // id as strings, and the book's showHint flag is set before sending.
                if (exerciseId > 0) {
                    MainApp.currentBook.showHint = true;
                    // The returned tag is kept so that onResponse reacts only to the reply to
                    // this request and ignores other 132 replies.
                    requestTag = new ApiRequest(activity).
                            send(String.valueOf(132),
                                    String.valueOf(exerciseId),
                                    String.valueOf(unitInfo._id));
                }
            }
        });

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // The subtitle is shown as the main text and also sets the recording length. When it is
        // null, none of the audio, replay, record or completion listeners are installed and the
        // fragment shows only the static parts.
        String content = currentExercise.subtitle;
        if (null != content) {
            wordEnText.setText(content);
            wordCnText.setText(currentExercise.title);
            // Each newly built view starts idle.
            recordState = 0;
            String str = currentExercise.content;
            // The reference audio path joins the files dir, "/book", the book id, "/audio/" and
            // the entry's content as the file name.
            String audioSrcPath = FileUtils.buildPath(
                    new StringBuilder().append(MainApp.filesDir).append("/book"),
                    MainApp.currentBook.bookId, "/audio/", str);
            File file = new File(audioSrcPath);
            // Reference audio is enabled only for an existing, non-empty regular file. Otherwise
            // the icon gets no tag, so the automatic play below finds no path and returns at once.
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioIcon.setTag(audioSrcPath);
                audioIcon.setImageLevel(1);
                audioIcon.setOnClickListener(playClickListener);
                audioIcon.setEnabled(true);
            } else {
                audioIcon.setImageLevel(0);
                audioIcon.setEnabled(false);
            }
            int _index = currentExercise.index;
            // Path of the learner's recording for this entry, one file per user id and entry
            // index. The same path goes into the tag of all three replay views, so a tap on any of
            // them plays the same file.
            String userAudioPath = MainApp.filesDir + "/book" +
                    MainApp.currentBook.bookId + "/audio/" +
                    MainApp.userSettings.userId + "_" + _index + ".wav";
            replayLayout.setTag(userAudioPath);
            replayLayout.setOnClickListener(playClickListener);
            replayText.setTag(userAudioPath);
            replayText.setOnClickListener(playClickListener);
            playRecordIcon.setOnClickListener(playClickListener);
            playRecordIcon.setTag(userAudioPath);
            resetAudioIcon(playRecordIcon);
            // Reset each time the view is built, so attempts are counted per visit to this screen
            // rather than per entry.
            recordCount = 0;
            // A progress of 0 or more means an earlier result is stored in the entry: groupId
            // holds the score in tenths and progress holds the shield count. For example, groupId
            // 85 is shown as 8.5, and progress 3 fills shields 1 to 3, leaves 4 and 5 empty and
            // sets the hint icon to level 1.
            if (currentExercise.progress >= 0) {
                if (currentExercise.progress >= 3) {
                    hintIcon.setImageLevel(1);
                } else {
                    hintIcon.setImageLevel(0);
                }
                String tempString = new DecimalFormat("0.0")
                        .format(currentExercise.groupId / 10.0f);
                // The comment text is looked up from the same score in tenths converted back to a
                // double, 8.5 in the example above.
                String commentString = AudioConverter.getScoreComment(currentExercise.groupId / 10.0);
                commentText.setVisibility(View.VISIBLE);
                scoreProgress.setVisibility(View.INVISIBLE);
                tempString = String.format(Locale.CHINESE,
                        "得分：%s", tempString);
                scoreText.setText(tempString);
                commentText.setText(commentString);
                if (currentExercise.progress >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.progress >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.progress >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.progress >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (currentExercise.progress >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // A negative progress means no score yet. The shields and score area stay hidden,
                // and the reference audio starts automatically through the same click listener a
                // tap would use.
                hintIcon.setImageLevel(2);
                shieldLayout.setVisibility(View.INVISIBLE);
                scoreLayout.setVisibility(View.INVISIBLE);
                playClickListener.onClick(audioIcon);  // 自动播放单词发音
            }
            RecordClickListener recordClickListener = new RecordClickListener();
            recordLayout.setOnClickListener(recordClickListener);
            recordHintText.setOnClickListener(recordClickListener);
            // Allows two seconds plus one second per 12 characters, using integer division. A
            // 30-character sentence gives 2 + 30/12 = 2 + 2 = 4 seconds; an 11-character one gives
            // 2.
            recordSeconds = 2 + content.length() / 12;
            if (recordCount >= 3) {
                recordHintText.setText("您的录音机会已用完。");
            } else {
                content = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordHintText.setText(content);
            }
            // At the normal end of playback this listener returns recordState to idle and resets
            // the player. The player is also reset before each new source in PlayClickListener.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion after the activity finishes or the view is destroyed is ignored.
                    if (activity.isFinishing() || destroyed) return;
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        recordState = 0;
                        recordIcon.setImageResource(R.drawable.ic_record);
                        if (lastClickedViewId == R.id.ivAudio0) {
                            resetAudioIcon(audioIcon);
                        } else if (lastClickedViewId == R.id.ivPlayrecord ||
                                lastClickedViewId == R.id.rlPlayRecord ||
                                lastClickedViewId == R.id.tvPlayrecordText) {
                            resetAudioIcon(playRecordIcon);
                        }
                        // playbackDone lets a later score callback restore the record prompt.
                        playbackDone = true;
                        if (answered) {
                            if (recordCount >= 3) {
                                recordHintText.setText("您的录音机会已用完。");
                            } else {
                                String tempString = String.format(Locale.CHINESE,
                                        "点击录音，%d秒后自动结束", recordSeconds);
                                recordHintText.setText(tempString);
                            }
                            recordIcon.setImageResource(R.drawable.ic_record);
                            resetAudioIcon(playRecordIcon);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResponse(int requestId, String result, JSONArray data,
                            String message, byte[] rawData) {
        // Only request 132 is handled; replies for any other request id have no effect here.
        switch (requestId) {
            case 132:
                // Replies whose result does not match the tag from this screen's last request are
                // dropped.
                if (result.equals(requestTag)) {
                    String word = (-400 == unitInfo._id) ?
                            "移出" : "添加";
                    // Only a message of exactly OK counts as success; anything else shows the
                    // failure text.
                    if (message.equals("OK")) {
                        word = FileUtils.buildSuccess(word) + "错题本成功。";
                    } else {
                        word = FileUtils.buildFailure("未能正确", word) +
                                "错题本，请稍后再试。";
                    }
                    Toast.makeText(activity, word, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Chooses the destination from the sortOrder of the entry at studyingIndex. Values 11 and 13
     * share one screen, and any value without a case, such as 10 or 12, returns without
     * navigating. onViewCreated reads StudyingIndex from the unit, so every caller here stores the
     * index in unitInfo before calling.
     */
    public static void navigateToExercise(exerType8 exercise, int studyingIndex) {
        int type = exercise.unitInfo.m_exerlist.get(studyingIndex).sortOrder;
        switch (type) {
            default:
                return;
            case 1:
                exercise.activity.navController.navigate(R.id.id_exertype1,null,null);
                break;
            case 2:
                exercise.activity.navController.navigate(R.id.id_exertype2,null,null);
                break;
            case 3:
                exercise.activity.navController.navigate(R.id.id_exertype3,null,null);
                break;
            case 4:
                exercise.activity.navController.navigate(R.id.id_exertype4,null,null);
                break;
            case 5:
                exercise.activity.navController.navigate(R.id.id_exertype5,null,null);
                break;
            case 6:
                exercise.activity.navController.navigate(R.id.id_exertype6,null,null);
                break;
            case 7:
                exercise.activity.navController.navigate(R.id.id_exertype7,null,null);
                break;
            case 8:
                exercise.activity.navController.navigate(R.id.id_exertype8,null,null);
                break;
            case 9:
                exercise.activity.navController.navigate(R.id.id_exertype9,null,null);
                break;
            case 11: case 13:
                exercise.activity.navController.navigate(R.id.id_exertype11,null,null);
                break;
            case 14:
                exercise.activity.navController.navigate(R.id.id_exertype14,null,null);
                break;
            case 15:
                exercise.activity.navController.navigate(R.id.id_exertype15,null,null);
                break;
            case 16:
                exercise.activity.navController.navigate(R.id.id_exertype16,null,null);
                break;
        }
    }

    /**
     * Plays the file whose path is stored in the tapped view's tag, using the shared player.
     */
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(@NonNull View v) {
            // Playback starts only from idle, so it cannot overlap a recording or another
            // playback. The completion listener, or a source that fails to load, sets the state
            // back to 0.
            if (recordState != 0) {
                return;
            }
            // The path comes from the tag of either the reference audio icon or one of the three
            // replay views; a view with no tag is ignored.
            String tempString = (String) v.getTag();
            if (tempString == null) return;
            if (!FileUtils.isValidPath(tempString)) return;
            if (mediaPlayer == null) return;
            recordState = 3;
            // Any current playback is stopped and the player reset before each new source, because
            // setDataSource needs a player in its idle state.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(tempString);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                recordState = 0;
                return;
            }
            // On start, the tapped icon is set to level 0 and the other audio icon is reset.
            // lastClickedViewId records which view started playback so the completion listener can
            // undo the right icon.
            if (!mediaPlayer.isPlaying()) {
                lastClickedViewId = v.getId();
                if (lastClickedViewId == R.id.ivAudio0) {
                    audioIcon.setImageLevel(0);
                    resetAudioIcon(playRecordIcon);
                } else if (lastClickedViewId == R.id.ivPlayrecord ||
                        lastClickedViewId == R.id.rlPlayRecord ||
                        lastClickedViewId == R.id.tvPlayrecordText){
                    playRecordIcon.setImageLevel(0);
                    resetAudioIcon(audioIcon);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * A tap either stops a recording in progress or, from idle or playback, starts the permission
     * request that leads to a new recording. It does nothing once three replies have been counted
     * or while recordState is 2.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final exerType8 outer = exerType8.this;

        @Override
        public void onClick(@NonNull View v) {
            if (recordCount >= 3) return;
            if (recordState == 2) return;
            // Playback is stopped before recording starts. recordState then moves straight to 1 in
            // the else branch below, without going through idle.
            if (recordState == 3) {
                if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
            // A second tap while recording stops early. Clearing recorder makes the timer's
            // onTick and onFinish do nothing afterwards.
            if (recordState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            } else {
                // State moves to recording before the permission result is known. A tap during the
                // prompt takes the stop branch, finds no recorder and does nothing. The denied
                // path below sets the state back to 0.
                recordState = 1;
                activity.requestPermission(9,
                        new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
            }
        }

        /**
         * Starts the actual recording once the permission result for request code 9 arrives.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // A grant needs a non-empty result array whose first entry is
                    // PERMISSION_GRANTED; anything else is treated as denial.
                    if ((grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);
                        int index = currentExercise.index;
                        // The recording target is named userId_index under the book's audio
                        // folder, built with the same helper as the reference audio path.
                        String tempString = MainApp.userSettings.userId + "_" + index;
                        String fullPath = FileUtils.buildPath(
                                new StringBuilder().append(MainApp.filesDir).append("/book"),
                                MainApp.currentBook.bookId, "/audio/", tempString);
                        // The recorder is the shared instance from AsyncTasks.Holder; an instance
                        // still held from before is reused.
                        if (recorder == null) {
                            recorder = AsyncTasks.Holder.INSTANCE;
                        }
                        recorder.prepare(fullPath, new RecordStopEvaluateCallback(
                                RecordClickListener.this,
                                fullPath, tempString));
                        // The timer runs recordSeconds in one-second ticks, so 4 seconds gives
                        // 4000 ms. It is created and started before recorder.start.
                        recordTimer = new RecordTimer(recordSeconds * 1000, 1000);
                        recordTimer.start();
                        recorder.start(null);
                    } else {
                        Toast.makeText(activity,
                                "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        // Back to idle so the next tap asks for permission again instead of taking
                        // the stop branch.
                        recordState = 0;
                    }
                }
            }
        }
    }

    /**
     * Shows a score reply. ErrorCode 0 stores the score and shields in the entry; any other code
     * hides the shields but still shows the score text and comment given, and still counts the
     * attempt.
     */
    public class ScoreCallback implements SpeechScorer.ScoreListener {
        @Override
        public void onScore(int ErrorCode, String score, int shieldCount, String comment) {
            if (activity.isFinishing() || destroyed) return;
            if (ErrorCode == 0) {
                // The score is stored in tenths and truncated: 8.56 becomes 85, which
                // onViewCreated later shows as 8.5. A score string that is not a number makes
                // parseDouble throw NumberFormatException.
                currentExercise.groupId = (int) (Double.parseDouble(score) * 10);
                currentExercise.progress = shieldCount;
                if (shieldCount >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (shieldCount >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE); //显示盾牌的影藏布局
                // Same threshold as in onViewCreated: three or more shields set hint level 1.
                if (shieldCount >= 3) {
                    hintIcon.setImageLevel(1);
                } else {
                    hintIcon.setImageLevel(0);
                }
            } else {
                shieldLayout.setVisibility(View.INVISIBLE); // 影藏盾牌布局
            }
            // These lines run for failed scores too, so an error reply still uses up one of the
            // three attempts.
            answered = true;
            recordCount++;
            commentText.setVisibility(View.VISIBLE);
            scoreProgress.setVisibility(View.INVISIBLE);
            String str = String.format(Locale.CHINESE,
                    "得分：%s", score);
            scoreText.setText(str);
            commentText.setText(comment);
            // If playback had already ended, the completion listener saw answered as false and
            // skipped the prompt, so the prompt and icons are restored here instead.
            if (playbackDone && currentExercise.subtitle != null) {
                if (recordCount >= 3) {
                    recordHintText.setText("您的录音机会已用完。");
                } else {
                    String tempString = String.format(Locale.CHINESE,
                            "点击录音，%d秒后自动结束", recordSeconds);
                    recordHintText.setText(tempString);
                }
                recordIcon.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordIcon);
            }
        }
    }

    /**
     * Counts down the recording period, updating the prompt each second and stopping the recorder
     * at the end.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the run: 4000 ms gives 4, the upper bound for the countdown text.
            totalSeconds = (int) ((millisInFuture) / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;
            if (recorder == null) return;
            if (recordState == 1) {
                // Truncated to whole seconds, so 3999 ms remaining shows 3.
                int seconds = (int) (millisUntilFinished / 1000);
                if ((seconds >= 0) && (seconds <= totalSeconds)) {
                    String tempString = String.format(Locale.CHINESE,
                            "点击停止或%d秒后结束", seconds);
                    recordHintText.setText(tempString);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;
            // Stops at the end of the period unless a tap already stopped the recording and
            // cleared recorder. An IllegalStateException from stop is logged, and recorder is
            // cleared either way.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Handles both the previous and next buttons, telling them apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(@NonNull View v) {
            if (v == prevButton) {  // 上一题
                activity.playClickSound();
                // The guard keeps the index at 0 or above; the previous button is hidden on the
                // first entry in any case.
                if (0 < unitInfo.StudyingIndex) {
                    unitInfo.StudyingIndex--;
                }
                navigateToExercise(exerType8.this, unitInfo.StudyingIndex);
            } else if (v == nextButton) {  // 下一题
                activity.playClickSound();
                // Progress is sent only while recordCount is 3 or less and the entry is not yet
                // locked. The entry is locked after that first pass, so later taps on next do not
                // resend. Units with id 0 or below are locked without sending.
                if (recordCount > 3) {
                    // ignore
                } else {
                    if (!currentExercise.locked) { // 如果学习进度没有被锁定
                        if (unitInfo._id > 0) {
                            unitInfo.dataupdated = true;
                            String str1 = String.valueOf(currentExercise.type);
                            String str2 = String.valueOf(currentExercise.index);
                            String str3 = String.valueOf(currentExercise.progress);
                            String str4 = String.valueOf(currentExercise.groupId);
                            // Request 130 sends the entry's type, index, progress and groupId as
                            // strings, plus its parentId. It is sent after the unit is marked as
                            // updated.
                            new ApiRequest(activity).
                                    send(
                                            String.valueOf(130),
                                            str1, str2, str3, str4,
                                            currentExercise.parentId);
                        }
                        currentExercise.locked = true;
                    }
                }
                // Navigation follows the label set in onViewCreated. The continue label advances
                // StudyingIndex by one before choosing the next screen; the end label goes to the
                // finish screen. That label is only set when a next entry exists, so the increment
                // stays in range.
                if (nextButton.getText().equals("继续")) {  // 下一题
                    navigateToExercise(exerType8.this, ++unitInfo.StudyingIndex);
                } else if (nextButton.getText().equals("结束")) {  // 结束
                    activity.navController.navigate(R.id.id_exerfinish,null,null);
                }
            }
        }
    }

    /**
     * Opens a popup listing every entry in the unit and jumps to the one chosen.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(@NonNull View v) {
            if (null == unitInfo.m_exerlist) return;
            activity.playClickSound();
            PopupMenu mc = new PopupMenu(activity, v);
            Menu menu = mc.getMenu();
            int exercise_size = unitInfo.m_exerlist.size();
            // Item ids are the list index plus one, order is the index, and each title is the
            // entry's url field. The click handler subtracts one to get the index back, so item id
            // 1 opens entry 0.
            for (int index = 0; index < exercise_size; index++) {
                BookPage f = unitInfo.m_exerlist.get(index);
                menu.add(0, 1 + index, index, f.url);
            }
            mc.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int index = item.getItemId() - 1;
                    // StudyingIndex is written before navigating, matching the other callers of
                    // navigateToExercise.
                    unitInfo.StudyingIndex = index;
                    exerType8.navigateToExercise(exerType8.this, index);
                    return true;
                }
            });
            mc.show();
        }
    }
}
