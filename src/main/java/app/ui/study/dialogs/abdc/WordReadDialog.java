/*
 * Shows one PageRecord in a dialog where the learner can play the word and sentence audio, record
 * their own reading, and see a score and comment. The constructor wires the views, checks for
 * three audio files under the book's audio folder and installs the listeners. PlayClickListener
 * drives one shared MediaPlayer, and RecordClickListener asks for microphone permission and then
 * starts the recorder with a RecordTimer that stops it after recordSeconds. recordState,
 * playbackDone and scored are shared by these listeners and ScoreHandler to decide when the record
 * hint and icons return to their idle form. Dismissing sets dismissed and releases the player,
 * recorder and timer: the score and timer callbacks check dismissed, and the playback paths check
 * for a null player.
 */
package app.ui.study.dialogs.abdc;

import app.common.util.file.FileUtils;
import app.base.data.model.PageRecord;
import app.client.common.tasks.AsyncTasks;
import app.client.common.tasks.SpeechScorer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/** 英文朗读对话框 */
public class WordReadDialog implements View.OnClickListener
{
    /**
     * Cast from the constructor's Context, so the dialog can only be built from a MainActivity,
     * which supplies isFinishing and requestPermission.
     */
    public MainActivity activity;

    public final View dialogView;
    public final Dialog dialog;
    public final PageRecord page;
    /** 窗口是否已经关闭 */
    public boolean dismissed;

    /**
     * Values set here are 0 when idle, 1 after the record area is tapped, and 3 while the player
     * prepares or plays; both click listeners act only at 0, so taps during recording or playback
     * are ignored.
     */
    public int recordState;			// 录音状态
    public MediaPlayer player;			// 音频播放器
    /**
     * Id of the view whose playback last started; the completion listener and the prepare-failure
     * path use it to pick which of the three audio icons to refresh.
     */
    public int clickedViewId;			// 最后点击按钮的ID

    public final TextView wordText;			// 英文文本
    public final ImageView wordAudioButton;	// 英文发音按钮
    public final ImageView sentenceAudioButton;// 例句发音按钮
    public final ImageView playRecordButton;	// 放录音按钮
    public final TextView recordHintText; 		// 录音倒计时提示
    public final ImageView recordButton;		// 开始录音按钮
    public final TextView scoreText;			// 得分文本
    public final TextView commentText;			// 点评文本

    /**
     * Set when playback completes or fails to prepare. onScore restores the idle hint only if this
     * is already true, and the completion listener does so only if scored is true, so whichever
     * event comes second resets the hint.
     */
    public boolean playbackDone;	// 放音已完成
    public boolean scored;			// 已完成评分

    /**
     * Null when no recording is running; filled with AsyncTasks.Holder.INSTANCE once permission is
     * granted, and cleared by RecordTimer.onFinish or on dismiss.
     */
    public AsyncTasks recorder;
    public RecordTimer countdownTimer;
    /**
     * Set once in the constructor from the length of page.code.
     */
    public final int recordSeconds;	// 限定录音时长

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btBack) dialog.dismiss();
    }

    /** 读取单词并评分的信息回调类 */
    public class ScoreHandler implements SpeechScorer.ScoreListener
    {
        @Override
        public void onScore(int status, String score, int level, String comment)
        {
            // Results that arrive after the activity finishes or the dialog closes are dropped, so
            // nothing is written to a closed dialog.
            if (activity.isFinishing() || dismissed) return;
            scoreText.setText(String.format(Locale.CHINESE,"得分：%s", score));
            commentText.setText(comment);

            scored = true;
            // 放音已完成时，恢复录音提示文本
            if (playbackDone)
            {
                recordHintText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds));
                recordButton.setImageResource(R.drawable.ic_record);
                // updateAudioIcon raises the playback icon to level 1 only if the recording file
                // now exists and is non-empty.
                updateAudioIcon(playRecordButton);
            }
        }
    }

    /** 倒计时器，更新录音倒计时提示文本，如果没有自动停止，在这里停止 */
    public class RecordTimer extends CountDownTimer
    {
        /** 总秒数 */
        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long interval)
        {
            super(millisInFuture, interval);
            // Truncates to whole seconds; the recordSeconds*1000 passed in PermissionCallback
            // gives back recordSeconds, e.g. 3000 ms gives 3.
            this.totalSeconds = (int) (millisInFuture/1000);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // A null recorder means recording was already stopped by onFinish or by dismissing
            // the dialog.
            if (activity.isFinishing() || dismissed || recorder == null) return;
            // 当前正在录音中
            if (recordState == 1)
            {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                // Keeps the shown count within 0..totalSeconds; for example, a tick with 2400 ms
                // left shows 2.
                if (secondsLeft < 0 || secondsLeft > totalSeconds) return;
                recordHintText.setText(String.format(Locale.CHINESE,"%d秒后结束", secondsLeft));
            }
        }

        @Override
        public void onFinish()
        {
            if (activity.isFinishing() || dismissed) return;
            // An IllegalStateException from stop is only logged, and the reference is still
            // cleared, so onTick stops updating the hint.
            if (recorder != null)
            {
                try
                {
                    recorder.stop();
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /** 录音按钮点击监听。 */
    public class RecordClickListener implements View.OnClickListener
    {
        public final WordReadDialog outer = WordReadDialog.this;
        public class PermissionCallback implements BaseActivity.PermissionCallback
        {
            @Override
            public void onResult(int requestCode, int[] grantResults)
            {
                // 向用户请求权限结束就会执行这个方法
                if (requestCode != 9) return;
                // 权限已授予
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The playback icon drops to level 0 while recording, and the record icon
                    // switches to its active drawable.
                    playRecordButton.setImageLevel(0);
                    recordButton.setImageResource(R.drawable.ic_record_u);
                    // The file name is the user id and page.size joined by an underscore; the
                    // constructor builds the playback path from the same stem followed by ".wav".
                    String fileName = MainApp.userSettings.userId +
                            "_" + page.size;
                    String recordPath = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),
                            MainApp.currentBook.bookId, "/audio/", fileName);

                    // Reuses a recorder that is still set, otherwise takes the holder instance; it
                    // is prepared with the path and a RecordConvertCallback before the countdown
                    // and recording start.
                    if (recorder == null) recorder = AsyncTasks.Holder.INSTANCE;
                    recorder.prepare(recordPath,new RecordConvertCallback(RecordClickListener.this, recordPath, fileName));

                    // Ticks once a second; its onFinish stops the recorder, so a recording lasts
                    // at most recordSeconds.
                    countdownTimer = new RecordTimer(recordSeconds *1000,1000);
                    countdownTimer.start();
                    recorder.start(null);
                }
                else
                {
                    // A denied permission returns the state to idle, so the record area can be
                    // tapped again.
                    recordState = 0;
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onClick(View view)
        {
            // 不在空闲状态时忽略
            if (recordState != 0) return;
            // The state is set before the permission prompt appears, so repeated taps while
            // waiting fail the check above.
            recordState = 1;    // 正在录音
            activity.requestPermission(9,new PermissionCallback(),Manifest.permission.RECORD_AUDIO);
        }
    }

    public class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // 不在空闲状态时忽略
            if (recordState != 0) return;
            // 附加的路径为空
            String soundPath = (String) view.getTag();
            // The tag holds the full audio path set in the constructor; a view with no tag or a
            // missing file does nothing.
            if (soundPath == null) return;
            // 文件不存在
            if (!FileUtils.exists(soundPath)) return;

            // player is null once the dialog has been dismissed.
            if (player == null) return;

            recordState = 3;    // 开始播放

            if (player.isPlaying()) player.stop();
            // prepare is synchronous, so an unreadable file surfaces here as an IOException.
            try
            {
                player.reset();
                player.setDataSource(soundPath);
                player.prepare();
            }
            catch (IOException e)
            {
                // Restores the idle state as the completion listener would. clickedViewId is
                // updated only after prepare succeeds, so here it still holds the id from the
                // earlier playback.
                recordButton.setImageResource(R.drawable.ic_record);
                if (clickedViewId == R.id.ivAudio0) updateAudioIcon(wordAudioButton);
                else if (clickedViewId == R.id.ivAudio1) updateAudioIcon(sentenceAudioButton);
                else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord
                        || clickedViewId == R.id.tvPlayrecordText) updateAudioIcon(playRecordButton);
                playbackDone = true;
                recordState = 0;
                recordHintText.setText(String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds));
                return;
            }

            // After reset and prepare the player is stopped, so this branch records the clicked
            // id, shows level 0 on that button as its playing state, refreshes the other two icons
            // and starts playback.
            if (!player.isPlaying())
            {
                clickedViewId = view.getId();
                if (clickedViewId == R.id.ivAudio0)
                {
                    wordAudioButton.setImageLevel(0);
                    updateAudioIcon(sentenceAudioButton);
                    updateAudioIcon(playRecordButton);
                }
                else if (clickedViewId == R.id.ivAudio1)
                {
                    sentenceAudioButton.setImageLevel(0);
                    updateAudioIcon(wordAudioButton);
                    updateAudioIcon(playRecordButton);
                }
                else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord
                        || clickedViewId == R.id.tvPlayrecordText)
                {
                    playRecordButton.setImageLevel(0);
                    updateAudioIcon(sentenceAudioButton);
                    updateAudioIcon(wordAudioButton);
                }
                player.start();
            }
        }
    }

    /** 更新播放音频的按钮状态*/
    public void updateAudioIcon(ImageView audio)
    {
        // This method only ever raises an icon to level 1 and never lowers it. It skips disabled
        // buttons and tags shorter than 3 characters.
        if (audio == null) return;
        // 不能使用的按钮
        if (!audio.isEnabled()) return;
        String path = (String) audio.getTag();
        if (path == null || path.length() < 3) return;
        // 音频文件存在时显示可播放图标
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0)
        	audio.setImageLevel(1);
    }


    public WordReadDialog(Context context, PageRecord page)
    {
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        this.activity = (MainActivity) context;
        this.page = page;
        this.dialogView = View.inflate(context, R.layout.dialog_abdcread,null);
        dialog = new Dialog(context,R.style.DialogTools);
        dismissed = false;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Set first so that late score and timer callbacks return early; the player,
                // recorder and timer are then released and nulled, which the null checks in the
                // listeners rely on.
                dismissed = true;
                if (!(player == null))
                {
                    if (player.isPlaying()) player.stop();
                    player.release();
                    player = null;
                }

                if (!(recorder == null))
                {
                    recorder.release();
                    recorder = null;
                }

                if(!(countdownTimer == null))
                {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }
        });
        Button btBack = dialogView.findViewById(R.id.btBack);
        /** 根布局的滑动容器 */
        final ScrollView svContent = dialogView.findViewById(R.id.svContent);

        btBack.setOnClickListener(this);
        svContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself on its first call, so the height cap is applied
                // once, after the first layout.
                svContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 容器的测量高度
                int height = svContent.getMeasuredHeight();
                // The content is capped at 0.6 of MainApp.screenHeight. For example, 1920 gives 1152.
                // A shorter view keeps its own height.
                int h = (int) (MainApp.screenHeight * 0.6);
                if (height <= h) return;

                // Only a scroll view taller than the cap gets a fixed height, which makes its
                // content scroll.
                ViewGroup.LayoutParams params = svContent.getLayoutParams();
                params.height = h;
                params.width = ScrollView.LayoutParams.MATCH_PARENT;
                svContent.setLayoutParams(params);
            }
        });

        player = new MediaPlayer();// 音频播放器
        // 根布局的各个组件
        wordText = dialogView.findViewById(R.id.tvWorden);
        TextView wordCnText = dialogView.findViewById(R.id.tvWordcn);
        TextView phoneticText = dialogView.findViewById(R.id.tvPhonetic);
        wordAudioButton = dialogView.findViewById(R.id.ivAudio0);
        sentenceAudioButton = dialogView.findViewById(R.id.ivAudio1);
        RelativeLayout playRecordLayout = dialogView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = dialogView.findViewById(R.id.rlRecord);
        TextView playRecordText = dialogView.findViewById(R.id.tvPlayrecordText);
        recordHintText = dialogView.findViewById(R.id.tvRecordText);
        playRecordButton = dialogView.findViewById(R.id.ivPlayrecord);
        recordButton = dialogView.findViewById(R.id.ivRecord);
        scoreText = dialogView.findViewById(R.id.tvScore);
        commentText = dialogView.findViewById(R.id.tvComment);
        // 播放音频的监听器
        PlayClickListener playClickListener = new PlayClickListener();

        // 显示英文文本
        wordText.setText(page.code);
        // 显示中文解释，把"|"替换为html换行标签
        wordCnText.setText(Html.fromHtml(page.key.replace("|","<br>")));
        // 显示音标
        phoneticText.setText(page.date);
        // 准备录音：根据单词长度计算录音秒数
        recordSeconds = page.code.length()/12 + 2;
        // recordSeconds above is one second per full 12 characters plus 2, so 5 characters give 2
        // and 30 give 4. The string s is kept and reused by the completion listener.
        String s = String.format(Locale.CHINESE,"点击录音，%d秒后自动结束",recordSeconds);
        recordHintText.setText(s);
        recordState = 0;	// 默认从准备开始录音

        // 单词读音文件（带路径）
        String audio = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/" + page.ref;
        // 单词读音文件存在，设置播放的标签，让按钮可以点击
        File file = new File(audio);
        // A missing or empty word audio file leaves the button disabled with no tag or listener,
        // so updateAudioIcon skips it later.
        if (!file.exists() || !file.isFile() || file.length() <= 0)
        {
            wordAudioButton.setImageLevel(0);
            wordAudioButton.setEnabled(false);
        }
        else
        {
            wordAudioButton.setTag(audio);
            wordAudioButton.setImageLevel(1);
            wordAudioButton.setOnClickListener(playClickListener);
            wordAudioButton.setEnabled(true);
        }
        // 例句读音文件（带路径）
        audio = MainApp.filesDir + "/book" +MainApp.currentBook.bookId + "/audio/"
                + page.title;
        // 例句读音文件存在，设置播放的标签，让按钮可以点击
         file = new File(audio);
        // The same check is made for the sentence audio named by page.title.
        if (!file.exists() || !file.isFile() || file.length() <= 0)
        {
            sentenceAudioButton.setImageLevel(0);
            sentenceAudioButton.setEnabled(false);
        }
        else
        {
            sentenceAudioButton.setTag(audio);
            sentenceAudioButton.setImageLevel(1);
            sentenceAudioButton.setOnClickListener(playClickListener);
            sentenceAudioButton.setEnabled(true);
        }

        // 录音文件（带路径），如果文件存在，显示可播放图标
        audio = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book")
                        .append(MainApp.currentBook.bookId).append("/audio/").append(MainApp.userSettings.userId)
                        .append("_"), page.size, ".wav");
        // The recording may not exist yet. Its icon starts at level 0, but all three views still
        // get the path and listener, because PlayClickListener checks the file on every tap.
        file = new File(audio);
        if (!file.exists() || !file.isFile() || file.length() <= 0)
            playRecordButton.setImageLevel(0);
        else playRecordButton.setImageLevel(1);
        playRecordLayout.setTag(audio);
        playRecordLayout.setOnClickListener(playClickListener);
        playRecordText.setTag(audio);
        playRecordText.setOnClickListener(playClickListener);
        playRecordButton.setOnClickListener(playClickListener);
        playRecordButton.setTag(audio);
        // Tapping anywhere on the record layout starts the permission-then-record flow.
        recordLayout.setOnClickListener(new RecordClickListener());

        // 音频播放完成的监听。停止播放恢复状态。如果评分已结束，恢复录音提示文本
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer)
            {
                // Guards against a callback after dismiss has nulled the player.
                if (player == null) return;
                // reset returns the player to its idle state, so the next tap can call
                // setDataSource again.
                player.reset();
                recordState = 0;
                recordButton.setImageResource(R.drawable.ic_record);

                if (clickedViewId == R.id.ivAudio0) updateAudioIcon(wordAudioButton);
                else if (clickedViewId == R.id.ivAudio1) updateAudioIcon(sentenceAudioButton);
                else if (clickedViewId == R.id.ivPlayrecord || clickedViewId == R.id.rlPlayRecord
                        || clickedViewId == R.id.tvPlayrecordText) updateAudioIcon(playRecordButton);
                playbackDone = true;

                // s is the idle hint built in the constructor; it is restored only if scoring has
                // also finished, which mirrors onScore's check of playbackDone.
                if (scored) recordHintText.setText(s);
            }
        });
    }
}
