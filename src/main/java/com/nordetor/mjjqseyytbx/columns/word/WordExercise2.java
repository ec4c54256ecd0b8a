/*
 * Runs one picture-choice exercise page for the current word. It reads the word chosen by the
 * unit's StudyingIndex and the page chosen by the word's lastOpenPage, plays that page's audio,
 * shows the question stem and lays the option pictures out two per row. Touching an option marks
 * it right or wrong and scores the page from attemptCount and wrongCount; when the mapped grade
 * beats the saved one, it stores the grade on the word, uploads it and recomputes the unit
 * statistics and stars. A hint click counts as a wrong attempt, and a timer puts the hint label
 * back after three seconds. The navigation buttons change StudyingIndex or lastOpenPage on the
 * shared MainApp.currentBook objects and hand control to the NavController.
 */
package com.nordetor.mjjqseyytbx.columns.word;

import app.base.data.model.Book;

import app.base.data.model.BookPage;

import core.app.shared.common.ApiRequest;

import core.app.shared.common.BaseExerciseFragment;

import app.common.util.file.FileUtils;

import app.audio.util.convert.AudioConverter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.NavController;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单词练习模式2(运用练习)。布局文件fragment_wordexercise2.xml
 */
public class WordExercise2 extends BaseExerciseFragment {

    /**
     * Both final fields are read once, when the fragment object is built, from
     * MainApp.currentBook.currentUnit, so this instance keeps working on the unit that was current
     * at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<Book> wordList = unitInfo.m_wordlist;
    /**
     * onViewCreated sets both fields: currentWord from StudyingIndex and currentQuestion as that
     * word's page at lastOpenPage. Every listener, as well as updateProgressStats and
     * uploadProgress, reads them, so those may only run after onViewCreated has got past its
     * redirect check.
     */
    public Book currentWord;
    public BookPage currentQuestion;

    public Button prevButton, nextButton;
    public MediaPlayer mediaPlayer;
    public ImageView audioButton, star1, star2, star3;
    public LinearLayout optionsLayout;
    public String imageDir;
    /**
     * Option image file names, one for each CRLF-separated line of the page's author text. An
     * index into this array is also the Integer tag of the matching option view and the number the
     * answer key in the title is compared with.
     */
    public String[] optionFiles;
    /**
     * attemptCount counts option touches plus hint clicks; wrongCount counts wrong touches plus
     * hint clicks. Both feed pageScore = score + (attemptCount - wrongCount) * 40 / attemptCount.
     */
    public int attemptCount, wrongCount;
    /**
     * -1 means no option has been touched yet, and the next button refuses to move on while it
     * holds that value.
     */
    public int selectedIndex;
    public TextView hintText;
    public HintTimer hintTimer;
    /**
     * Tag returned by the last add-word send; onResponse only reacts to a response whose tag
     * equals it.
     */
    public String addWordRequestTag;

    /**
     * 析构
     */
    @Override
    public void releaseResources() {
        // destroyed is set before anything is released, so completion and timer callbacks that
        // arrive after teardown return early.
        destroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The player is nulled after release; AudioClickListener checks for null, so a late
            // click does not reach a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // hintTimer is still null when onViewCreated redirected before creating it, hence the
        // check. Cancelling keeps onFinish from writing to hintText after teardown.
        if (hintTimer != null) {
            hintTimer.cancel();
        }
    }

    /**
     * Fragment创建并初始化完成后就会被立刻调用, 可在此做初始化操作
     * @param view 刚刚创建完成的 View
     * @param savedInstanceState Bundle
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The book titles are shown first and replaced by the unit name and word only after the
        // progress check, so the redirect path leaves the book titles in place.
        activity.setBarTitles(MainApp.currentBook.bookTitle, MainApp.currentBook.bookSubtitle);

        // 确认当前页面学习进度
        boolean skipRendering = true;
        // Nothing can be shown when StudyingIndex is past the last word or the word has no pages;
        // with 5 words and StudyingIndex 5 the page goes back to the word main screen instead of
        // building its views.
        if (unitInfo.StudyingIndex < wordList.size()) {
            currentWord = wordList.get(unitInfo.StudyingIndex);
            if (currentWord != null && currentWord.pages != null) {
                skipRendering = false;
            }
        }
        if (skipRendering) {
            NavController navController = activity.navController;
            navController.navigate(R.id.id_wordmain,null,null);
            // The return matters, because everything below reads currentWord.pages.
            return;
        }

        activity.setBarTitles(unitInfo.unitname,currentWord.publisher);

        // A single player serves the whole page. The prepared listener sets the speaker icon to
        // level 0, and the completion listener passes the button to resetAudioIcon unless the page
        // has been torn down.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                audioButton.setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed)
                    return;
                if (audioButton != null) {
                    resetAudioIcon(audioButton);
                }
            }
        });

        /* 初始化本页的各项学习进度 */
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);
        star1 = (ImageView) rootView.findViewById(R.id.ivStar1);
        star2 = (ImageView) rootView.findViewById(R.id.ivStar2);
        star3 = (ImageView) rootView.findViewById(R.id.ivStar3);
        // The counters start from zero on every visit, so each visit scores afresh; the saved
        // grade on the word only changes when a new grade is higher.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;
        // imageDir ends in /img/, so option names from optionFiles are appended to it directly.
        imageDir = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");

        //返回项
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // The back icon always goes to the id_wordexercise1 destination and changes
                // neither StudyingIndex nor lastOpenPage.
                activity.navController.navigate(R.id.id_wordexercise1,null,null);
            }
        });
        //目录项,本页设为不可见
        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);

        // StudyingIndex is zero-based and the title adds one: index 2 in a unit of 8 words shows
        // 3/8.
        int wordCount = wordList.size();

        //显示当前运用第几个词
        tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d",unitInfo.StudyingIndex + 1,wordCount));

        //设置‘上一个’按钮为可见不可见状态
        if (unitInfo.StudyingIndex == 0) {
            // The previous button is hidden on the first word; NavClickListener also keeps
            // StudyingIndex from going below zero.
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The label chooses what NavClickListener does, because it compares these exact strings.
        // For a word with 3 pages, lastOpenPage 1 gives 1 < 2 and so 继续. On lastOpenPage 2 of the
        // last word the label is 结束, and on the last page of any other word it is 下一个.
        if (currentWord.lastOpenPage < currentWord.pages.size() - 1) { //未到最后一页则设为‘继续’
            nextButton.setText("继续");
        } else if (unitInfo.StudyingIndex == wordCount - 1) { //本单元的所有单词至此全部完成则设为‘结束’
            nextButton.setText("结束");
        } else { //本标题所有的学习项完成后显示‘下一个’按钮
            nextButton.setText("下一个");
        }

        // lastOpenPage must be a valid index into pages here; the next button only raises it while
        // the label is 继续, that is, while a later page exists.
        currentQuestion = currentWord.pages.get(currentWord.lastOpenPage);

        // One listener serves both the speaker and the stem text. It takes the audio path from the
        // tag of the clicked view and does nothing when there is no tag.
        AudioClickListener audioHandler = new AudioClickListener();
        //音频文件名
        String audioText = currentQuestion.content;

        //添加喇叭(扬声器)图形
        audioButton = (ImageView) rootView.findViewById(R.id.ivAudio);
        //音频文件路径
        String audio = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/", audioText);
        File file = new File(audio);
        // The speaker only gets the path tag and the click listener when the file exists and is
        // not empty. Otherwise its tag stays unset, so the auto-play call at the end of this
        // method returns without playing.
        if (file.exists() && file.isFile() && file.length()>0) {
            audioButton.setTag(audio);
            audioButton.setImageLevel(1);
            audioButton.setOnClickListener(audioHandler);
        } else {
            audioButton.setImageLevel(0);
        }

        //题干文字设置
        TextView questionText = (TextView) rootView.findViewById(R.id.tvQuestion);
        // A null subtitle is treated as empty, so the stem is blank and the hint shows nothing.
        String question =  (currentQuestion.subtitle == null) ? "" : currentQuestion.subtitle;
        // The question text is expected as stem^hint: the stem is shown here, and the hint part is
        // shown by the hint click. A question without "^" is all stem.
        int pos = question.indexOf("^");
        questionText.setText(pos < 0 ? question : question.substring(0, pos));
        questionText.setOnClickListener(audioHandler);

        //信息提示
        TextView tips = (TextView) rootView.findViewById(R.id.tvExerciseInfo);
        tips.setText("请根据题干，选出正确的图片。");

        // The hint only opens while the label reads exactly 点击提示; HintTimer writes that text back
        // when it finishes.
        hintText = (TextView) rootView.findViewById(R.id.tvTips);
        hintText.setOnClickListener(new HintClickListener());

        // 创建横向布局，每行放2个选项，然后将横向布局添加到垂直布局中
        optionsLayout = (LinearLayout) rootView.findViewById(R.id.llQuestions);
        LinearLayout optionLayout = null;
        LinearLayout.LayoutParams lp;
        ImageView optionView;
        Bitmap bitmap;
        File optionFile;
        String optionText = currentQuestion.author;
        if (optionText == null)
            optionText = "";
        // Each CRLF-separated line becomes one option, so three lines give three pictures.
        optionFiles = optionText.split("\r\n");

        OptionTouchListener optionHandler = new OptionTouchListener();
        for (int i = 0; i < optionFiles.length; i++) {
            // A new row starts at every even index: options 0 and 1 share row 0 and options 2 and
            // 3 share row 1. With five options there are three rows and the last holds one
            // picture. OptionTouchListener depends on this layout when it rebuilds the index as n
            // * 2 + m.
            if (i % 2 == 0) {
                optionLayout = new LinearLayout(activity);
                lp = FileUtils.createLayoutParams(optionLayout, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                optionLayout.setLayoutParams(lp);
                optionsLayout.addView(optionLayout);
            }

            optionView = new ImageView(activity);
            // Each option is a fixed 128 by 96 dp box with an 8 dp margin on every side.
            lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
            lp.gravity = Gravity.CENTER;
            lp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            optionView.setLayoutParams(lp);
            optionView.setBackgroundResource(R.drawable.gradual_bluefull);
            // A missing image file gets the load-failure placeholder at the option's own size, so
            // every row keeps its shape.
            optionFile = new File(imageDir + optionFiles[i]);
            if (optionFile.exists()) {
                optionView.setImageURI(Uri.fromFile(optionFile));
            } else {
                bitmap = AudioConverter.loadBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false);
                optionView.setImageBitmap(bitmap);
            }
            optionView.setScaleType(ImageView.ScaleType.FIT_XY);
            optionView.setOnTouchListener(optionHandler);
            // The tag stores the option's position; OptionTouchListener casts it back to int and
            // uses it as selectedIndex.
            optionView.setTag(i);
            optionLayout.addView(optionView);
        }

        //添加“加入单词本”按钮项
        Button btAddword = (Button) rootView.findViewById(R.id.btAddword);
        btAddword.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddword.setCompoundDrawables(null, drawable, null, null);
        btAddword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-word request is only sent when the word's rating is positive; its tag is
                // kept so onResponse can match the reply.
                if (currentWord.rating > 0) {
                    addWordRequestTag = new ApiRequest(activity).send(String.valueOf(72), "0", String.valueOf(currentWord.rating), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.bookId));
                }
            }
        });

         //页面进度统计,计算状态星星用
        updateProgressStats();

        //设置按钮点击事件处理类
        NavClickListener navHandler = new NavClickListener();
        // Both buttons share one listener, which tells them apart by object identity.
        prevButton.setOnClickListener(navHandler);
        nextButton.setOnClickListener(navHandler);

        //创建提示自动收回计时器
        hintTimer = new HintTimer(3000, 3000);

        //自动朗读
        audioHandler.onClick(audioButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set before the layout is inflated.
        pageName = "WordExercise2";
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    @Override
    public void onResponse(int requestCode, String tag, JSONArray jsonArray, String errInfo, byte[] bytes) {
        // Only request code 72 is handled here. An errInfo of "OK" counts as success and also sets
        // the book's autoPlay; any other value shows the retry message.
        if (requestCode == 72) {//加单词本
            // A response whose tag differs from the last add-word request is ignored.
            if (!tag.equals(addWordRequestTag))
                return;
            String word = currentWord.publisher;
            if (errInfo.equals("OK"))
                MainApp.currentBook.autoPlay = true;
            String s = errInfo.equals("OK")?"添加"+"单词“" + word + "”成功。":"未能正确"+"添加"+"单词“" + word + "，请稍后再试。";
            Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新当前页面的进度星星、当前进度分数及总分数
     */
    public void updateProgressStats() {
        // The method walks every word of the unit, writes totals back into unitInfo, then sets the
        // three stars for the current word. The star views must already be found, which
        // onViewCreated does before it calls this method.
        int doneCount = 0, c;
        double readWordPercent = 0, writeWordPercent = 0, exerciseWordPercent = 0;
        int sum1 = 0, sum2 = 0, sum3 = 0;

        // A negative unit id skips everything, including the star icons.
        if (unitInfo._id < 0)
            return;

        //遍历本单元的所有单词
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            Book word = unitInfo.m_wordlist.get(i);

            // A word counts as done when wordCount and readPercent are both above 2 and each of
            // versionNo and seriesId is either -1 or above 2.
            if ((word.wordCount > 2) && (word.readPercent > 2) && (word.versionNo == -1 || word.versionNo > 2)
                    && (word.seriesId == -1 || word.seriesId > 2))
                doneCount++;

            // Only positive values are summed, so -1 and 0 add nothing to the totals.
            if (word.wordCount > 0)
                readWordPercent += word.wordCount;
            if (word.readPercent > 0)
                writeWordPercent += word.readPercent;
            // versionNo (page 0) and seriesId (page 1) both go into one sum, so usescore averages
            // the two exercise pages together.
            if (word.versionNo > 0)
                exerciseWordPercent += word.versionNo;
            if (word.seriesId > 0)
                exerciseWordPercent += word.seriesId;

            // c counts how many of the four fields chapterCount, favCount, sourceId and
            // publisherId are above 2 for this word; sum1 adds these counts over all words.
            c = 0;
            if (word.chapterCount > 2)
                c++;
            if (word.favCount > 2)
                c++;
            if (word.sourceId > 2)
                c++;
            if (word.publisherId > 2)

                c++;
            sum1 += c;

            // sum2 restarts for each word. It counts each of chapterCount, favCount, sourceId and
            // publisherId that is under 3 while its paired field (wordCount, readPercent,
            // versionNo, seriesId) is at least 0, and sum3 adds the per-word counts.
            sum2 = 0;
            if (word.wordCount >= 0) {
                if (word.chapterCount < 3)
                    sum2++;
            }
            if (word.readPercent >= 0) {
                if (word.favCount < 3)
                    sum2++;
            }
            if (word.versionNo >= 0) {
                if (word.sourceId < 3)
                    sum2++;
            }
            if (word.seriesId >= 0) {
                if (word.publisherId < 3)
                    sum2++;
            }

            sum3 += sum2;
        }

        unitInfo.donecount = doneCount;
        if (unitInfo.wordcount > 0) {
            // Scores are kept times ten, so they are divided by ten after averaging: wordCount
            // values 800 and 600 with wordcount 2 give 1400 / 2 / 10 = 70.
            unitInfo.readscore = (int) (readWordPercent / unitInfo.wordcount /10);
            unitInfo.writescore = (int) (writeWordPercent / unitInfo.wordcount /10);
        } else {
            unitInfo.readscore = unitInfo.writescore = 0;
        }
        // The divisor leaves out two questions per word. With m_questionCount 10 and wordcount 3
        // it is 4, and an exercise sum of 3200 gives 3200 / 4 / 10 = 80; a divisor of zero or less
        // gives usescore 0.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0)
            unitInfo.usescore = (int) (exerciseWordPercent / (unitInfo.m_questionCount - unitInfo.wordcount * 2) /10);
        else
            unitInfo.usescore = 0;

        unitInfo.wordwrongcount = sum3;

        DecimalFormat df = new DecimalFormat("0.0");
        // sum1 7 with m_questionCount 10 formats as "70.0%".
        unitInfo.wordrightrate = df.format(sum1 * 100.0 / unitInfo.m_questionCount) + "%";

        // Star 1 follows chapterCount and star 2 follows favCount, each lit at 3 or more.
        if (currentWord.chapterCount >= 3)
            star1.setImageResource(R.drawable.ic_star_on);
        else
            star1.setImageResource(R.drawable.ic_star_off);
        if (currentWord.favCount >= 3)
            star2.setImageResource(R.drawable.ic_star_on);
        else
            star2.setImageResource(R.drawable.ic_star_off);
        // When neither exercise page has a grade (both -1), star 3 is lit only if stars 1 and 2
        // are. Otherwise a graded page below 3 turns it off; for example, sourceId 2 turns it off
        // even when publisherId is 5.
        if ((currentWord.sourceId == -1) && (currentWord.publisherId == -1)) {
            if ((currentWord.chapterCount >= 3) && (currentWord.favCount >= 3))
                star3.setImageResource(R.drawable.ic_star_on);
            else
                star3.setImageResource(R.drawable.ic_star_off);
        } else if ((currentWord.sourceId >= 0) && (currentWord.sourceId < 3)) {
            star3.setImageResource(R.drawable.ic_star_off);
        } else if ((currentWord.publisherId >= 0) && (currentWord.publisherId < 3)) {
            star3.setImageResource(R.drawable.ic_star_off);
        } else {
            star3.setImageResource(R.drawable.ic_star_on);
        }
    }

    /**
     * 将某进阶或页面的练习进度和全部完成进度发送到服务器
     */
    public void uploadProgress() {
        // Nothing is sent for a negative unit id. The call sends the current word's fields as
        // strings under request code 111, and totalPage is reported as the page count plus two.
        if (unitInfo._id < 0) {
            return;
        }
        String QT_count = String.valueOf(unitInfo.m_questionCount);
        String achievementRate = String.valueOf(currentWord.rating);
        String totalPage = String.valueOf(currentWord.pages.size() + 2);
        String learningPage = String.valueOf(currentWord.wordCount);
        String readConvert = String.valueOf(currentWord.readPercent);
        String exerciseScore1 = String.valueOf(currentWord.versionNo);
        String exerciseScore2 = String.valueOf(currentWord.seriesId);
        new ApiRequest(activity).send(String.valueOf(111), QT_count, achievementRate, totalPage, learningPage, readConvert, exerciseScore1, exerciseScore2);
    }

    /**
     * 音频点击事件处理类
     */
    public class AudioClickListener implements View.OnClickListener {

        /**
         * 音频点击
         * @param v A view whose the click element used to the event handle.
         */
        @Override
        public void onClick(View v) {
            // A view without a path tag, such as a speaker whose file is missing, plays nothing.
            String audio = (String)v.getTag();
            if (audio == null)
                return;

            if (mediaPlayer != null) {
                // A click while audio is playing is ignored instead of restarting the audio.
                if (mediaPlayer.isPlaying())
                    return;
                // The player is reset before setDataSource because it is reused for every click.
                // prepare runs synchronously, and an IOException returns before start.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audio);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                mediaPlayer.start();
            }
        }
    }

    /**
     * 导航点击事件处理类
     */
    public class NavClickListener implements View.OnClickListener {
        /**
         * 焦点点击事件处理
         * @param v A view whose the click element used to the event handle.
         */
        @Override
        public void onClick(View v) {
            // Previous lowers StudyingIndex, never below zero, and goes to the word main screen;
            // lastOpenPage is left as it is.
            if (v == prevButton) {
                activity.playClickSound();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex--;
                }
                activity.navController.navigate(R.id.id_wordmain,null,null);
            } else if (v == nextButton) {
                // Moving on needs at least one touched option.
                if (selectedIndex == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.playClickSound();
                // 计算正确率和分数
                String question = currentQuestion.title;
                // The answer key is the number before "^" in the page title. A null title gives
                // -1, which no option index equals, so the score is 0.
                int answer = Integer.parseInt(question != null ? question.substring(0, question.indexOf("^")) : "-1");
                int score = (answer == selectedIndex) ? 60 : 0;
                // attemptCount is at least 1 here, because selectedIndex only leaves -1 after
                // attemptCount has been raised. The result is the same formula the last touch
                // used, applied to the last selected option.
                double pageScore = score + (attemptCount - wrongCount) * 40.0 / attemptCount; //最高分数是100分
                int grade = AudioConverter.toScore(pageScore);
                // The same save rule as in OptionTouchListener applies: only a grade above the
                // saved one is stored, uploaded and recounted.
                if (currentWord.lastOpenPage == 0) {
                    if (grade > currentWord.sourceId) {
                        currentWord.sourceId = grade;
                        currentWord.versionNo = (int) Math.round(pageScore*10);

                        uploadProgress();
                        updateProgressStats();
                    }
                } else if (currentWord.lastOpenPage == 1) {
                    if (grade > currentWord.publisherId) {
                        currentWord.publisherId = grade;
                        currentWord.seriesId = (int) Math.round(pageScore*10);

                        uploadProgress();
                        updateProgressStats();
                    }
                }

                // The label set in onViewCreated decides which way to go.
                if (nextButton.getText().equals("下一个")) {
                    unitInfo.StudyingIndex++;
                    activity.navController.navigate(R.id.id_wordmain,null,null);
                } else if (nextButton.getText().equals("继续")) {
                    // lastOpenPage moves on and the next page's sortOrder picks the screen: 1
                    // opens exercise 1, 2 reloads this page, and any other value leaves the page
                    // where it is.
                    currentWord.lastOpenPage++;
                    int subclass = currentWord.pages.get(currentWord.lastOpenPage).sortOrder;
                    if (subclass == 1) {
                        activity.navController.navigate(R.id.id_wordexercise1, null, null);
                    } else if (subclass == 2) {
                        activity.navController.navigate(R.id.id_wordexercise2, null, null);
                    }
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_wordfinish,null,null);
                }
            }
        }
    }

    /**
     * 选项触摸事件处理类
     */
    public class OptionTouchListener implements View.OnTouchListener {
        /**
         * 选项触摸事件处理
         * @param v A view whose the touch element used to the event handle.
         * @param event A event of MotionEvent.
         * @return always true.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press shows the pressed background. Release or cancel both count as a choice, so a
            // cancelled touch is also an attempt.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                attemptCount++;
                selectedIndex = (int) v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);
                Bitmap bitmap, okBitmap = null;
                bitmap = BitmapFactory.decodeFile(imageDir + optionFiles[selectedIndex]);
                // A missing picture is marked on the placeholder that the option shows.
                if (bitmap == null)
                    bitmap = AudioConverter.loadBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                // The mark is sized from the picture: wx comes to width / 6. For a 600 by 440 px
                // picture with w 240 and h 176, wx = 600 / 6 = 100 and hx = (440 / 176) * 40 =
                // 100.
                double width = bitmap.getWidth(), height = bitmap.getHeight();
                int w = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int h = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                int wx = (int) ((width * 1.0 / w) * (w/6.0));
                int hx = (int) ((height * 1.0 / h) * (w/6.0));
                String question = currentQuestion.title;
                // A missing title has no right option, as the next button reads it: -1.
                if (question == null) {
                    question = "-1^";
                }
                int pos = question.indexOf("^");
                int score;
                if (Integer.parseInt(question.substring(0, pos)) == selectedIndex) {
                    activity.playRightSound();
                    okBitmap = AudioConverter.loadBitmap(activity, R.drawable.ic_right, wx, hx, false);
                    score = 60;
                } else {
                    activity.playWrongSound();
                    okBitmap = AudioConverter.loadBitmap(activity, R.drawable.ic_wrong, wx, hx, false);
                    wrongCount++;
                    score = 0;
                }
                // 计算分数，超过原有成绩时保存并上传
                double pageScore = score + (attemptCount - wrongCount) * 40.0 / attemptCount;
                // Right on the first touch gives 60 + 1 * 40 / 1 = 100. Wrong then right gives 0
                // on the first touch, then 60 + (2 - 1) * 40 / 2 = 80 on the second.
                int grade = AudioConverter.toScore(pageScore);
                // Page 0 writes sourceId/versionNo and page 1 writes
                // publisherId/seriesId. Any other page records nothing. A value is stored,
                // uploaded and recounted only when the mapped score beats the saved one, so saved
                // scores never go down.
                if (currentWord.lastOpenPage == 0) {
                    if (grade > currentWord.sourceId) {
                        currentWord.sourceId = grade;
                        // Scores are kept times ten: 80 is stored as 800, and the unit scores
                        // divide by 10 again.
                        currentWord.versionNo = (int) Math.round(pageScore*10);

                        uploadProgress();
                        updateProgressStats();
                    }
                } else if (currentWord.lastOpenPage == 1) {
                    if (grade > currentWord.publisherId) {
                        currentWord.publisherId = grade;
                        currentWord.seriesId = (int) Math.round(pageScore*10);

                        uploadProgress();
                        updateProgressStats();
                    }
                }
                // The right or wrong mark is drawn at (4, 4). A decoded picture that is immutable
                // is first copied to a mutable ARGB_8888 bitmap, since a Canvas can only draw into
                // a mutable bitmap.
                ImageView imageOption = (ImageView) v;
                if (okBitmap != null) {
                    if (!bitmap.isMutable()) {
                        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(okBitmap, 4,4, new Paint());
                }
                imageOption.setImageBitmap(bitmap);

                // Walking rows and columns rebuilds each option index as n * 2 + m, matching the
                // two-per-row layout. The touched option is skipped, the correct one gets the key
                // mark, and every other option is reloaded from its file, which clears marks left
                // by earlier touches.
                int questionCount, layoutCount;
                LinearLayout layout;
                layoutCount = optionsLayout.getChildCount();
                for (int n = 0; n < layoutCount; n++) {
                    layout = (LinearLayout) optionsLayout.getChildAt(n);
                    questionCount = layout.getChildCount();
                    for (int m = 0; m < questionCount; m++) {
                        int optionIndex = n * 2 + m; // 当前选项索引，从0开始
                        if (optionIndex == selectedIndex)
                            continue;
                        ImageView otherOption = (ImageView) layout.getChildAt(m);
                        if (optionIndex == Integer.parseInt(question.substring(0, pos))) {
                            // 显示正确选项图片并在左上角添加正确答案标记
                            bitmap = BitmapFactory.decodeFile(imageDir + optionFiles[optionIndex]);
                            if (bitmap == null)
                                bitmap = AudioConverter.loadBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                            width = bitmap.getWidth();
                            height = bitmap.getHeight();
                            w = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                            h = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                            // The key mark is larger than the touch mark: wx comes to width / 4,
                            // so a 600 px wide picture gets a 150 px mark drawn at the top-left
                            // corner.
                            wx = (int) ((width * 1.0 / w) * (w/4.0));
                            hx = (int) ((height * 1.0 / h) * (w/4.0));
                            okBitmap = AudioConverter.loadBitmap(activity, R.drawable.ic_key_answer, wx, hx, false);
                            if (okBitmap != null) {
                                if (!bitmap.isMutable()) {
                                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                Canvas canvas = new Canvas(bitmap);
                                canvas.drawBitmap(okBitmap, 0,0, new Paint());
                            }
                            otherOption.setImageBitmap(bitmap);
                        } else {
                            // 恢复其他未选中图片
                            File optionFile = new File(imageDir + optionFiles[optionIndex]);
                            if (optionFile.exists()) {
                                otherOption.setImageURI(Uri.fromFile(optionFile));
                            } else {
                                bitmap = AudioConverter.loadBitmap(activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                otherOption.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            }
            // Returning true claims the whole touch, so the view also receives the release or
            // cancel that records the choice.
            return true;
        }
    }

    /**
     * 提示点击事件处理类
     */
    public class HintClickListener implements View.OnClickListener {
        /**
         * 焦点点击事件处理
         * @param v A view whose the click element used to the event handle.
         */
        @Override
        public void onClick(View v) {
            // Only a click on the 点击提示 label counts, so clicks while the hint is showing cost
            // nothing more. Each opening adds one attempt and one wrong, which lowers the page
            // score.
            if (hintText.getText().equals("点击提示")) {
                attemptCount++;
                wrongCount++;
                String question = currentQuestion.subtitle;
                if (question == null) {
                    question = "";
                }
                // The hint is the text after "^": "apple^a fruit" shows "a fruit". Without "^",
                // indexOf gives -1, so the whole text is shown.
                hintText.setText(question.substring(question.indexOf("^") + 1));
                // Cancel then start restarts the full three-second countdown.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }
    /**
     * 提示倒计时类
     */
    public class HintTimer extends CountDownTimer {
        /**
         * 构造函数
         * @param millisInFuture 总计时间
         * @param countDownInterval 计时步长
         */
        public HintTimer(long millisInFuture, long countDownInterval) {
            // The page passes 3000 for both arguments, so the timer gives only its final call.
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) { }
        @Override
        public void onFinish() {
            // The label is not touched once the page is torn down or detached from its activity.
            if (destroyed)
                return;
            if (getActivity() == null)
                return;
            hintText.setText("点击提示");
        }
    }
}
