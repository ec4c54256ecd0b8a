/*
 * Runs a nursery-rhyme playback page. It plays a video, or a looping singing animation for
 * audio-only items, fetches the item's sentence list, and lets the user jump between sentences,
 * record one, and replay the recording with its score. The item comes from AppState.rowData at
 * AppState.lastIndex, and the sentence rows arrive later in onResponse. A ProgressRunnable polling
 * every 27 ms keeps the seek bar and the highlighted sentence in step with the video. playState,
 * awaitingSeek, pausedAtSentence, playingTrack and currentTrackIndex are shared by the listeners,
 * the poller and playTrack, so onViewCreated must set them before any listener fires.
 */
package com.nordetor.mjjqseyytbx.columns.rhyme;

import app.core.ui.PurchaseDialog;
import core.app.shared.common.ApiRequest;
import app.client.common.tasks.AsyncTasks;
import core.app.shared.common.BaseExerciseFragment;
import app.client.common.tasks.SpeechScorer;
import app.client.common.listeners.rhyme.LaunchFilmPlayListener;
import app.client.common.listeners.rhyme.RecordEvalCallback;
import app.client.common.listeners.rhyme.ShowTabOneListener;
import app.client.common.listeners.rhyme.ShowTabTwoListener;
import app.base.data.model.AppState;
import app.audio.util.convert.AudioConverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.AutoSwitchImageView;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;
import com.nordetor.mjjqseyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 儿歌播放页：播放视频或演唱动画，显示分句列表，支持分句跟读录音与评分。
 */
public class rhymeMain extends BaseExerciseFragment {

    /** 演唱动画帧资源（8 帧循环），用于纯音频模式（mediaType=1）下显示演唱动画 */
    public static final int[] singingPics = {
            R.drawable.pic_singing_1, R.drawable.pic_singing_2,
            R.drawable.pic_singing_3, R.drawable.pic_singing_4,
            R.drawable.pic_singing_5, R.drawable.pic_singing_6,
            R.drawable.pic_singing_7, R.drawable.pic_singing_8
    };

    // ==================== 播放设置（从 SharedPreferences 加载） ====================
    /** 句子文本显示模式 */
    public int showTextMode;
    /** 播放结束后的行为（1=从头重新播放，2=播放下一首） */
    public int onCompleteMode;
    /** 分句播放时是否只播放原声（true=不播放自己的录音） */
    public boolean originalSound;
    /** 分句播放时是否连续播放（false=每句播完后暂停） */
    public boolean readAlongContinue;

    /** 播放状态：0=空闲，1=录音中，3=播放录音 */
    public int playState;

    /** 定时更新进度的任务 */
    public ProgressRunnable progressRunnable;
    /** 进度更新 Handler（主线程） */
    public Handler handler;
    /** 录音文件临时目录路径 */
    public String audioTempDir;

    /** 录音时长（毫秒）= 句子时长 + 100ms，最少 1000ms */
    public int countdownMs;
    /** 录音倒计时定时器 */
    public RecordCountdownTimer countdownTimer;
    /** 录音器实例 */
    public AsyncTasks recorder;

    // ==================== 进度标记变量 ====================
    /** 是否正在拖动进度条（避免自动进度与手动拖动冲突） */
    public boolean isTracking;
    /** 是否由点击句子开始播放 */
    public boolean playingTrack;
    /** 暂停时的播放位置（ms），用于继续播放时恢复到断点 */
    public int resumePosition;
    /** 是否已在句子结束后暂停 */
    public boolean pausedAtSentence;
    /** 是否正在等待跳转到目标句子完成 */
    public boolean awaitingSeek;

    // ==================== 当前播放位置 ====================
    /** 当前播放的句子索引（-1=未播放） */
    public int currentTrackIndex;

    /** 视频列表（由列表页通过 AppState 传入，每项为 Map 包含元数据） */
    public ArrayList<HashMap<String, Object>> videoList = AppState.rowData;

    // ==================== 句子数据模型 ====================
    /**
     * 单个句子数据（用于 ListView 显示和跟读功能）
     */
    public static class Track {
        public int textMode = 0;              // 文本显示模式（1=只显示原文，2=只显示译文）
        public boolean selected = false;      // 是否为当前播放句子
        public int shieldLevel = -1;          // 评分等级：-1=未评分，0~5=盾牌数
        public String score = "";             // 分数字符串
        public String comment = "";           // 评分描述
        public String audioPath = "";         // 录音文件路径
        public int trackId = 0;               // 句子ID
        public String sentence = "";          // 句子原文
        public String translation = "";       // 句子译文
        /**
         * Read from column 4 of each sentence row in onResponse.
         */
        public String pinyin = "";
        /**
         * Stored in seconds, so it is multiplied by 1000 wherever it is compared with player
         * positions, which are in milliseconds.
         */
        public double startSeconds = 0;       // 开始时间（秒）
        /**
         * A value below 0.001 means the sentence runs to the end of the video; every sentence
         * lookup and showTrack substitute the video duration in that case.
         */
        public double endSeconds = 0;         // 结束时间（秒）
        /**
         * Any non-zero type lets showTrack display a stored score, while 0 makes it show grey
         * shields and a notice whatever score is stored.
         */
        public int type = 0;                  // 0=本句不打分
    }

    /** 是否为跟读模式 */
    public boolean recordMode;
    /** 当前录音的请求ID（用于过滤旧的评分回调） */
    public String currentRequestId;
    /**
     * Kept from onCreateView so TrackAdapter can inflate rows long after the view is built.
     */
    public LayoutInflater inflater;

    /** 播放录音用的 MediaPlayer */
    public MediaPlayer mediaPlayer;
    /** 媒体类型（1=纯音频，显示演唱动画） */
    public int mediaType;

    /** 当前视频的句子列表 */
    public ArrayList<Track> tracks;

    // ==================== UI 控件引用 ====================
    public TextView introduceText;         // "课程介绍"文本框

    /** 句子总数 */
    public int trackCount;
    /** 当前视频的句子列表 Adapter */
    public TrackAdapter trackAdapter;
    public ListView trackList;
    public LinearLayout shieldLayout;      // 评分盾牌展示区域
    public LinearLayout pronunLayout;
    public Button pronunButton;
    public Button addSongButton;
    public TextView pronunText;

    public ImageView recordIcon;
    public TextView recordStatusText;
    public ImageView playRecordIcon;
    public TextView playRecordText;
    public TextView scoreText;
    public ImageView shield1Icon;
    public ImageView shield2Icon;
    public ImageView shield3Icon;
    public ImageView shield4Icon;
    public ImageView shield5Icon;
    public ProgressBar loadingBar;
    public ImageButton playButton;
    /**
     * Held so the video completion handler can restart playback by calling onClick directly.
     */
    public PlayButtonListener playButtonListener;
    public TextView progressText;
    public TextView startTimeText;
    public TextView endTimeText;
    public SeekBar seekBar;

    /** 视频播放器控件 */
    public CustomVideoView videoView;
    /** 演唱动画控件 */
    public AutoSwitchImageView pictureView;
    public TextView introTab;
    public TextView lyricTab;
    /** 全屏播放按钮 */
    public Button fullScreenButton;
    /** 是否正在等待全屏播放页返回 */
    public boolean isPendingResult;
    /**
     * Held so updateProgress can detach it and reattach it around setProgress.
     */
    public ProgressSeekListener seekListener;

    /**
     * Binds the views, sets the initial state, wires every listener, and then reads the selected
     * item from AppState to request its sentences and start its video. Each early return (no temp
     * directory, no list, index out of range) leaves every later step undone.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(AppState.rhymeUnitName, AppState.rhymeVideoName);
        // ---- 绑定布局控件 ----
        trackList = view.findViewById(R.id.lvTracklist);
        shieldLayout = view.findViewById(R.id.llShield);
        pronunLayout = view.findViewById(R.id.llPronun);
        pronunButton = view.findViewById(R.id.btPronun);
        pronunText = view.findViewById(R.id.tvPronunText);
        recordIcon = view.findViewById(R.id.ivRecord);
        recordStatusText = view.findViewById(R.id.tvRecord);
        playRecordIcon = view.findViewById(R.id.ivPlayrecord);
        playRecordText = view.findViewById(R.id.tvPlayrecord);
        scoreText = view.findViewById(R.id.tvScore);
        shield1Icon = view.findViewById(R.id.ivShield1);
        shield2Icon = view.findViewById(R.id.ivShield2);
        shield3Icon = view.findViewById(R.id.ivShield3);
        shield4Icon = view.findViewById(R.id.ivShield4);
        shield5Icon = view.findViewById(R.id.ivShield5);
        loadingBar = view.findViewById(R.id.pbGetscore);
        playButton = view.findViewById(R.id.ibtPalyAudio);
        progressText = view.findViewById(R.id.tvProgress);
        endTimeText = view.findViewById(R.id.tvEnd);
        seekBar = view.findViewById(R.id.sbVideo);
        startTimeText = view.findViewById(R.id.tvStart);
        ImageButton previousButton = view.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = view.findViewById(R.id.ibtNext);
        LinearLayout recordButton = view.findViewById(R.id.llRecord);
        LinearLayout playrecordButton = view.findViewById(R.id.llPlayrecord);
        videoView = view.findViewById(R.id.vvVideo);
        pictureView = view.findViewById(R.id.aiImage);
        lyricTab = view.findViewById(R.id.tab_tvlyric);
        introTab = view.findViewById(R.id.tab_tvintro);
        introduceText = view.findViewById(R.id.tv_introduce);
        addSongButton = view.findViewById(R.id.btAddsong);
        fullScreenButton = view.findViewById(R.id.btFullScreen);

        // ---- 初始化显示区域 ----
        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) pictureView.getLayoutParams();
        // The display area is 45% of the screen width tall; for example, a 1080 px wide screen
        // gives 486 px. The same params object is later given to videoView, so the animation and
        // the video share one size.
        videoParams.height = (int) (MainApp.screenWidth * 0.45);
        pictureView.setLayoutParams(videoParams);
        pictureView.setMaxWidth(videoParams.width);
        pictureView.setMaxHeight(videoParams.height);

        // ---- 初始化录音临时目录 ----
        audioTempDir = MainApp.filesDir + "/book137/audiotemp/";
        File tempDir = new File(audioTempDir);
        // If the directory neither exists nor can be created, setup stops here, before the state,
        // the players and the listeners are set up.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            return;
        }

        // ---- 初始化状态变量 ----
        currentTrackIndex = -1;
        resumePosition = -1;
        awaitingSeek = false;
        isTracking = false;
        playingTrack = false;
        pausedAtSentence = false;
        mediaPlayer = new MediaPlayer();
        // The tag holds the current read-along mode; RecordModeListener reads it, flips it and
        // writes it back.
        pronunButton.setTag(false);
        tracks = new ArrayList<>();
        trackCount = 0;
        // Tag -1 means not started or finished; PlayButtonListener maps -1, 0 and 1 to start,
        // pause and resume.
        playButton.setTag(-1);

        // ---- 录音播放完成/错误回调 ----
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (destroyed) return;
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
                recordStatusText.setText("");
                recordIcon.setImageLevel(1);
            }
        });
        // Resetting the player on error lets the next setDataSource start from the idle state.
        // Returning false makes MediaPlayer also call the completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                playState = 0;
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
                recordStatusText.setText("");
                recordIcon.setImageLevel(1);
                mediaPlayer.reset();
                return false;
            }
        });

        pronunLayout.setVisibility(View.GONE);
        loadingBar.setVisibility(View.INVISIBLE);

        Button settingsButton = view.findViewById(R.id.btSettings);
        settingsButton.setOnClickListener(new SettingsClickListener(this, settingsButton));

        // Must run before the sentence rows arrive, because onResponse copies showTextMode into
        // every Track.
        loadSettings();

        pronunButton.setOnClickListener(new RecordModeListener());

        recordButton.setOnClickListener(new RecordButtonListener());
        playrecordButton.setOnClickListener(new RecordPlaybackListener());

        trackList.setOnItemClickListener(new TrackClickListener());

        playButtonListener = new PlayButtonListener();
        playButton.setOnClickListener(playButtonListener);

        seekListener = new ProgressSeekListener();
        seekBar.setOnSeekBarChangeListener(seekListener);
        // Returning true consumes the touch, so the bar can't be dragged while recording or while
        // a recording plays.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 录音或播放录音时禁止拖动进度条
                return playState != 0;
            }
        });

        // ---- 上一句（无句子时后退 1/20 时长） ----
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no sentences, the button steps back one twentieth of the video instead; for
                // example, a 60,000 ms duration moves back 3,000 ms. The tag becomes 0 because
                // seeking resumes playback.
                if (trackCount <= 0) {
                    int currentPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(currentPos - videoView.duration / 20);
                    return;
                }
                // On the first sentence, or when none is current (index -1), the button does
                // nothing.
                if (currentTrackIndex - 1 >= 0) {
                    playTrack(rhymeMain.this, currentTrackIndex - 1);
                }
            }
        });

        // ---- 下一句（无句子时前进 1/20 时长） ----
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trackCount <= 0) {
                    int currentPos = videoView.getCurrentPosition();
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(currentPos + videoView.duration / 20);
                    return;
                }
                // On the last row the button does nothing.
                if (currentTrackIndex + 1 < trackList.getCount()) {
                    playTrack(rhymeMain.this, currentTrackIndex + 1);
                }
            }
        });

        ProgressBar videoLoadingBar = view.findViewById(R.id.pbLoading);
        videoView.setLoadingBar(videoLoadingBar, 0);
        videoView.setLayoutParams(videoParams);
        // These size fields are kept in step with the layout params; onResponse enlarges them when
        // the item has no sentences.
        videoView.videoWidth = videoParams.width;
        videoView.videoHeight = videoParams.height;
        // When the video ends, this pins the progress to full length, clears the current
        // sentence's selected flag, resets the button to tag -1 and stops the animation. It then
        // acts on onCompleteMode.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (destroyed) return;
                // Setting completed stops ProgressRunnable from polling the finished player.
                videoView.completed = true;
                int duration = videoView.duration;
                updateProgress(duration, duration);
                if (trackCount > 0) {
                    if (currentTrackIndex >= 0 && currentTrackIndex < trackCount) {
                        Track track = tracks.get(currentTrackIndex);
                        if (track != null && track.selected) {
                            track.selected = false;
                            trackAdapter.notifyDataSetInvalidated();
                        }
                    }
                }
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(-1);
                if (mediaType == 1) {
                    pictureView.stopSwitching();
                }
                if (onCompleteMode == 1) {
                    // Mode 1 replays. The tag is -1 at this point, so onClick restarts from
                    // position 0, or from sentence 0 when sentences exist.
                    playButtonListener.onClick(playButton);
                } else if (onCompleteMode == 2) {
                    // 播放列表中的下一首，到末尾后回到第一首
                    int pos;
                    // Mode 2 moves to the next list item and wraps at the end; for example,
                    // lastIndex 4 in a 5-item list gives pos 0.
                    if (AppState.lastIndex + 1 < videoList.size()) {
                        pos = AppState.lastIndex + 1;
                    } else {
                        pos = 0;
                    }
                    HashMap<String, Object> map = videoList.get(pos);
                    if (map == null) return;
                    // A UserType of 0 or less opens the purchase dialog instead of moving on, and
                    // lastIndex stays unchanged.
                    if (AudioConverter.parseInt(String.valueOf(map.get("UserType")), 0) <= 0) {
                        new PurchaseDialog(activity).show();
                    } else {
                        activity.playClickSound();
                        AppState.lastIndex = pos;
                        // onViewCreated reads AppState.lastIndex, so the index updated above
                        // chooses the item shown after navigating.
                        activity.navController.navigate(R.id.id_rhymemain, null, null);
                    }
                }
            }
        });
        // On a playback error, the file at videoPath is deleted if it is a regular file, so the
        // next visit finds no cached copy and uses the network URL. The player is then reset.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // 播放出错时删除缓存文件
                File file = new File(videoView.videoPath);
                if (file.isFile() && file.exists()) {
                    file.delete();
                }
                player.reset();
                return false;
            }
        });

        // Main-looper handler on which ProgressRunnable reposts itself.
        handler = new Handler(Looper.getMainLooper());
        trackAdapter = new TrackAdapter(tracks);
        trackList.setAdapter(trackAdapter);

        // With no list at all the page goes back to the home destination; with an out-of-range
        // index it goes back to the list destination.
        if (videoList == null) {
            // 没有数据，返回首页
            activity.navController.navigate(R.id.id_rhymehome, null, null);
            return;
        }
        int index = AppState.lastIndex;
        if (index < 0 || index >= videoList.size()) {
            activity.navController.navigate(R.id.id_rhymelist, null, null);
            return;
        }

        HashMap<String, Object> map = videoList.get(index);

        int videoId = AudioConverter.parseInt(String.valueOf(map.get("VideoID")), 0);
        mediaType = AudioConverter.parseInt(String.valueOf(map.get("MediaType")), 0);
        String videoName = (String) map.get("VideoName");

        // 请求句子列表，结果在 onResponse 中处理
        new ApiRequest(activity).send(String.valueOf(81), String.valueOf(videoId));

        // Saves a readable "last studied" line under a key suffixed with functionIndex.
        SharedPreferences.Editor editor = activity.getSharedPreferences("", Context.MODE_PRIVATE).edit();
        editor.putString("ItemStudied" + activity.functionIndex, "您学习了童谣 " + videoName);
        editor.apply();

        // 优先播放本地缓存文件，否则通过代理播放网络地址
        String fileName = (String) map.get("FileName");
        // A FileName of two characters or fewer is treated as absent, and no video is started.
        if (fileName != null && fileName.length() > 2) {
            String localPath = MainApp.videoCacheDir + MainApp.currentBook.bookId + "_" + fileName;
            File localFile = new File(localPath);
            // A zero-length cached file counts as missing, so the network URL is used instead.
            if (localFile.exists() && localFile.isFile() && localFile.length() > 0) {
                playVideo(localPath);
            } else {
                String fileUrl = (String) map.get("FileURL");
                String name = (String) map.get("FileName");
                if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(name)) {
                    // The file name is appended as a query parameter before the URL is passed
                    // through the proxy server.
                    String proxyUrl = MainApp.getProxyServer().getProxyUrl(fileUrl + "&filename=" + name);
                    playVideo(proxyUrl);
                }
            }
        }
        // When autoNextInterval is on and the current book isn't loaded, the introduction is
        // hidden. Otherwise its tab shows only if the item has a Script.
        if (MainApp.autoNextInterval && !MainApp.currentBook.isLoaded) {
            introduceText.setVisibility(View.GONE);
            introTab.setVisibility(View.GONE);
        } else {
            // Lets links inside the HTML script be tapped.
            introduceText.setMovementMethod(LinkMovementMethod.getInstance());
            String script = (String) map.get("Script");
            if (!TextUtils.isEmpty(script)) {
                introduceText.setText(Html.fromHtml(script));
                introTab.setVisibility(View.VISIBLE);
                introTab.setOnClickListener(new ShowTabOneListener(this));
                lyricTab.setOnClickListener(new ShowTabTwoListener(this));
            } else {
                introTab.setVisibility(View.GONE);
            }
        }
        addSongButton.setVisibility(View.GONE);
        // ProgressRunnable skips its work while this is true, and onActivityResult clears it.
        isPendingResult = false;
        fullScreenButton.setOnClickListener(new LaunchFilmPlayListener(this, videoName));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onViewCreated; the inflater is kept for TrackAdapter.
        this.inflater = inflater;
        pageName = "RhymeMain";
        return inflater.inflate(R.layout.fragment_videomain, container, false);
    }

    /**
     * 开始播放视频；纯音频时显示演唱动画。
     */
    public final void playVideo(String path) {
        // Audio-only items set the video's recorded size to 1×1 and show the looping, shuffled
        // singing animation instead. Other items hide the animation and stop it.
        if (mediaType == 1) {
            pictureView.setVisibility(View.VISIBLE);
            videoView.videoWidth = 1;
            videoView.videoHeight = 1;
            pictureView.setImageIds(singingPics);
            pictureView.looping = true;
            pictureView.shuffle = true;
            pictureView.startSwitching();
        } else {
            pictureView.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.VISIBLE);
            pictureView.stopSwitching();
        }
        // The prepared callback refreshes the seek bar maximum and the end time once the player
        // reports its duration.
        videoView.setMyPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                updateProgress(videoView.duration, 0);
            }
        });
        videoView.setVideoPath(path);
        videoView.requestFocus();
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        playButton.setTag(0);
        // Shows the progress at once using whatever duration the view holds; the prepared callback
        // updates it later.
        updateProgress(videoView.duration, 0);
        // The poller is created and started only once per page; later calls reuse it instead of
        // starting a second 27 ms loop.
        if (progressRunnable == null) {
            progressRunnable = new ProgressRunnable();
            handler.postDelayed(progressRunnable, 0L);
        }
    }

    /**
     * 句子列表请求结果（请求码 81）
     */
    @Override
    public void onResponse(int requestCode, String message, JSONArray data, String extra, byte[] bytes) {
        // Each row is a JSON array of id, start, end, sentence, pinyin, translation and type;
        // missing cells take the defaults given. Rows are appended to whatever tracks already
        // holds.
        if (requestCode == 81) {
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONArray row = data.optJSONArray(i);
                    int trackId = row.optInt(0, 0);
                    double startSeconds = row.optDouble(1, 0.0);
                    double endSeconds = row.optDouble(2, 0.0);
                    String sentence = row.optString(3, "");
                    String pinyin = row.optString(4, "");
                    String translation = row.optString(5, "");
                    int type = row.optInt(6, 0);
                    Track track = new Track();
                    track.trackId = trackId;
                    track.sentence = sentence;
                    track.pinyin = pinyin;
                    track.translation = translation;
                    track.startSeconds = startSeconds;
                    track.endSeconds = endSeconds;
                    track.type = type;
                    track.textMode = showTextMode;
                    // The path depends only on the user and the sentence id, so rows with the same
                    // trackId share one file.
                    track.audioPath = audioTempDir + MainApp.userSettings.userId + "_" + track.trackId + ".wav";
                    tracks.add(track);
                }
            }
            trackCount = tracks.size();
            // A sentence list enables read-along. With none, the video takes the freed space at
            // 67% of the screen width (for example, 1080 px gives 723 px) and the read-along
            // button is hidden.
            if (trackCount > 0) {
                trackAdapter.notifyDataSetChanged();
                pronunButton.setVisibility(View.VISIBLE);
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                layoutParams.height = (int) (MainApp.screenWidth * 0.67);
                videoView.setLayoutParams(layoutParams);
                videoView.videoWidth = layoutParams.width;
                videoView.videoHeight = layoutParams.height;
                pronunButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 录音倒计时定时器（每 27ms 触发一次）
     *
     *   - playState == 1（录音中）：更新录音进度
     *   - playState != 1：停止定时器和录音
     */
    public class RecordCountdownTimer extends CountDownTimer {
        /** 总录音时长 */
        public final int totalMs;

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept because onTick only receives the time remaining and needs the total to work out
            // the elapsed time.
            totalMs = (int) millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (playState == 1) {
                if (activity.isFinishing()) return;
                if (recorder == null) {
                    cancel();
                    countdownTimer = null;
                    return;
                }
                // For example, a 1,600 ms total with 1,200 ms left gives 400 ms elapsed, drawn
                // against countdownMs on the shared seek bar.
                int elapsed = (int) (totalMs - millisUntilFinished);
                if (elapsed > 0) {
                    updateProgress(countdownMs, elapsed);
                }
            } else {
                // Any state other than recording ends both the timer and the recorder from inside
                // the tick.
                cancel();
                countdownTimer = null;
                if (recorder != null) {
                    recorder.stop();
                    recorder = null;
                }
            }
        }

        @Override
        public void onFinish() {
            // When the full time has passed, the recorder is stopped, as the stop button does,
            // rather than cancelled as stopPlayback does.
            if (destroyed) return;
            if (activity.isFinishing()) return;
            countdownTimer = null;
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
     * 播放按钮点击监听器
     *
     * 按钮标记：
     *   -1（未开始/已播完）→ 从头播放
     *   0（播放中）→ 暂停
     *   1（已暂停）→ 继续
     */
    public class PlayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // With sentences, tag -1 starts sentence 0 through playTrack, which also handles
            // highlighting and read-along; without sentences it only seeks to 0.
            int tag = (int) view.getTag();
            if (tag == -1) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                if (trackCount <= 0) {
                    videoView.seekTo(0);
                } else {
                    playTrack(rhymeMain.this, 0);
                }
            } else if (tag == 0) {
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
            } else if (tag == 1) {
                // Resuming clears pausedAtSentence, so ProgressRunnable starts tracking sentences
                // again.
                pausedAtSentence = false;
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.start();
            }
        }
    }

    /**
     * 进度条拖动监听器
     *
     * 拖动中：更新进度显示
     * 拖动结束：跳转到指定位置并选中对应句子
     */
    public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A drag updates the time labels only while the page is idle and the player exists and
            // hasn't stopped.
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isStopped) return;
            updateProgress(videoView.duration, progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isStopped) return;
            // isTracking keeps ProgressRunnable from overwriting the thumb while the user drags.
            isTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag that began while these guards blocked it never set isTracking, so its release
            // is ignored as well.
            if (!isTracking) return;
            if (videoView.mediaPlayer == null) return;
            if (playState != 0) return;
            if (videoView.isStopped) return;
            isTracking = false;
            int position = seekBar.getProgress();
            if (trackCount <= 0) {
                playButton.setImageResource(R.drawable.ic_pause);
                playButton.setTag(0);
                videoView.seekTo(position);
                return;
            }
            // ---- 找出拖动位置所在的句子 ----
            Track track = null;
            int trackIndex = -1;
            // The first sentence whose end lies past the drop point is chosen. For example, with
            // ends at 2,500 ms, 5,000 ms and 0 (open), a drop at 3,000 ms picks index 1, and a
            // drop at 7,000 ms picks the open-ended last sentence by comparing with the duration.
            for (int i = 0; i < trackCount; i++) {
                Track t = tracks.get(i);
                if (position < (t.endSeconds < 0.001 ? videoView.duration : (int) (t.endSeconds * 1000))) {
                    trackIndex = i;
                    track = t;
                    break;
                }
            }
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(position);
            // A drop inside the current sentence only seeks. Moving to another sentence shifts the
            // highlight and sets awaitingSeek, so the poller waits for the seek to land before
            // auto-advancing.
            if (track != null && trackIndex != currentTrackIndex) {
                awaitingSeek = true;
                if (currentTrackIndex >= 0 && currentTrackIndex < trackCount) {
                    Track oldTrack = tracks.get(currentTrackIndex);
                    if (oldTrack != null && oldTrack.selected) oldTrack.selected = false;
                }
                currentTrackIndex = trackIndex;
                track.selected = true;
                trackList.setSelectionFromTop(currentTrackIndex, 0);
                trackAdapter.highlightIndex = currentTrackIndex;
                trackAdapter.notifyDataSetInvalidated();
                if (recordMode) {
                    // In read-along mode the panel also switches to the new sentence and its
                    // recording length.
                    showTrack(track);
                }
            }
        }
    }

    /**
     * 评分回调
     *
     * 请求ID与当前请求不一致（旧录音的回调）时忽略；
     * 成功时保存并显示分数和盾牌，失败时隐藏盾牌。
     */
    public class ScoreResultCallback implements SpeechScorer.ScoreListener {
        /**
         * Captured when the callback is created; a later recording gets a new currentRequestId,
         * which makes this callback's result stale.
         */
        public final String requestId;

        public ScoreResultCallback(String id) {
            requestId = id;
        }

        @Override
        public void onScore(int status, String score, int level, String comment) {
            if (destroyed) return;
            // The result is written to whichever sentence is current when it arrives.
            if (currentTrackIndex < 0 || currentTrackIndex >= trackCount) return;
            // playTrack and the mode toggle set currentRequestId to empty, so a score for a
            // recording made before either of them is dropped.
            if (!requestId.equals(currentRequestId)) {
                return;
            }

            Track track = tracks.get(currentTrackIndex);
            // Status 0 is success; the score is saved on the Track so the list row and showTrack
            // can show it again later.
            if (status == 0) {
                track.shieldLevel = level;
                track.score = score;
                track.comment = comment;
                String formattedScore = String.format(Locale.CHINESE, "", score) + " " + comment;
                scoreText.setText(formattedScore);
                loadingBar.setVisibility(View.INVISIBLE);

                // Level N fills the first N shields; for example, level 3 fills shields 1 to 3 and
                // greys 4 and 5.
                if (level >= 1) shield1Icon.setImageResource(R.drawable.ic_shield_full_d);
                else shield1Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (level >= 2) shield2Icon.setImageResource(R.drawable.ic_shield_full_d);
                else shield2Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (level >= 3) shield3Icon.setImageResource(R.drawable.ic_shield_full_d);
                else shield3Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (level >= 4) shield4Icon.setImageResource(R.drawable.ic_shield_full_d);
                else shield4Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (level >= 5) shield5Icon.setImageResource(R.drawable.ic_shield_full_d);
                else shield5Icon.setImageResource(R.drawable.ic_shield_full_u);

                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }

            recordStatusText.setText("");
            recordIcon.setImageLevel(1);

            // 恢复录音播放按钮状态
            File audioFile = new File(track.audioPath);
            // The replay control is enabled only when a non-empty file exists at the sentence's
            // path.
            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            } else {
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            }

            // Returning to idle lets seeking, playTrack and new recordings work again.
            playState = 0;
            // Redraws the list so the sentence's row shows its new shields.
            trackAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 跳转到指定句子并播放
     *
     * @param index 要播放的句子索引（0-based）
     */
    public static void playTrack(rhymeMain fragment, int index) {
        // Refuses while recording or replaying, before the player exists or after it stops, and
        // when there are no sentences or the index is negative.
        if (fragment.videoView.mediaPlayer == null) return;
        if (fragment.playState != 0) return;
        if (fragment.videoView.isStopped) return;
        if (fragment.trackCount <= 0 || index < 0) return;
        // An index past the end only refreshes the list.
        if (index >= fragment.trackCount) {
            fragment.trackAdapter.notifyDataSetInvalidated();
            return;
        }
        Track track = fragment.tracks.get(index);
        if (track == null) return;

        // playingTrack lets ProgressRunnable pause at the next sentence boundary when
        // readAlongContinue is false.
        fragment.playingTrack = true;
        fragment.pausedAtSentence = false;
        // 跟读模式：取消旧的录音和评分，显示新句子
        if (fragment.recordMode) {
            // Clearing the request id drops any score still pending for the previous sentence, and
            // stopPlayback ends any recording in progress.
            fragment.currentRequestId = "";
            fragment.stopPlayback();
            fragment.showTrack(track);
        }

        fragment.playButton.setImageResource(R.drawable.ic_pause);
        fragment.playButton.setTag(0);
        // awaitingSeek stops the poller from auto-advancing until the position lands inside this
        // sentence. For example, startSeconds 2.5 seeks to 2,500 ms.
        fragment.awaitingSeek = true;
        fragment.videoView.seekTo((int) (track.startSeconds * 1000));

        // 更新选中高亮
        int oldIndex = fragment.currentTrackIndex;
        if (oldIndex >= 0 && oldIndex < fragment.trackCount) {
            Track oldTrack = fragment.tracks.get(oldIndex);
            if (oldTrack != null && oldTrack.selected) oldTrack.selected = false;
        }
        fragment.currentTrackIndex = index;
        track.selected = true;
        fragment.trackList.setSelectionFromTop(index, 0);
        fragment.trackAdapter.highlightIndex = fragment.currentTrackIndex;
        fragment.trackAdapter.notifyDataSetInvalidated();

        // 非跟读模式且未设置只播原声时，若本句有录音则静音视频并播放录音
        File audioFile = null;
        // Outside read-along, and with originalSound off, a saved non-empty recording replaces the
        // video's sound for this sentence.
        if (!fragment.recordMode && !fragment.originalSound) {
            File file = new File(track.audioPath);
            if (file.exists() && file.isFile() && file.length() > 0) {
                audioFile = file;
            }
        }

        MediaPlayer mp = fragment.videoView.mediaPlayer;
        if (audioFile != null) {
            // The video keeps playing muted while the recording plays through the page's own
            // MediaPlayer. If preparing fails, the volume is restored and the video plays with
            // sound.
            mp.setVolume(0, 0);
            String path = audioFile.getAbsolutePath();
            fragment.mediaPlayer.reset();
            try {
                fragment.mediaPlayer.setDataSource(path);
                fragment.mediaPlayer.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();
                mp.setVolume(1, 1);
                return;
            }
            fragment.mediaPlayer.start();
        } else {
            // Restores sound that an earlier sentence's recording may have muted.
            mp.setVolume(1, 1);
        }
    }

    /**
     * 在跟读区显示句子、录音时长、评分与录音状态。
     */
    public final void showTrack(Track track) {
        pronunText.setText(track.sentence);
        recordStatusText.setText("");
        recordIcon.setImageLevel(1);

        // 录音时长：没有结束时间时用视频总时长减去开始时间
        double trackDuration;
        // Without an end time, the length runs from the start to the end of the video.
        if (track.endSeconds < 0.001) {
            trackDuration = videoView.duration - track.startSeconds * 1000;
        } else {
            trackDuration = (track.endSeconds - track.startSeconds) * 1000;
        }
        // Adds a 100 ms margin with a floor of 1,000 ms. For example, 2.0 to 3.5 s gives 1,600 ms,
        // and 0.3 to 0.9 s gives 700 ms, which is raised to 1,000 ms.
        countdownMs = (int) (trackDuration + 100);
        if (countdownMs < 1000) countdownMs = 1000;

        loadingBar.setVisibility(View.INVISIBLE);

        // Type 0 sentences show five grey shields and a notice even if a score is stored.
        if (track.type == 0) {
            resetShields();
            scoreText.setText("本句不打分。");
        } else if (track.shieldLevel >= 0) {
            String formattedScore = String.format(Locale.CHINESE, "", track.score) + " " + track.comment;
            scoreText.setText(formattedScore);
            shieldLayout.setVisibility(View.VISIBLE);

            if (track.shieldLevel >= 1) shield1Icon.setImageResource(R.drawable.ic_shield_full_d);
            else shield1Icon.setImageResource(R.drawable.ic_shield_full_u);
            if (track.shieldLevel >= 2) shield2Icon.setImageResource(R.drawable.ic_shield_full_d);
            else shield2Icon.setImageResource(R.drawable.ic_shield_full_u);
            if (track.shieldLevel >= 3) shield3Icon.setImageResource(R.drawable.ic_shield_full_d);
            else shield3Icon.setImageResource(R.drawable.ic_shield_full_u);
            if (track.shieldLevel >= 4) shield4Icon.setImageResource(R.drawable.ic_shield_full_d);
            else shield4Icon.setImageResource(R.drawable.ic_shield_full_u);
            if (track.shieldLevel >= 5) shield5Icon.setImageResource(R.drawable.ic_shield_full_d);
            else shield5Icon.setImageResource(R.drawable.ic_shield_full_u);
        } else {
            resetShields();
            scoreText.setText("");
        }

        // Enables the replay control only when a non-empty recording exists for this sentence.
        File audioFile = new File(track.audioPath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordText.setText("");
            playRecordIcon.setImageLevel(0);
        }
    }

    // 所有盾牌置为灰色并显示盾牌区域
    public final void resetShields() {
        shield1Icon.setImageResource(R.drawable.ic_shield_full_u);
        shield2Icon.setImageResource(R.drawable.ic_shield_full_u);
        shield3Icon.setImageResource(R.drawable.ic_shield_full_u);
        shield4Icon.setImageResource(R.drawable.ic_shield_full_u);
        shield5Icon.setImageResource(R.drawable.ic_shield_full_u);
        // Also shows the shield area, so callers that display "no score" still show five grey
        // shields.
        shieldLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 停止录音和录音播放，回到空闲状态
     */
    public final void stopPlayback() {
        // Sets idle first, then clears the countdown, the recorder and any replay; the video
        // itself is left untouched.
        playState = 0;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (recorder != null) {
            try {
                // Uses cancel here, whereas the stop button and the timer's onFinish call stop.
                recorder.cancel();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            recorder = null;
        }
        // Stops the replay player only if it is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        recordStatusText.setText("");
        recordIcon.setImageLevel(1);
    }

    public final void loadSettings() {
        // ---- 从 SharedPreferences 读取播放设置 ----
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Defaults are text mode 0, completion mode 0 (neither replay nor next), original sound
        // off and continuous play on. Leaving read-along calls this again to undo the
        // readAlongContinue = false that read-along forces.
        showTextMode = sp.getInt("VideoShowTextMode", 0);
        onCompleteMode = sp.getInt("OnCompleteMode", 0);
        originalSound = sp.getBoolean("VideoOriginalSound", false);
        readAlongContinue = sp.getBoolean("VideoReadTextContinue", true);
    }

    /**
     * 更新进度条与时间显示
     */
    public final void updateProgress(int duration, int position) {
        // Serves both the video position and the recording countdown; each caller passes the
        // matching total as the duration and bar maximum.
        startTimeText.setText("");
        seekBar.setMax(duration);
        // For example, a duration of 125,340 ms gives 2 minutes, 5 seconds and 340 ms as the
        // values passed to the formatter.
        int totalSeconds = duration / 1000;
        int totalMinutes = totalSeconds / 60;
        int totalMillis = duration % 1000;
        String endText = String.format(Locale.CHINESE, "", totalMinutes, totalSeconds - totalMinutes * 60,
                totalMillis);
        endTimeText.setText(endText);
        // 设置进度时暂时移除监听，避免触发拖动回调
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(position);
        seekBar.setOnSeekBarChangeListener(seekListener);
        int seconds = position / 1000;
        int minutes = seconds / 60;
        int millis = position % 1000;
        String text = String.format(Locale.CHINESE, "", minutes, seconds - minutes * 60, millis);
        progressText.setText(text);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a positive saved position seeks. resumePosition starts at -1, so the first resume
        // does nothing.
        if (resumePosition > 0) {
            // 恢复到之前记录的播放位置
            playButton.setImageResource(R.drawable.ic_pause);
            playButton.setTag(0);
            videoView.seekTo(resumePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // 记录当前播放位置，onResume 中跳回该位置
        resumePosition = videoView.getCurrentPosition();
        playButton.setImageResource(R.drawable.ic_bottom_play);
        // Tag 1 means paused, so the play button resumes rather than restarting.
        playButton.setTag(1);
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the poller ends its 27 ms reposting, which would otherwise keep reading the
        // player and the views after destroy.
        if (handler != null && progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            // Released and set to null; RecordPlaybackListener's null check then refuses further
            // use.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        // 清理所有临时录音文件
        AudioConverter.clearDir(audioTempDir);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 11 carries the full-screen player's position in the "result" extra, in
        // milliseconds; a missing extra gives 0.
        if (requestCode == 11) {
            // 全屏播放页返回，跳转到其播放位置
            isPendingResult = false;
            int playSeek = 0;
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    playSeek = bundle.getInt("result", 0);
                }
            }
            // Positions within 100 ms of either end are ignored; for example, with a 60,000 ms
            // duration only 101 to 59,899 is used.
            if (playSeek > 100 && playSeek < videoView.duration - 100) {
                // Also saved as resumePosition, so onResume seeks to the same point.
                resumePosition = playSeek;
                if (trackCount <= 0) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(playSeek);
                } else {
                    // 找出该位置所在的句子
                    Track matchedTrack = null;
                    int matchedIndex = -1;
                    for (int i = 0; i < trackCount; i++) {
                        Track t = tracks.get(i);
                        // Same lookup as the seek bar: the first sentence whose end lies past the
                        // position, with an open end counting as the duration.
                        if (playSeek < (t.endSeconds < 0.001 ? videoView.duration : (int) (t.endSeconds * 1000))) {
                            matchedIndex = i;
                            matchedTrack = t;
                            break;
                        }
                    }
                    playButton.setImageResource(R.drawable.ic_pause);
                    playButton.setTag(0);
                    videoView.seekTo(playSeek);
                    // 只在句子变化时更新高亮
                    if (matchedTrack != null && matchedIndex != currentTrackIndex) {
                        awaitingSeek = true;
                        if (currentTrackIndex >= 0 && currentTrackIndex < trackCount) {
                            Track oldTrack = tracks.get(currentTrackIndex);
                            if (oldTrack != null && oldTrack.selected) oldTrack.selected = false;
                        }
                        currentTrackIndex = matchedIndex;
                        matchedTrack.selected = true;
                        trackList.setSelectionFromTop(currentTrackIndex, 0);
                        trackAdapter.highlightIndex = currentTrackIndex;
                        trackAdapter.notifyDataSetInvalidated();
                        if (recordMode) {
                            showTrack(matchedTrack);
                        }
                    }
                }
            }
        }
    }

    /**
     * 进度更新任务（每 27ms 由 Handler 调用一次）
     *
     *   - awaitingSeek：等待跳转完成，当前位置落入目标句子后清除标记
     *   - 否则：播放进入后续句子时自动切换；不连续播放时在句子结束后暂停
     */
    public class ProgressRunnable implements Runnable {
        @Override
        public void run() {
            // Skips all work while recording or replaying, paused at a sentence end, seeking,
            // finished, stopped, dragging or waiting for the full-screen result; it still reposts
            // either way.
            if (playState == 0 && !pausedAtSentence && !videoView.isSeeking && !videoView.completed
                    && !videoView.isStopped && !isTracking && !isPendingResult) {
                int position = videoView.getCurrentPosition();
                if (trackCount > 0) {
                    // After a requested seek, this waits until the position falls in the target
                    // sentence before auto-advancing again. For example, with target index 2
                    // ending at 8,000 ms, the flag clears once the position is past index 1's end
                    // and below 8,000 ms.
                    if (awaitingSeek) {
                        int newIndex = -1;
                        for (int i = 0; i < trackCount; i++) {
                            Track t = tracks.get(i);
                            if (position < (t.endSeconds < 0.001 ? videoView.duration : (int) (t.endSeconds * 1000))) {
                                newIndex = i;
                                break;
                            }
                        }
                        if (currentTrackIndex == newIndex) {
                            awaitingSeek = false;
                            Log.i("Video", "Pos:" + position + "Want:" + currentTrackIndex + "#####NOW:" + newIndex + "#######");
                        }
                    } else {
                        // 找出已经开始播放的最后一个后续句子
                        Track newTrack = null;
                        int newIndex = -1;
                        // Scans forward from the next sentence and keeps the last one whose start
                        // has passed. For example, with current index 1, starts of 5,000 ms and
                        // 8,000 ms, and position 8,200 ms, it gives index 3, skipping past index
                        // 2.
                        for (int i = currentTrackIndex + 1; i < trackCount; i++) {
                            Track t = tracks.get(i);
                            if (position < t.startSeconds * 1000) {
                                break;
                            }
                            newTrack = t;
                            newIndex = i;
                        }
                        if (newTrack != null && newIndex != currentTrackIndex) {
                            // In one-at-a-time mode, the first boundary after a sentence started
                            // by playTrack pauses the video. When play resumes, playingTrack is
                            // false, so a later tick calls playTrack for the waiting sentence,
                            // which sets the flag again.
                            if (playingTrack && !readAlongContinue) {
                                // 不连续播放：本句结束后暂停
                                playingTrack = false;
                                pausedAtSentence = true;
                                playButton.setImageResource(R.drawable.ic_bottom_play);
                                playButton.setTag(1);
                                videoView.pause();
                            } else {
                                Log.i("Video", "POS:" + position + "" + newIndex + "###################");
                                playTrack(rhymeMain.this, newIndex);
                            }
                        }
                    }
                }
                // Runs whether or not there are sentences, so the bar follows the video either
                // way.
                updateProgress(videoView.duration, position);
            }
            // Reposts every 27 ms regardless of the checks above.
            handler.postDelayed(this, 27);
        }
    }

    /**
     * 播放录音按钮：空闲时播放当前句子的录音，播放录音时停止。
     */
    public class RecordPlaybackListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int state = playState;
            // Clicks during a recording are ignored.
            if (state == 1) {
                return;
            }
            if (state == 2) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (trackCount <= 0) {
                return;
            }
            if (state == 0) {
                if (currentTrackIndex < 0 || currentTrackIndex >= trackCount) {
                    return;
                }
                Track track = tracks.get(currentTrackIndex);
                // Requires a recording file for the current sentence.
                if (!new File(track.audioPath).exists()) {
                    return;
                }
                // Pauses the video and clears any recording or earlier replay before the replay
                // starts.
                playButton.setImageResource(R.drawable.ic_bottom_play);
                playButton.setTag(1);
                videoView.pause();
                stopPlayback();
                // Set after stopPlayback, because stopPlayback resets the state to 0.
                playState = 3;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(track.audioPath);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the file can't be prepared, the page returns to idle.
                    playState = 0;
                    return;
                }
                mediaPlayer.start();
                playRecordText.setText("");
                playRecordIcon.setImageLevel(0);
            } else if (state == 3) {
                // A click during replay stops it and re-enables the replay control.
                stopPlayback();
                playRecordText.setText("");
                playRecordIcon.setImageLevel(1);
            }
        }
    }

    /**
     * 录音按钮：录音中点击则停止录音；空闲时申请录音权限后开始录音。
     */
    public class RecordButtonListener implements View.OnClickListener {
        public final rhymeMain outer = rhymeMain.this;

        @Override
        public void onClick(View view) {
            int state = playState;
            // A click while recording stops the countdown and the recorder early; playState isn't
            // changed here.
            if (state == 1) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
                return;
            }
            if (state != 0) {
                return;
            }
            // countdownMs stays 0 until showTrack runs, so a sentence must be shown in read-along
            // before recording can start.
            if (countdownMs < 100) {
                return;
            }
            // Recording begins only inside the callback, after the permission result for request
            // code 9 arrives.
            activity.requestPermission(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }

        public class RecordPermissionCallback implements BaseActivity.PermissionCallback {
            @Override
            public void onResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    // Recording needs the grant, at least one sentence and a current sentence.
                    // With sentences loaded but none current, a toast asks the user to pick one.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (trackCount > 0) {
                            if (currentTrackIndex >= 0 && currentTrackIndex < trackCount) {
                                Track track = tracks.get(currentTrackIndex);
                                if (track != null) {
                                    // State 1 is set first, so the poller and the seek listener
                                    // stand still during the recording.
                                    playState = 1;
                                    videoView.pause();
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    playButton.setTag(1);
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        mediaPlayer.stop();
                                    }
                                    if (countdownTimer != null) {
                                        countdownTimer.cancel();
                                        countdownTimer = null;
                                    }
                                    if (recorder != null) {
                                        try {
                                            recorder.cancel();
                                        } catch (IllegalStateException e) {
                                            e.printStackTrace();
                                        }
                                        recorder = null;
                                    }
                                    recordStatusText.setText("");
                                    recordIcon.setImageLevel(0);
                                    playRecordText.setText("");
                                    playRecordIcon.setImageLevel(0);
                                    resetShields();
                                    scoreText.setText("");
                                    // The seek bar switches to show the recording countdown, from
                                    // 0 to countdownMs.
                                    updateProgress(countdownMs, 0);
                                    String name = MainApp.userSettings.userId + "_" + track.trackId;
                                    String path = audioTempDir + name;
                                    // The same shared instance is reused; any earlier recording
                                    // was cancelled just above.
                                    recorder = AsyncTasks.Holder.INSTANCE;
                                    // 每次录音生成新的请求ID，用于过滤旧的评分回调
                                    currentRequestId = AudioConverter.randomString(8);
                                    recorder.prepare(path, new RecordEvalCallback(RecordButtonListener.this, path, track, name));
                                    recorder.start(null);
                                    // Ticks every 27 ms for countdownMs; onFinish stops the
                                    // recorder when the time runs out.
                                    countdownTimer = new RecordCountdownTimer(countdownMs, 27L);
                                    countdownTimer.start();
                                    return;
                                }
                            }
                            Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * 跟读模式切换按钮
     */
    public class RecordModeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Does nothing until sentences have loaded.
            if (trackCount <= 0) {
                return;
            }
            // The button's tag holds the current mode; it is flipped here and written back at the
            // end.
            recordMode = (Boolean) view.getTag();
            recordMode = !recordMode;
            if (recordMode) {
                // Clearing the request id drops any score still pending, and stopPlayback ends any
                // recording or replay.
                currentRequestId = "";
                stopPlayback();
                pronunLayout.setVisibility(View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("");
                // Read-along forces one sentence at a time; leaving it calls loadSettings, which
                // restores the saved value.
                readAlongContinue = false;
                // Shows the current sentence in the panel if one is chosen.
                if (currentTrackIndex >= 0 && currentTrackIndex < trackCount) {
                    Track track = tracks.get(currentTrackIndex);
                    showTrack(track);
                }
            } else {
                currentRequestId = "";
                stopPlayback();
                loadSettings();
                pronunLayout.setVisibility(View.GONE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                pronunButton.setText("");
            }
            pronunButton.setTag(recordMode);
        }
    }

    public class TrackClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position is the index into tracks, because the adapter shows that list in
            // order.
            playTrack(rhymeMain.this, position);
        }
    }

    /**
     * 句子列表 Adapter
     */
    public class TrackAdapter extends BaseAdapter {
        /** 高亮显示的句子索引 */
        public int highlightIndex = -1;
        /**
         * The same list object as the page's tracks, so rows appended in onResponse appear after
         * notifyDataSetChanged.
         */
        public final ArrayList<Track> items;

        public TrackAdapter(ArrayList<Track> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the view lookups stored in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video, parent, false);
                holder = new ViewHolder();
                holder.scoreLayout = convertView.findViewById(R.id.llScore);
                holder.englishText = convertView.findViewById(R.id.tven);
                holder.chineseText = convertView.findViewById(R.id.tvcn);
                holder.shield1Icon = convertView.findViewById(R.id.ivShield1);
                holder.shield2Icon = convertView.findViewById(R.id.ivShield2);
                holder.shield3Icon = convertView.findViewById(R.id.ivShield3);
                holder.shield4Icon = convertView.findViewById(R.id.ivShield4);
                holder.shield5Icon = convertView.findViewById(R.id.ivShield5);
                holder.scoreText = convertView.findViewById(R.id.tvScore);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // highlightIndex sets the row background, and selected below sets the indicator icon;
            // playTrack and the seek handlers update both together.
            if (highlightIndex == position) {
                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
            } else {
                convertView.setBackgroundResource(0);
            }
            Track track = items.get(position);
            holder.englishText.setText(Html.fromHtml(track.sentence));
            Context context;
            int indicatorId;
            if (track.selected) {
                context = activity;
                indicatorId = R.drawable.ic_icon_indicator_d;
            } else {
                context = activity;
                indicatorId = R.drawable.ic_icon_indicator;
            }
            Drawable drawable = context.getDrawable(indicatorId);
            if (drawable != null) {
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.englishText.setCompoundDrawables(drawable, null, null, null);
                holder.englishText.setCompoundDrawablePadding(getResources()
                        .getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.chineseText.setText(Html.fromHtml(track.translation));
            int mode = track.textMode;
            // Mode 1 shows only the sentence, mode 2 shows only the translation, and any other
            // value shows both.
            if (mode == 1) {
                holder.englishText.setVisibility(View.VISIBLE);
                holder.chineseText.setVisibility(View.GONE);
            } else {
                if (mode == 2) {
                    holder.englishText.setVisibility(View.GONE);
                } else {
                    holder.englishText.setVisibility(View.VISIBLE);
                }
                holder.chineseText.setVisibility(View.VISIBLE);
            }
            // Rows that were never scored (-1) hide the score area but keep its space.
            if (track.shieldLevel >= 0) {
                if (track.shieldLevel >= 1) holder.shield1Icon.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield1Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (track.shieldLevel >= 2) holder.shield2Icon.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield2Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (track.shieldLevel >= 3) holder.shield3Icon.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield3Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (track.shieldLevel >= 4) holder.shield4Icon.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield4Icon.setImageResource(R.drawable.ic_shield_full_u);
                if (track.shieldLevel >= 5) holder.shield5Icon.setImageResource(R.drawable.ic_shield_full_d);
                else holder.shield5Icon.setImageResource(R.drawable.ic_shield_full_u);
                String text = String.format(Locale.CHINESE, "", track.score);
                holder.scoreText.setText(text);
                holder.scoreLayout.setVisibility(View.VISIBLE);
            } else {
                holder.scoreLayout.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public ImageView shield3Icon;
            public TextView englishText;
            public ImageView shield4Icon;
            public ImageView shield1Icon;
            public ImageView shield5Icon;
            public TextView chineseText;
            public TextView scoreText;
            public LinearLayout scoreLayout;
            public ImageView shield2Icon;
        }
    }
}
