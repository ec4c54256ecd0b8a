/*
 * Shows one picture-book word, chosen by AppState.wordIndex, with its spelling, meaning and
 * phonetic text. The user can play the reference audio, record their own reading for a fixed time,
 * and replay that recording. One MediaPlayer serves both the reference audio and the user's
 * recording. recordState gates every click so only one action runs at a time: 0 is idle, 1 is
 * recording requested or running, 3 is playing. Recording starts only from the RECORD_AUDIO
 * permission callback, and a RecordTimer stops the recorder after maxSeconds. ScoreCallback fills
 * the shield and score views, and the idle prompt returns once both scoring and playback have been
 * flagged.
 */
package com.nordetor.mjjqseyytbx.columns.huiben;

import app.common.util.file.FileUtils;
import app.base.data.model.AppState;
import app.base.data.model.Catalog;
import app.client.common.tasks.AsyncTasks;
import core.app.shared.common.BaseExerciseFragment;
import app.client.common.tasks.SpeechScorer;

import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class hbWordRead extends BaseExerciseFragment {
    public final ArrayList<Catalog> words;
    public Catalog item;
    public TextView wordEn;
    public Button prevButton, nextButton;
    public ImageView playRecordIcon, audioIcon, recordIcon;
    public TextView recordText;
    public String audioDir;
    // 0=未录制，1=准备录制，3=正在播放（包括录音和单词）
    public int recordState;

    public MediaPlayer player;
    public RecordTimer countDownTimer;
    public AsyncTasks recorder;

    /**
     * Holds R.id.ivAudio0 or R.id.rlPlayRecord, set by the click that started the current
     * playback, so the completion listener knows which icon to restore.
     */
    public int lastClickedId;
    /**
     * scored is set by ScoreCallback, and playbackDone by playback completion or a failed prepare;
     * whichever of the two is set second restores the "点击录音" prompt.
     */
    public boolean scored, playbackDone;

    /**
     * Recording time limit in seconds for the current word, computed in onViewCreated and shown in
     * the prompt.
     */
    public int maxSeconds;

    public TextView scoreText, commentText;
    public ImageView shield1, shield2, shield3, shield4, shield5;
    public LinearLayout shieldLayout, scoreLayout;

    public hbWordRead() {
        // This is the shared AppState list, not a copy, so AppState.wordIndex indexes the same
        // entries.
        words = AppState.catalogs;
    }

    @Override
    public void onDestroyView() {
        // destroyed is set before anything is released, so completion, timer and score callbacks
        // arriving during teardown return early instead of touching released objects or views.
        destroyed = true;
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Cancelling the timer keeps onFinish from calling stop on a recorder that has just been
        // released.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbwordread, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(AppState.pictureBookName , "绘本单词");

        audioDir = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.currentBook.bookId, "/audio/");
        File f = new File(audioDir);
        // If the audio directory can neither be found nor created, the method returns before the
        // player exists or any view is bound, leaving the screen without handlers.
        if (!f.exists() && !f.mkdirs()) {
            return;
        }
        // Out-of-range indexes fall back to the first word; words must still be non-empty, because
        // words.get reads that index below.
        if (AppState.wordIndex >= words.size() || AppState.wordIndex < 0) AppState.wordIndex = 0;

        player = new MediaPlayer();

        TextView tvWorden;
        ImageView ivAudio;
        TextView tvTitle, tvWordcn, tvPhonetic;
        RelativeLayout rlRecord, rlPlayRecord;
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Back returns to the word main page without changing wordIndex.
                activity.navController.navigate(R.id.id_huibenwordmain,null,null);
            }
        });
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvWorden = wordEn = rootView.findViewById(R.id.tvWorden);
        tvWordcn = rootView.findViewById(R.id.tvWordcn);
        tvPhonetic = rootView.findViewById(R.id.tvPhonetic);
        ivAudio = audioIcon = rootView.findViewById(R.id.ivAudio0);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);

        rlPlayRecord = rootView.findViewById(R.id.rlPlayRecord);
        rlRecord = rootView.findViewById(R.id.rlRecord);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);

        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shield1 = rootView.findViewById(R.id.ivShield1);
        shield2 = rootView.findViewById(R.id.ivShield2);
        shield3 = rootView.findViewById(R.id.ivShield3);
        shield4 = rootView.findViewById(R.id.ivShield4);
        shield5 = rootView.findViewById(R.id.ivShield5);

        // The Catalog fields are reused here: code is the displayed word, icon the meaning text,
        // name the phonetic, parentCode the reference audio file name, and level the number used
        // in the user's recording file name.
        item = words.get(AppState.wordIndex);
        tvTitle.setText(String.format(Locale.CHINESE, "单词读音（第%d/%d个）", AppState.wordIndex + 1, words.size()));

        NavClickListener clicker = new NavClickListener();
        // The previous button is hidden on the first word, since there is no earlier index to step
        // back to.
        if (AppState.wordIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        nextButton.setText("继续");
        prevButton.setOnClickListener(clicker);
        nextButton.setOnClickListener(clicker);

        String name, wordcn, phonetic;
        // Each "|" in the meaning becomes <br>, so Html.fromHtml shows every meaning on its own
        // line.
        wordcn = item.icon.replace("|", "<br>");
        phonetic = item.name;
        name = item.code;
        tvWorden.setText(name);
        tvWordcn.setText(Html.fromHtml(wordcn));
        tvPhonetic.setText(phonetic);
        // Integer division gives two seconds plus one per twelve characters: a 5-character word
        // gets 0 + 2 = 2 seconds, and a 30-character phrase gets 2 + 2 = 4.
        maxSeconds = name.length() / 12 + 2;
        String recordTextDesc = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
        recordText.setText(recordTextDesc);
        recordState = 0;

        // Reference audio can be played only when parentCode names a file; image level 1 shows the
        // playable icon and level 0 the disabled one.
        if (!TextUtils.isEmpty(item.parentCode)) {
            ivAudio.setImageLevel(1);
            PlayClickListener listener = new PlayClickListener();
            ivAudio.setOnClickListener(listener);
            ivAudio.setEnabled(true);
        } else {
            ivAudio.setImageLevel(0);
            ivAudio.setEnabled(false);
        }

        // The user's recording for this word is named after the user id and item.level; the replay
        // icon shows as available only when that file exists and is not empty.
        String recordFile = FileUtils.buildPath(new StringBuilder().append(audioDir)
                .append(MainApp.userSettings.userId).append("_"), item.level, ".wav");
        File recording = new File(recordFile);
        if (recording.exists() && recording.isFile() && recording.length() > 0) {
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }

        // Both views carry the recording path, and RecordPlayClickListener reads it back from the
        // clicked view's tag.
        rlPlayRecord.setTag(recordFile);
        playRecordIcon.setTag(recordFile);

        rlPlayRecord.setOnClickListener(new RecordPlayClickListener());
        rlRecord.setOnClickListener(new RecordClickListener());

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (destroyed) return;
                if (player != null) {
                    // reset returns the player to idle so the next click can call setDataSource
                    // again, and recordState 0 reopens all three controls.
                    player.reset();
                    recordState = 0;
                    recordIcon.setImageResource(R.drawable.ic_record);
                    // lastClickedId decides whether the reference-audio icon or the replay icon
                    // gets restored.
                    if (lastClickedId == R.id.ivAudio0) {
                        audioIcon.setImageLevel(1);
                    } else if (lastClickedId == R.id.rlPlayRecord) {
                        resetAudioIcon(playRecordIcon);
                    }
                    playbackDone = true;
                    if (scored) {
                        recordText.setText(recordTextDesc);
                    }
                }
            }
        });
        // Score and shield rows stay hidden until ScoreCallback reports a result.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Navigates to another page for both buttons rather than redrawing this one: previous lowers
     * wordIndex and goes to the word main page, and next keeps the index and goes to the writing
     * page.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                activity.playClickSound();
                if (AppState.wordIndex > 0) AppState.wordIndex--;
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            } else if (view == nextButton) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenwordwrite, null, null);
            }
        }
    }

    public class RecordPlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks are ignored unless the screen is idle, so a replay cannot start during a
            // recording or another playback.
            if (recordState != 0) return;
            String path = (String) view.getTag();
            if (path == null) return;
            if (player == null) return;

            lastClickedId = R.id.rlPlayRecord;
            // State 3 is set before the synchronous prepare, so other clicks stay blocked while
            // the file loads.
            recordState = 3;
            if (player.isPlaying()) {
                player.stop();
            }

            try {
                player.reset();
                player.setDataSource(path);
                player.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordIcon);
                playbackDone = true;
                recordState = 0;
                String desc = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
                recordText.setText(desc);
                return;
            }

            if (!player.isPlaying()) {
                // While the recording plays, the replay icon shows level 0 and the reference-audio
                // icon returns to its enabled or disabled look.
                playRecordIcon.setImageLevel(0);
                audioIcon.setImageLevel(audioIcon.isEnabled() ? 1 : 0);
                player.start();
            }
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (recordState != 0) return;
            if (player == null) return;

            lastClickedId = R.id.ivAudio0;
            recordState = 3;

            if (player.isPlaying()) {
                player.stop();
            }

            try {
                player.reset();
                // A non-empty cached copy, named from bookId and parentCode, is preferred;
                // otherwise the file is fetched through the proxy server using item.path plus a
                // filename parameter.
                String cacheFile = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + item.parentCode;
                File f = new File(cacheFile);
                String url;
                if (f.exists() && f.length() > 0) {
                    url = cacheFile;
                } else {
                    url = MainApp.getProxyServer().getProxyUrl(item.path + "&filename=" + item.parentCode);
                }
                player.setDataSource(url);
                // MediaPlayer.prepare is synchronous, so with a proxy URL this call waits until
                // the stream is ready to play.
                player.prepare();
            } catch (IOException e) {
                recordIcon.setImageResource(R.drawable.ic_record);
                audioIcon.setImageLevel(1);
                playbackDone = true;
                recordState = 0;
                String desc = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
                recordText.setText(desc);
                return;
            }

            if (!player.isPlaying()) {
                // During reference playback its icon shows level 0 and the replay icon is reset.
                audioIcon.setImageLevel(0);
                resetAudioIcon(playRecordIcon);
                player.start();
            }
        }
    }

    public class RecordTimer extends CountDownTimer {

        public final int seconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // For example, maxSeconds 3 gives 3000 ms and seconds 3, the upper bound that onTick
            // accepts for the countdown it displays.
            seconds = (int)(millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || destroyed) return;

            if (recorder== null) return;

            // The countdown text is updated only while a recording is in progress.
            if (recordState != 1) {
                return;
            }

            // Integer division floors the value, so 2999 ms left displays as 2 seconds.
            int remaining = (int)(millisUntilFinished / 1000);
            if (remaining < 0 || remaining > seconds) return;

            String desc = String.format(Locale.CHINESE, "%d秒后结束", remaining);
            recordText.setText(desc);
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || destroyed) return;

            if (recorder != null) {
                try {
                    // An IllegalStateException from stop is only logged, and the recorder
                    // reference is dropped either way so a later recording fetches it again.
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        public final hbWordRead outer = hbWordRead.this;
        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] permissionsResult) {
                // 9 matches the request code passed by onClick below; results for other codes are
                // ignored.
                if (requestCode == 9) {
                    if (permissionsResult.length > 0 && permissionsResult[0] == PackageManager.PERMISSION_GRANTED) {
                        // Replay of the previous recording is disabled while a new one is being
                        // made.
                        playRecordIcon.setImageLevel(0); // 录制时不可播放
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        // 学生录音用学生名和题号区分
                        String baseName = MainApp.userSettings.userId + "_" + item.level;
                        String audioPath = FileUtils.buildPath(new StringBuilder(), audioDir, baseName);

                        // The recorder is taken from AsyncTasks.Holder.INSTANCE whenever this
                        // fragment holds no reference.
                        if (recorder == null) recorder = AsyncTasks.Holder.INSTANCE;

                        // The finish listener receives this click listener, the output path and
                        // the base name.
                        recorder.prepare(audioPath, new common.app.base.record.word.RecordFinishListener(RecordClickListener.this, audioPath, baseName));

                        // The timer runs for maxSeconds in one-second ticks and is started just
                        // before the recorder, so its onFinish ends the recording at the limit.
                        countDownTimer = new RecordTimer(maxSeconds * 1000, 1000);
                        countDownTimer.start();
                        recorder.start(null);
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        // A denied permission returns the state to idle, so the record button can
                        // be tapped again.
                        recordState = 0;
                    }
                }
            }
        }

        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (recordState != 0) return;

            // State 1 is set before the permission request, so repeated taps are ignored while the
            // permission dialog is open.
            recordState = 1;
            activity.requestPermission(9, new RecordPermissionCallback(),
                    android.Manifest.permission.RECORD_AUDIO);
        }
    }

    public class ScoreCallback implements SpeechScorer.ScoreListener {

        @Override
        public void onScore(int status, String scoreRank, int shields, String comment) {
            if (activity.isFinishing() || destroyed) return;

            // On status 0 the first shields icons are filled and the rest shown empty: shields 3
            // fills shield1 to shield3 and leaves shield4 and shield5 empty; 5 or more fills all
            // five, and 0 or less fills none.
            if (status == 0) {
                if (shields >= 1) {
                    shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield1.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (shields >= 2) {
                    shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield2.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (shields >= 3) {
                    shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield3.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (shields >= 4) {
                    shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield4.setImageResource(R.drawable.ic_shield_full_u);
                }

                if (shields >= 5) {
                    shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    shield5.setImageResource(R.drawable.ic_shield_full_u);
                }

                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // For any non-zero status the shield row is hidden, but the score rank and comment
                // are still shown below.
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            scoreLayout.setVisibility(View.VISIBLE);
            scoreText.setText(String.format(Locale.CHINESE, "得分：%s", scoreRank));
            commentText.setText(comment);

            scored = true;
            // If playback has already been flagged as done, the prompt, record icon and replay
            // icon are restored here; otherwise the completion listener restores the prompt when
            // playback ends.
            if (playbackDone) {
                String desc = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", maxSeconds);
                recordText.setText(desc);
                recordIcon.setImageResource(R.drawable.ic_record);
                resetAudioIcon(playRecordIcon);
            }
        }
    }
}
