/*
 * Shows one word of the current unit for pronunciation practice. It plays the word's stored
 * reference audio, records the learner for a time that grows with word length, and shows the score
 * that comes back through ScoreCallback. The field recordState lets only one of playback or
 * recording run at a time. The player's completion listener and ScoreCallback each set a flag, and
 * whichever finishes second restores the record prompt. NavClickListener changes
 * unitInfo.StudyingIndex before it navigates. refreshScore rebuilds the unit-wide totals from
 * every word and sets the current word's stars. releaseResources sets destroyed, and every
 * callback checks it before touching views.
 */
package com.nordetor.mjjqseyytbx.columns.word;

import app.base.data.model.Book;
import core.app.shared.common.ApiRequest;
import app.client.common.tasks.AsyncTasks;
import core.app.shared.common.BaseExerciseFragment;
import app.client.common.tasks.SpeechScorer;
import lib.study.common.ui.word.RecordListener;
import lib.study.common.ui.word.WordMenuDialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends BaseExerciseFragment {
    /**
     * Both fields are bound when the fragment object is created, from the book's current unit at
     * that moment. A later change of MainApp.currentBook.currentUnit does not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<Book> wordList = unitInfo.m_wordlist;
    /**
     * Set in onViewCreated from unitInfo.StudyingIndex. ScoreCallback, onResponse, refreshScore
     * and the click listeners all read it, so none of them may run before onViewCreated.
     */
    public Book currentWord;

    public TextView wordText, recordText, scoreText, commentText, historyScoreText;
    public ImageView audioIcon0, audioIcon1, playRecordIcon, recordIcon;
    public ImageView starIcon1, starIcon2, starIcon3;
    public LinearLayout shieldLayout, scoreLayout, historyScoreLayout;
    public ImageView shieldIcon1, shieldIcon2, shieldIcon3, shieldIcon4, shieldIcon5;
    public Button nextButton, prevButton;

    // recordState：0 空闲，1 录音中，3 播放中
    public int recordState, lastAudioId, recordSeconds;
    /**
     * answered becomes true once any score result arrives, and playbackDone becomes true once
     * playback ends or fails to prepare. Neither is cleared again in this class, so after both
     * have happened each new event restores the record prompt at once.
     */
    public boolean answered = false;
    public boolean playbackDone = false;
    /**
     * Holds the id returned by the last word-book request. onResponse drops replies carrying any
     * other id; while this is null, equals returns false for every reply, so all of them are
     * dropped.
     */
    public String pendingRequest = null;
    public MediaPlayer player;
    /**
     * The timer and recorder exist only while a recording runs. onFinish nulls the recorder, and
     * releaseResources clears all three.
     */
    public RecordTimer recordTimer = null;
    public AsyncTasks recorder = null;

    @Override
    public View onCreateView(LayoutInflater inflan, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set before inflation, so it is already in place when the base fragment works
        // with the view.
        pageName = "WordRead";
        return inflan.inflate(R.layout.fragment_wordread, container, false);
    }

    @Override
    public void releaseResources() {
        // destroyed is set first so that timer ticks, score results and completion events arriving
        // after release skip all view work. The player is nulled after release, which makes
        // PlayClickListener and the completion listener return early.
        destroyed = true;

        if (player != null) {
            if (player.isPlaying())
                player.stop();
            player.release();
            player = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onResponse(int whichAction, String thisReqId, JSONArray data, String jBaseResult, byte[] rawData) {
        // Only action 72, the word-book add or remove request sent from the button set up in
        // onViewCreated, is handled; all other actions are ignored.
        if (whichAction == 72) {
            if (!thisReqId.equals(pendingRequest)) {
                return;
            }
            String message, operation;
            // The unit with id -100 is the word book itself, so there the reported operation is
            // removal; in every other unit it is adding.
            if (unitInfo._id == -100)
                operation = "移出";
            else
                operation = "添加";
            String word = currentWord.publisher;
            // Only the exact result string "OK" counts as success. On success autoPlay is also set
            // on the current book, and either way a short toast reports the outcome.
            if (jBaseResult.equals("OK")) {
                MainApp.currentBook.autoPlay = true;
                message = operation + "单词“" + word + "”成功。";
            } else {
                message = "未能正确" + operation + "单词“" + word + "，请稍后再试。";
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the result of scoring one recording, doing nothing once the activity is finishing or
     * the fragment is destroyed. wordCount holds the best score in tenths. For example, a score of
     * "7.5" gives 75; if 60 was stored, 75 replaces it, goodCount is saved in chapterCount, and
     * the unit totals are refreshed.
     */
    public class ScoreCallback implements SpeechScorer.ScoreListener {
        @Override
        public void onScore(int bResult, String score, int goodCount, String comment) {
            if (!activity.isFinishing()) {
                if (!destroyed) {
                    if (bResult == 0) {
                        // 评分成功
                        if (10. * Double.parseDouble(score) > currentWord.wordCount) {
                            currentWord.wordCount = (int) (10 * Double.parseDouble(score));
                            currentWord.chapterCount = goodCount;
                            // The update is sent only for real units with id 0 or above, not for
                            // the word book. It carries the unit's question count, the word's
                            // rating, the pages size plus 2, and the word's four score fields.
                            if (unitInfo._id >= 0) {
                                new ApiRequest(activity).send(String.valueOf(111),
                                        String.valueOf(unitInfo.m_questionCount),
                                        String.valueOf(currentWord.rating),
                                        String.valueOf(currentWord.pages.size() + 2),
                                        String.valueOf(currentWord.wordCount),
                                        String.valueOf(currentWord.readPercent),
                                        String.valueOf(currentWord.versionNo),
                                        String.valueOf(currentWord.seriesId));
                            }
                            refreshScore();
                        }

                        // The best score is always shown from the stored value, even when the new
                        // score was lower. A stored 75 is divided by 10 and formatted as "7.5".
                        String bestScore = new DecimalFormat("0.0").format(currentWord.wordCount / 10.f);
                        bestScore = String.format(Locale.CHINESE, "本人最高得分：%s", bestScore);
                        historyScoreText.setText(bestScore);
                        historyScoreLayout.setVisibility(View.VISIBLE);

                        // Fills the first goodCount of the five shield icons and empties the rest.
                        // For example, goodCount 3 fills shields 1 to 3 and empties 4 and 5; 0 or
                        // less empties all of them, and 5 or more fills all of them.
                        if (goodCount >= 1) {
                            shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                        } else {
                            shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (goodCount >= 2) {
                            shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                        } else {
                            shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (goodCount >= 3) {
                            shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                        } else {
                            shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (goodCount >= 4) {
                            shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                        } else {
                            shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        if (goodCount >= 5) {
                            shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                        } else {
                            shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                        }
                        shieldLayout.setVisibility(View.VISIBLE);
                    } else {
                        shieldLayout.setVisibility(View.INVISIBLE);
                    }
                    scoreLayout.setVisibility(View.VISIBLE);
                    scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
                    commentText.setText(comment);

                    // If playback already finished, the record prompt and icons are restored here.
                    // Otherwise the completion listener does it once it sees answered.
                    answered = true;
                    if (playbackDone) {
                        recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                        recordIcon.setImageResource(R.drawable.ic_record);
                        resetAudioIcon(playRecordIcon);
                    }
                }
            }
        }
    }

    /**
     * Counts down the recording time in one-second ticks, showing the seconds left and stopping
     * the recorder when time is up. totalSeconds is the whole seconds in the span; 3000 ms gives
     * 3.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds;
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!activity.isFinishing()) {
                if (!destroyed) {
                    // Ticks that arrive after the recorder was stopped and nulled are ignored.
                    if (recorder == null) return;

                    if (recordState == 1) {
                        // Seconds are truncated, so 2999 ms left shows as 2. Values outside 0 to
                        // totalSeconds are not shown.
                        int seconds = (int)(millisUntilFinished / 1000);
                        if (seconds >= 0 && seconds <= totalSeconds) {
                            recordText.setText(String.format(Locale.CHINESE, "%d秒后结束", seconds));
                        }
                    }
                }
            }
        }

        @Override
        public void onFinish() {
            if (!activity.isFinishing()) {
                if (!destroyed) {
                    // stop can throw IllegalStateException, which is caught and printed. The
                    // recorder is nulled either way, so the next recording takes the shared
                    // instance again.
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
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.bookTitle, MainApp.currentBook.bookSubtitle);

        // An index past the end, for example one left after "下一个" on the last word, wraps to 0, so
        // the get below stays in range for a non-empty list.
        if (unitInfo.StudyingIndex >= wordList.size())
            unitInfo.StudyingIndex = 0;
        // The player must exist before its completion listener is set and before the autoplay call
        // at the end of this method.
        player = new MediaPlayer();

        TextView title = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        TextView wordCnText = rootView.findViewById(R.id.tvWordcn);
        TextView phonetic = rootView.findViewById(R.id.tvPhonetic);
        audioIcon0 = rootView.findViewById(R.id.ivAudio0);
        audioIcon1 = rootView.findViewById(R.id.ivAudio1);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        shieldLayout = rootView.findViewById(R.id.llShield);
        scoreLayout = rootView.findViewById(R.id.llScore);
        RelativeLayout recordPlayLayout = rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView recordPlayText = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreText = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        shieldIcon1 = rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = rootView.findViewById(R.id.ivShield5);
        historyScoreLayout = rootView.findViewById(R.id.llHisScore);
        historyScoreText = rootView.findViewById(R.id.tvHisScore);
        TextView wordFromText = rootView.findViewById(R.id.tvWordfrom);
        LinearLayout starLayout = rootView.findViewById(R.id.llStar);
        starIcon1 = rootView.findViewById(R.id.ivStar1);
        starIcon2 = rootView.findViewById(R.id.ivStar2);
        starIcon3 = rootView.findViewById(R.id.ivStar3);

        currentWord = wordList.get(unitInfo.StudyingIndex);
        // Replaces the book titles set a few lines above with the unit name and the current word.
        activity.setBarTitles(unitInfo.unitname, currentWord.publisher);
        PlayClickListener playClickListener = new PlayClickListener();
        NavClickListener navClickListener = new NavClickListener();
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        // The displayed total is unitInfo.wordcount, not the list size. Index 4 with a count of 20
        // shows position 5 of 20.
        int count = unitInfo.wordcount;
        String strF;
        if (unitInfo._id == -100)
            strF = "单词本-读音（第%d/%d个）";
        else
            strF = "读音（第%d/%d个）";
        title.setText(String.format(Locale.CHINESE, strF, unitInfo.StudyingIndex+1, count));
        if (unitInfo.StudyingIndex == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        // The button text is the state that NavClickListener switches on, so these strings must
        // match its cases. With dailyGoal 1 the last word shows "结束" and every other word shows
        // "下一个"; any other goal always shows "继续".
        if (MainApp.currentBook.dailyGoal == 1) {
            if (unitInfo.StudyingIndex == count - 1)
                nextButton.setText("结束");
            else
                nextButton.setText("下一个");
        } else
            nextButton.setText("继续");
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        Button inOutMyWordbook = rootView.findViewById(R.id.btAddword);
        // setCompoundDrawables draws a drawable with the bounds it already has, so each icon is
        // given a 24dp square before it is attached.
        if (unitInfo._id == -100) {
            inOutMyWordbook.setText("移出单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            inOutMyWordbook.setCompoundDrawables(null, drawable, null, null);
        } else {
            inOutMyWordbook.setText("加入单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            inOutMyWordbook.setCompoundDrawables(null, drawable, null, null);
        }
        inOutMyWordbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only words with a positive rating can be sent. The returned id is kept so that
                // onResponse can match its reply.
                if (currentWord.rating > 0)
                    pendingRequest = new ApiRequest(activity).send(String.valueOf(72), "0", String.valueOf(currentWord.rating), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId));
            }
        });

        wordText.setText(currentWord.publisher);
        // The meaning text uses "|" as a line separator, which is turned into HTML line breaks.
        wordCnText.setText(Html.fromHtml(currentWord.language.replace("|", "<br>")));
        phonetic.setText(currentWord.edition);
        // Recording time is one second per full 12 characters, plus 2. A 5-letter word gets 2
        // seconds, and a 30-character phrase gets 4 seconds.
        recordSeconds = (currentWord.publisher.length() / 12) + 2;
        final String recordPrompt = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordPrompt);
        // The word book hides the stars and history and skips refreshScore, which would return
        // early anyway for a negative unit id.
        if (unitInfo._id == -100) {
            starLayout.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordFromText.setVisibility(View.INVISIBLE);
        } else {
            starLayout.setVisibility(View.VISIBLE);
            wordFromText.setVisibility(View.GONE);
            // The history score is shown only once the word has a nonzero chapterCount.
            if (currentWord.chapterCount > 0) {
                String wordScore = new DecimalFormat("0.0").format(currentWord.wordCount / 10.f);
                wordScore = String.format(Locale.CHINESE, "本人最高得分：%s", wordScore);
                historyScoreText.setText(wordScore);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            refreshScore();
        }

        recordState = 0;
        // The two reference clips are named by the word's fileSize and filePath fields in the
        // book's audio folder. An icon is enabled only for an existing, non-empty regular file,
        // and its tag holds the path that PlayClickListener reads.
        String audioPathName = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.fileSize;
        File audioPlay = new File(audioPathName);
        if (audioPlay.exists() && audioPlay.isFile() && audioPlay.length() > 0) {
            audioIcon0.setTag(audioPathName);
            audioIcon0.setImageLevel(1);
            audioIcon0.setOnClickListener(playClickListener);
            audioIcon0.setEnabled(true);
        } else {
            audioIcon0.setImageLevel(0);
            audioIcon0.setEnabled(false);
        }
        audioPathName = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + currentWord.filePath;
        audioPlay = new File(audioPathName);
        if (audioPlay.exists() && audioPlay.isFile() && audioPlay.length() > 0) {
            audioIcon1.setTag(audioPathName);
            audioIcon1.setImageLevel(1);
            audioIcon1.setOnClickListener(playClickListener);
            audioIcon1.setEnabled(true);
        } else {
            audioIcon1.setImageLevel(0);
            audioIcon1.setEnabled(false);
        }
        // The learner's recording is named by user id and word rating. Its icon level shows
        // whether a non-empty recording exists, but its click handlers are attached whatever that
        // level is.
        final String recordName = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + MainApp.userSettings.userId + "_" + currentWord.rating + ".wav";
        audioPlay = new File(recordName);
        if (audioPlay.exists() && audioPlay.isFile() && audioPlay.length() > 0) {
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }
        // All three recording views carry the same path, and PlayClickListener and the completion
        // listener treat their three ids as one control.
        recordPlayLayout.setTag(recordName);
        recordPlayLayout.setOnClickListener(playClickListener);
        recordPlayText.setTag(recordName);
        recordPlayText.setOnClickListener(playClickListener);
        playRecordIcon.setOnClickListener(playClickListener);
        playRecordIcon.setTag(recordName);
        recordLayout.setOnClickListener(new RecordClickListener());

        // Resets the player so it can be prepared again and returns to idle. It then restores the
        // icon of the view that started playback, found through lastAudioId, and marks playback as
        // done.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!destroyed) {
                    if (player != null) {
                        player.reset();
                        recordState = 0;
                        recordIcon.setImageResource(R.drawable.ic_record);
                        if (lastAudioId == R.id.ivAudio0)
                            resetAudioIcon(audioIcon0);
                        else if (lastAudioId == R.id.ivAudio1)
                            resetAudioIcon(audioIcon1);
                        else if (lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText)
                            resetAudioIcon(playRecordIcon);
                        playbackDone = true;
                        if (answered) {
                            recordText.setText(recordPrompt);
                        }
                    }
                }
            }
        });

        //初始状态隐藏分数
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);

        // With dailyGoal 1 the first enabled reference clip plays at once. The listener is called
        // directly with that view so its tag and id are read just as for a tap.
        if (MainApp.currentBook.dailyGoal == 1) {
            if (audioIcon0.isEnabled()) {
                playClickListener.onClick(audioIcon0);
            } else if (audioIcon1.isEnabled()) {
                playClickListener.onClick(audioIcon1);
            }
        }
    }

    /**
     * Returns for every unit with a negative id, the word book included. Otherwise it rescans
     * every word in the unit, writes the totals back to unitInfo and sets the three stars for the
     * current word.
     */
    public void refreshScore() {
        //更新当前考试分数
        if (unitInfo._id < 0) return;

        double totalReadScore = 0, totalWriteScore = 0, totalUseScore = 0;
        int masteredCount = 0, completeCount = 0, wrongCount = 0;

        for (int i=0; i<unitInfo.m_wordlist.size(); i++) {
            Book word = unitInfo.m_wordlist.get(i);
            // readScore is the stored best read score in tenths, the same value ScoreCallback
            // updates.
            int readScore = word.wordCount;
            // A versionNo or seriesId of -1 counts as met for completion.
            if (readScore > 2 && word.readPercent > 2 && (word.versionNo == -1 || word.versionNo > 2) && (word.seriesId == -1 || word.seriesId > 2))
                completeCount++;
            // Negative values, such as the -1 used for slots a word does not have, are left out of
            // the totals.
            if (readScore > 0) totalReadScore += readScore;
            if (word.readPercent > 0) totalWriteScore += word.readPercent;
            if (word.versionNo > 0) totalUseScore += word.versionNo;
            if (word.seriesId > 0) totalUseScore += word.seriesId;

            // Each word adds one mastered count for each of its four counters above 2, so a single
            // word can add up to 4.
            if (word.chapterCount > 2) masteredCount++;
            if (word.favCount > 2) masteredCount++;
            if (word.sourceId > 2) masteredCount++;
            if (word.publisherId > 2) masteredCount++;

            // A slot counts as wrong when its score is present (0 or more) but its counter is
            // below 3. Slots scored -1 never count.
            if (readScore >= 0 && word.chapterCount < 3) wrongCount++;
            if (word.readPercent >= 0 && word.favCount < 3) wrongCount++;
            if (word.versionNo >= 0 && word.sourceId < 3) wrongCount++;
            if (word.seriesId >= 0 && word.publisherId < 3) wrongCount++;
        }
        unitInfo.donecount = completeCount;
        if (unitInfo.wordcount > 0) {
            // The totals are averaged over the unit's word count and then scaled down from tenths,
            // with truncation. A read total of 1500 over 20 words gives 75, then 7.5, stored as 7.
            unitInfo.readscore = (int) (totalReadScore / unitInfo.wordcount / 10.);
            unitInfo.writescore = (int) (totalWriteScore / unitInfo.wordcount / 10.);
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // Use-score totals are averaged over the questions beyond twice the word count. If that
        // number is not positive the score is 0.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0)
            unitInfo.usescore = (int) (totalUseScore / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10.);
        else
            unitInfo.usescore = 0;
        unitInfo.wordwrongcount = wrongCount;
        // The rate is mastered counts over all questions as a percentage with one decimal. For
        // example, 30 of 80 gives "37.5%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(100. * masteredCount / unitInfo.m_questionCount) + "%";

        // Stars 1 and 2 are lit by chapterCount and favCount reaching 3.
        if (currentWord.chapterCount >= 3)
            starIcon1.setImageResource(R.drawable.ic_star_on);
        else
            starIcon1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.favCount >= 3)
            starIcon2.setImageResource(R.drawable.ic_star_on);
        else
            starIcon2.setImageResource(R.drawable.ic_star_off);
        // When both third-slot fields are -1, star 3 follows the first two stars. Otherwise it is
        // off if either field is between 0 and 2, and on otherwise; sourceId 4 with publisherId -1
        // lights it.
        if (currentWord.sourceId == -1 && currentWord.publisherId == -1) {
            if (currentWord.chapterCount >= 3 && currentWord.favCount >= 3)
                starIcon3.setImageResource(R.drawable.ic_star_on);
            else
                starIcon3.setImageResource(R.drawable.ic_star_off);
        } else if ((currentWord.sourceId >= 0 && currentWord.sourceId < 3) || (currentWord.publisherId >= 0 && currentWord.publisherId < 3))
            starIcon3.setImageResource(R.drawable.ic_star_off);
        else
            starIcon3.setImageResource(R.drawable.ic_star_on);
    }

    public class RecordClickListener implements View.OnClickListener {
        public final WordRead outer = WordRead.this;

        @Override
        public void onClick(View v) {
            // The state is set to recording before the permission request, so further taps on
            // record or play are ignored while the request is pending.
            if (recordState != 0) return;
            recordState = 1;
            activity.requestPermission(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                // A denied permission puts the state back to idle. When permission is granted the
                // state stays at recording, and this class does not reset it.
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // The recording icon is cleared while a new recording is made over the
                        // same file name.
                        playRecordIcon.setImageLevel(0);
                        recordIcon.setImageResource(R.drawable.ic_record_u);

                        String audioName = MainApp.userSettings.userId + "_" + currentWord.rating;
                        final String audioRecord = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + audioName;
                        // The recorder is the shared AsyncTasks instance. It is prepared with the
                        // target path and a RecordListener before the timer starts, and only then
                        // is recording started, so the countdown covers the whole take.
                        if (recorder == null)
                            recorder = AsyncTasks.Holder.INSTANCE;
                        recorder.prepare(audioRecord, new RecordListener(RecordClickListener.this, audioRecord, audioName));
                        recordTimer = new RecordTimer(recordSeconds * 1000, 1000);
                        recordTimer.start();
                        recorder.start(null);
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                        recordState = 0;
                    }
                }
            }
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored while recording or playing, and views without a path tag are
            // ignored before any state changes.
            if (recordState != 0) return;
            String audioName = (String) v.getTag();
            if (audioName == null) return;
            if (player == null) return;
            // The state is set to playing before prepare, so a second tap during a slow prepare is
            // ignored.
            recordState = 3;
            if (player.isPlaying()) {
                player.stop();
            }
            try {
                player.reset();
                player.setDataSource(audioName);
                player.prepare();
            } catch (IOException ie) {
                recordIcon.setImageResource(R.drawable.ic_record);
                if (lastAudioId == R.id.ivAudio0)
                    resetAudioIcon(audioIcon0);
                else if (lastAudioId == R.id.ivAudio1)
                    resetAudioIcon(audioIcon1);
                else if (lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText)
                    resetAudioIcon(playRecordIcon);
                playbackDone = true;
                recordState = 0;
                recordText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds));
                return;
            }
            // A freshly prepared player is not playing, so this branch normally runs. lastAudioId
            // is saved so the completion listener knows which icon to restore.
            if (!player.isPlaying()) {
                lastAudioId = v.getId();
                // The playing view drops to level 0 and the other two views are reset, so only one
                // shows as active at a time.
                if (lastAudioId == R.id.ivAudio0) {
                    audioIcon0.setImageLevel(0);
                    resetAudioIcon(audioIcon1);
                    resetAudioIcon(playRecordIcon);
                } else if (lastAudioId == R.id.ivAudio1) {
                    audioIcon1.setImageLevel(0);
                    resetAudioIcon(audioIcon0);
                    resetAudioIcon(playRecordIcon);
                } else if (lastAudioId == R.id.ivPlayrecord || lastAudioId == R.id.rlPlayRecord || lastAudioId == R.id.tvPlayrecordText) {
                    playRecordIcon.setImageLevel(0);
                    resetAudioIcon(audioIcon1);
                    resetAudioIcon(audioIcon0);
                }
                player.start();
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int page;
            // Going back never moves below index 0. With dailyGoal 1 it opens the read page again;
            // otherwise it returns to the word main page.
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0)
                    unitInfo.StudyingIndex--;
                if (MainApp.currentBook.dailyGoal == 1) {
                    page = R.id.id_wordread;
                } else {
                    page = R.id.id_wordmain;
                }
                activity.navController.navigate(page, null, null);
            } else if (v == nextButton) {
                activity.playClickSound();
                // The action follows the text set in onViewCreated. Only "下一个" moves the index,
                // which may pass the end until onViewCreated wraps it, and unknown text leaves
                // without navigating.
                switch (nextButton.getText().toString()) {
                    case "下一个":
                        unitInfo.StudyingIndex++;
                        page = R.id.id_wordread;
                        break;
                    case "继续":
                        page = R.id.id_wordwrite;
                        break;
                    case "结束": {
                        // Finishing inside the word book goes back to the word book; any other
                        // unit goes to the finish page.
                        if (unitInfo._id == -100)
                            page = R.id.id_wordbook;
                        else
                            page = R.id.id_wordfinish;
                        break;
                    }
                    default:
                        return;
                }
                activity.navController.navigate(page, null, null);
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The menu opens only while the word list is present, and the click sound plays only
            // when it does.
            if (wordList == null) return;
            activity.playClickSound();
            new WordMenuDialog(activity).show();
        }
    }
}
