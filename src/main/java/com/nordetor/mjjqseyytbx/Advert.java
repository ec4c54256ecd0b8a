/*
 * Acts as a launch screen that either shows the app logo or plays one cached ad (a looping video
 * or a still image) with a skip-button countdown. It then loads the current book and opens
 * MainActivity. The countdown task, the skip button, the ad click listener and onResume share the
 * adClicked and adFinished flags, and together these decide when loadBookInfo runs. loadBookInfo
 * stops the countdown, reads the saved book id and either goes straight to the main screen or asks
 * the server for book data under function id 55. onDataLoaded fills MainApp.currentBook from that
 * reply and may download the book's cover before calling goToMain.
 */
package com.nordetor.mjjqseyytbx;

import app.base.data.model.AppSettings;
import core.app.shared.common.ApiRequest;
import lib.core.base.net.DownloadTask;
import app.common.util.file.FileUtils;
import app.audio.util.convert.AudioConverter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class Advert extends BaseActivity {
    public static final int DEFAULT_STATE = 0;

    public VideoView videoView;
    public ImageView adImage;
    public Button skipButton;

    /**
     * True only when a kind 2 ad file exists and was handed to the VideoView. onPause and onResume
     * check it before touching the player.
     */
    public boolean isVideo;
    /**
     * Directory under MainApp.filesDir, created in onCreate, where book cover images are saved. It
     * is also the base that isInsideDir checks download paths against.
     */
    public String advDir;
    public AppSettings.CacheEntry currentAd;
    /**
     * adClicked is true while the user is away on a page opened by the ad. While it is true, the
     * countdown task will not move on to loadBookInfo, and onResume does it instead.
     */
    public boolean adClicked;
    public boolean adFinished;
    public int countdown; // seconds
    /**
     * Stays null on the no-ad path. loadBookInfo removes the pending task and sets this back to
     * null, so a later call skips that step.
     */
    public Handler handler;
    public Runnable countdownTask;
    /**
     * Playback position in milliseconds saved by onPause. Zero means there is nothing to restore.
     */
    public int resumePosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra reads as 0, which takes the logo-only path below.
        int hasAdv = intent.getIntExtra("hasadv",0);

        AudioConverter.setFullScreen(this,0);

        setContentView(R.layout.activity_advert);

        videoView = findViewById(R.id.videoView);
        adImage = findViewById(R.id.image_view);
        Button clickAdv = findViewById(R.id.btGoAdv);
        skipButton = findViewById(R.id.btJump);
        ImageView logoImage = findViewById(R.id.ivLogo);

        // The ad-media path below uses filesDir/advs/, while this directory under filesDir holds
        // covers for onDataLoaded.
        advDir = FileUtils.buildPath(new StringBuilder(),MainApp.filesDir,"/app/");
        File file = new File(advDir);
        if(!file.exists()) {
            // If the directory is absent and cannot be created, onCreate stops here, before either
            // the ad or the book load starts.
            if(!file.mkdirs()) {
                return;
            }
        }

        // With adFinished false, goToMain later waits 1000 ms, so the logo stays up about a second
        // after the book data is handled.
        if(hasAdv == 0) {
            clickAdv.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
            adImage.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            logoImage.setVisibility(View.VISIBLE);
            logoImage.setImageResource(R.drawable.ic_launcher_playstore);
            adFinished = false;
            loadBookInfo();
            return;
        } else {
            clickAdv.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.GONE);

            // A missing or empty AdvTime gives 5 seconds. Any other value is parsed as a whole
            // number of seconds.
            String advTimeStr = MainApp.userSettings.extraParams.get("AdvTime");
            if(advTimeStr == null || advTimeStr.length() == 0)
                countdown = 5;
            else
                countdown = Integer.parseInt(advTimeStr);

            // 设置广告图片或视频的点击事件
            clickAdv.setOnClickListener(new Advert.AdClickListener());

            // The first ad entry whose kind is 1 or 2 is used as the ad. Kind 2 is treated as
            // a video and any other as an image.
            if (MainApp.userSettings.adEntries != null
                    && MainApp.userSettings.adEntries.size() > 0) {
                for (AppSettings.CacheEntry item : MainApp.userSettings.adEntries) {
                    if (item.kind == 1 || item.kind == 2) {
                        currentAd = item;
                        break;
                    }
                }
            }

            isVideo = false;

            if (currentAd != null) {
                // Ad media is looked up by the entry's value under filesDir/advs/. If the file is
                // absent, nothing is shown, but the countdown and skip button still run.
                String stringfile = MainApp.filesDir + "/advs/" + currentAd.value;
                File fn = new File(stringfile);
                boolean exists = fn.exists();
                if (currentAd.kind == 2) {
                    if (exists) {
                        isVideo = true;
                        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                        mediaMetadataRetriever.setDataSource(stringfile);
                        // Grabs a sync frame near the start, at a time given in microseconds, and
                        // shows it in the image view as a placeholder while the player prepares.
                        Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        adImage.setImageBitmap(bitmap);
                        try {
                            mediaMetadataRetriever.release();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // 设置视频路径并开始播放
                        videoView.setVideoPath(stringfile);
                        videoView.start();

                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mediaPlayer) {
                                // 设置视频循环播放
                                mediaPlayer.setLooping(true);
                                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                                        // Once the first video frame is actually drawn, the
                                        // placeholder image is hidden so the video shows through.
                                        if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                            // 视频开始渲染时隐藏imageView
                                            adImage.setVisibility(View.GONE);
                                            return true;
                                        }
                                        return false;
                                    }
                                });
                            }
                        });
                    }
                } else if (exists) {
                    // Any existing file for a kind 1 entry is shown as a still image.
                    adImage.setImageURI(Uri.fromFile(fn));
                }
            }

            // 设置跳过按钮的点击事件
            StringBuilder sb = new StringBuilder();
            // The label is the remaining seconds, two spaces, then the "skip ad" text. The
            // countdown task rebuilds it on each tick.
            sb.append(countdown).append("  ").append("跳过广告");
            skipButton.setText(sb);

            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The skip button only raises the flag and does not cancel the timer.
                    adFinished = true;
                }
            });

            adClicked = false;
            adFinished = false;

            handler = new Handler();
            // 倒计时逻辑
            countdownTask = new Runnable() {
                @Override
                public void run() {
                    // Skip only raises adFinished, so it takes effect on the next tick, up to a
                    // second later. Once finished, an ad that was clicked ends the timer here, and
                    // onResume opens the main screen when the user comes back.
                    if (adFinished) {
                        // 广告点击了，且未结束前，不继执行下一步
                        if (!adClicked) {
                            // 广告结束了，且未被点击才继续执行展示主界面
                            // 完成预加载后再进入主界面
                            loadBookInfo();
                        }
                    } else {
                        // With countdown 5, the ticks at 1 to 5 seconds show 4, 3, 2, 1, 0. The
                        // tick at 6 seconds drops it to -1 and marks the ad finished, so the book
                        // load starts about one second after the label reads 0.
                        countdown--;
                        if (countdown >= 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(countdown).append("  ").append("跳过广告");
                            skipButton.setText(sb);
                            handler.postDelayed(this, 1000);
                        } else {
                            adFinished = true;
                            // A zero delay runs the finished branch right away instead of waiting
                            // another second.
                            handler.postDelayed(this, 0);
                        }
                    }
                }
            };

            // 开始倒计时
            handler.postDelayed(countdownTask, 1000);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (isVideo) {
            // The VideoView loses its place while paused in the background, so the position is
            // saved here and restored in onResume.
            videoView.pause();
            // 保存当前播放的位置
            resumePosition = videoView.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Position 0 is skipped, so a video that was paused right at its start is not re-sought.
        if (isVideo && resumePosition != 0) {
            videoView.seekTo(resumePosition);
            videoView.start();
        }
        // Back from the clicked ad's page: the countdown goes on, or, if it ended meanwhile, the
        // book loads now.
        if (adClicked) {
            adClicked = false;
            // If the countdown ran out while the user was away, the timer has already stopped
            // without loading. This is the only place left that moves on.
            if (adFinished) loadBookInfo();
        }
    }

    public class AdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // When MainApp.autoNextInterval is set, ad clicks are ignored entirely.
            if(MainApp.autoNextInterval) return;
            // 没有可用广告时不处理点击
            if(currentAd == null) return;
            // 处理广告点击事件 (only an ad that opens a page holds the countdown)
            adClicked = currentAd.clickAction == 0 || currentAd.clickAction == 2;

            // 跳转到广告点击后的页面或打开相关链接
            if(currentAd.clickAction == 0){
                // 外部网页
                Uri uri = Uri.parse(currentAd.key);
                // clickAction 0 opens currentAd.key as a URI in whatever app handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (currentAd.clickAction == 2) {
                try {
                    // 构造Intent来打开应用商店
                    Uri uri = Uri.parse("market://details?id=" + currentAd.key);
                    // clickAction 2 treats currentAd.key as a package id and opens its app-store
                    // page.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // 告诉启动器创建一个新的任务来启动目标应用商店的活动
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // 出现异常，提示用户没有安装 Android 应用市场
                    Toast.makeText(Advert.this, "您的手机没有安装Android应用市场。", Toast.LENGTH_SHORT).show();
                    // The store could not be opened, so the user never left. Clearing the flag
                    // lets the countdown task load the book when it ends.
                    adClicked = false;
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called either by the countdown task, by onResume, or directly on the no-ad path. Each call
     * builds a fresh BookInfo for MainApp.currentBook.
     */
    public final void loadBookInfo(){
        MainApp.currentBook = new BookInfo();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("YSMJFiles", 0);
        MainApp.currentBook.bookId = pref.getInt("CurBook",0);

        // The countdown is stopped before any network work, so a still-pending tick cannot call
        // this method a second time.
        if(null != handler) {
            // 如果handler提交了任务，停止倒计时
            handler.removeCallbacks(countdownTask);
            handler = null;
        }

        // A saved id of 0 (the default when nothing was stored) means no book is chosen, so the
        // app goes straight to the main screen.
        if(MainApp.currentBook.bookId > 0){
            ApiRequest t = new ApiRequest(this);
            HashMap<String, String> params = FileUtils.mapOf("funcid", String.valueOf(55));
            FileUtils.putFrom(MainApp.currentBook.bookId,params,"bookid","marketid","E");
            t.setParams(params);
            t.method = 1;
            t.url = "https://server.example/v3/bookdata/bookinfo2";
            t.executeOnExecutor(ApiRequest.EXECUTOR);
        }else{
            goToMain();
        }
    }

    @Override
    public void onDataLoaded(int funcId, String url, JSONArray tables,
                                String jsonStr, byte[] zipData) {
        // The book reply is matched by the same function id 55 that loadBookInfo sends.
        if(funcId == 55) { // 获取课本信息
            if (tables != null) {
                // The reply is read by position in the array, and optInt and optString give 0 or
                // "" for missing or mistyped slots. For example, a short array leaves the counts
                // at 0 and the title empty.
                int bookType = tables.optInt(0, 0);
                int wordCount = tables.optInt(1, 0);
                int textCount = tables.optInt(2, 0);
                int maxPage = tables.optInt(3, 0);
                int letterCount = tables.optInt(4, 0);
                tables.optInt(5, 0);
                tables.optInt(6, 0);
                tables.optInt(7, 0);
                int measureInterval = tables.optInt(8, 0);
                tables.optInt(9, 0);
                tables.optInt(10, 0);
                int weChatEnable = tables.optInt(11, 0);
                int textbookCount = tables.optInt(12, 0);
                int exerciseCount = tables.optInt(13, 0);
                int pinduCount = tables.optInt(14, 0);
                int phoneticCount = tables.optInt(15, 0);
                int wordvideoCount = tables.optInt(16, 0);
                int huibenCount = tables.optInt(17, 0);
                int patternCount = tables.optInt(18, 0);
                tables.optInt(19, 0);
                int rhymeCount = tables.optInt(20, 0);
                int dailyTarget = tables.optInt(21, 0);
                String bookTitle = tables.optString(22, "");
                String bookSubtitle = tables.optString(23, "");
                String bookUUID = tables.optString(24, "");
                String coverImage = tables.optString(25, "");
                // Any positive value at index 33 marks the book as loaded.
                int uuidExists = tables.optInt(33, 0);

                MainApp.currentBook.bookType = bookType;
                MainApp.currentBook.totalPages = maxPage;
                MainApp.currentBook.wordCount = wordCount;
                MainApp.currentBook.textCount = textCount;
                MainApp.currentBook.letterCount = letterCount;

                MainApp.currentBook.measureInterval = measureInterval;
                MainApp.currentBook.weChatEnable = weChatEnable;
                MainApp.currentBook.textbookCount = textbookCount;
                MainApp.currentBook.exerciseCount = exerciseCount;
                MainApp.currentBook.pinduCount = pinduCount;
                MainApp.currentBook.phoneticCount = phoneticCount;
                MainApp.currentBook.wordvideoCount = wordvideoCount;
                MainApp.currentBook.huibenCount = huibenCount;
                MainApp.currentBook.patternCount = patternCount;
                MainApp.currentBook.rhymeCount = rhymeCount;
                MainApp.currentBook.bookCode = bookUUID;
                MainApp.currentBook.bookTitle = bookTitle;
                MainApp.currentBook.bookSubtitle = bookSubtitle;
                MainApp.currentBook.isLoaded = uuidExists > 0;
                MainApp.currentBook.dailyGoal = dailyTarget;

                // The cover is stored in advDir under the book's UUID as the file name.
                String localPath = FileUtils.buildPath(new StringBuilder(),advDir,bookUUID);
                File fFile = new File(localPath);
                // The download runs only when the resolved path lies within advDir and the file is
                // missing or empty. An existing non-empty cover is reused, and the code falls
                // through to goToMain below.
                if(isInsideDir(new File(advDir), fFile)
                        && (!fFile.exists() || !(fFile.isFile() && fFile.length() > 0)))
                {
                    // The main screen opens once the download finishes, whatever bitmap comes
                    // back. The return below keeps goToMain from also running right away.
                    DownloadTask task = new DownloadTask(new DownloadTask.OnDoneListener() {
                        @Override
                        public void onDone(Bitmap bitmap) {
                            goToMain();
                        }
                    },true);
                    task.executeOnExecutor(ApiRequest.EXECUTOR, coverImage,localPath);
                    return;
                }
            } else{
                Toast.makeText(this, "未能获取书本信息，请您重新选书或稍后再试。", Toast.LENGTH_LONG).show();
            }
            // Reached when the cover is already present, when the path falls outside advDir, or
            // when the reply had no tables (after the toast).
            goToMain();
        }
    }


    /**
     * Resolves both paths canonically, so "." and ".." parts and links are applied first. With
     * advDir /f/app, a target of /f/app/../x resolves to /f/x and is rejected. Any IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            // Appending the separator stops a sibling such as /f/apps from passing as a plain
            // prefix match of /f/app.
            return path.equals(base) || path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public final void goToMain(){
        // With adFinished false, as on the logo path or when book data returns before the ad ends,
        // there is a one-second pause. After a finished ad, the switch happens at once.
        int delay = adFinished ? 0 : 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Earlier activities are finished, and the NEW_TASK and CLEAR_TASK flags leave
                // MainActivity as the only screen in the new task.
                MainApp.app.finishAllActivities();
                Intent intent = new Intent(Advert.this, MainActivity.class)
                        // 当启动的Activity执行onCreate方法被调用后，当前栈内所有非intent对应的Activity会被销毁
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }, delay);
    }
}
