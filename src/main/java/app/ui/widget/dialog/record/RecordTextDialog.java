/*
 * Builds a dialog view that shows one sentence with its translation and lets the user play the
 * sentence's audio span, record their own reading, hear the recording back and see a score with up
 * to three stars. The constructor inflates the layout, prepares the reference player when the
 * sentence's audio file exists, sizes the recording countdown and attaches the listeners. The
 * integer state field orders everything: each click listener starts only from idle (0) or stops
 * the one activity that is running, and the timer and player callbacks move it back to 0.
 * Recording goes 0→1 on click, 1→2 when the recorder reports finished, 2→3 while the converted WAV
 * plays, then 3→0 on completion or stop; reference playback goes 0→4→0.
 */
package app.ui.widget.dialog.record;

import app.ui.widget.speech.AsyncTasks;
import app.ui.widget.speech.SpeechScorer;
import app.core.util.io.FileUtils;
import app.audio.util.convert.AudioConverter;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.columns.diandu.DianduMain;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RecordTextDialog {
	
	public static interface Callback {
	}
	
	// 窗口
	public final View view;
	public Dialog dialog;
	// 参数
	public final Activity activity;
	public final DianduMain.SentenceItem sentence;
	public final int speed;
	public final Callback callback;
	public final BookInfo.UnitInfo unitInfo;
	// 控件
	public final TextView sentenceText;
	public final ImageView playButton;
	public final ImageView recordPlayButton;
	public final TextView scoreText;
	public final ImageView star1;
	public final ImageView star2;
	public final ImageView star3;
	public final TextView recordStatusText;
	public final ImageView recordButton;
	public final ProgressBar scoreProgress;
	public final ImageView stopButton;
	// 数据
	public final String audioDir;
	/**
	 * Sentence span in seconds, copied from the item; endTime becomes the whole file length when
	 * the item's value is below 0.001.
	 */
	public double startTime;
	public double endTime;
	/**
	 * Recording limit in seconds, also shown in the idle prompt.
	 */
	public int countdownSeconds;
	/**
	 * Reset to -1 when a new recording starts, so it reads as no score until onScore parses one.
	 */
	public double score;
	// 计时器
	public RecordCountdownTimer recordTimer;
	public PlaybackTimer playbackTimer;
	// 语音
	public AsyncTasks recorder;
	/**
	 * Both players are created with the dialog and reused through reset(): referencePlayer for the
	 * sentence audio, recordPlayer for the user's WAV.
	 */
	public MediaPlayer referencePlayer = new MediaPlayer();
	public MediaPlayer recordPlayer = new MediaPlayer();
	// 状态：0 空闲，1 正在录音，2 录音结束处理中，3 正在播放录音，4 正在播放原句
	public int state;
	
	public RecordTextDialog(final Activity hostActivity, final DianduMain.SentenceItem item, final int playSpeed, final Callback dialogCallback) {
		// The unit is read once here and later passed to SpeechScorer as the unit id.
		unitInfo = MainApp.currentBook.currentUnit;
		activity = hostActivity;
		sentence = item;
		speed = playSpeed;
		callback = dialogCallback;
		
		// Reference audio and the user's recordings share this per-book directory; mkdirs creates
		// it so recordings can be written there.
		audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/mp3/";
		File dir = new File(audioDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		view = View.inflate(hostActivity, R.layout.dialog_recordtext, null);
		dialog = new Dialog(hostActivity, R.style.DialogTools);
		
		sentenceText = view.findViewById(R.id.tvText);
		playButton = view.findViewById(R.id.ivPlay);
		recordPlayButton = view.findViewById(R.id.ivPlayrecord);
		scoreText = view.findViewById(R.id.tvScore);
		star1 = view.findViewById(R.id.ivscorestar1);
		star2 = view.findViewById(R.id.ivscorestar2);
		star3 = view.findViewById(R.id.ivscorestar3);
		recordStatusText = view.findViewById(R.id.tvRecordText);
		recordButton = view.findViewById(R.id.ivRecord);
		scoreProgress = view.findViewById(R.id.pbGetscore);
		stopButton = view.findViewById(R.id.ivStop);
		sentenceText.setMovementMethod(ScrollingMovementMethod.getInstance());
		LinearLayout bottomLayout = view.findViewById(R.id.llRecord);
		
		state = 0;
		scoreProgress.setVisibility(View.GONE);
		stopButton.setImageResource(R.drawable.ic_stop_u);
		stopButton.setOnClickListener(new StopClickListener());
		
		boolean canPlay = false;
		
		startTime = item.startTime;
		endTime = item.endTime;
		sentenceText.setText(Html.fromHtml("<b>" + item.text + "</b><br>" + item.translation));
		
		File audio = new File(audioDir + item.audioFile);
		// The reference player is only prepared for an existing, non-empty regular file; otherwise
		// canPlay stays false, the stop icon keeps its disabled form and no play listener is
		// attached, so tapping the text or play button does nothing.
		if (audio.exists() && audio.isFile() && audio.length() > 0) {
			try {
				referencePlayer.reset();
				referencePlayer.setDataSource(audioDir + item.audioFile);
				referencePlayer.prepare();
				canPlay = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (canPlay) {
				// An end below 0.001 s counts as unset and becomes the full duration, e.g. 12345
				// ms gives 12.345.
				if (endTime < 0.001) {
					endTime = referencePlayer.getDuration() / 1000.0;
				}
				stopButton.setImageResource(R.drawable.ic_stop);
			}
		}
		if (canPlay) {
			View.OnClickListener playListener = new SentencePlayClickListener();
			sentenceText.setOnClickListener(playListener);
			playButton.setOnClickListener(playListener);
		}
		
		// 显示底部录音栏
		bottomLayout.setVisibility(View.VISIBLE);
		
		// The limit is the span plus one second, rounded and capped at 59: start 2.0 and end 5.4
		// give 4.4, rounded to 4.
		countdownSeconds = (int)Math.round(endTime - startTime + 1);
		if (countdownSeconds > 59) {
			countdownSeconds = 59;
		}
		recordStatusText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds));
		if (!item.needScore) {
			scoreText.setText("本句不打分。");
		}
		
		RecordClickListener recordListener = new RecordClickListener();
		recordStatusText.setOnClickListener(recordListener);
		recordButton.setOnClickListener(recordListener);
		// The replay icon starts enabled only when a WAV from an earlier recording exists at
		// buildPath(3).
		recordPlayButton.setImageResource(FileUtils.fileExists(buildPath(3)) ? R.drawable.ic_playrecord : R.drawable.ic_playrecord_u);
		recordPlayButton.setOnClickListener(new PlayRecordClickListener());
		recordPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion is only handled in state 3, the only state that starts recordPlayer;
				// it returns the dialog to idle and restores the prompt.
				if (dialog == null || dialog.getWindow() == null) {
					return;
				}
				if (state == 3) {
					recordPlayer.reset();
					state = 0;
					recordButton.setImageResource(R.drawable.ic_record);
					playButton.setImageResource(R.drawable.ic_icon_audio1);
					recordPlayButton.setImageResource(R.drawable.ic_playrecord);
					stopButton.setImageResource(R.drawable.ic_stop_u);
					
					String text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
					recordStatusText.setText(text);
				}
			}
		});
		
		sentenceText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes the height check run once, after the first layout.
				// Text taller than 60% of the screen height, e.g. over 1200 px on a 2000 px
				// screen, is clamped to that height and stays scrollable.
				sentenceText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// 检查是否需要滚动显示
				int textViewHeight = sentenceText.getMeasuredHeight();
				// 计算最大显示高度
				int maxHeight = (int)(MainApp.screenHeight * 0.6);
				if (textViewHeight > maxHeight) {
					sentenceText.setHeight(maxHeight);
					sentenceText.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
		});
	}
	
	// 生成多用文件名
	public String buildPath(int mode) {
		// Names the user's recording from the user id and sentence id: with user 7 and sentence
		// 42, modes 0 to 3 give 7_42, 7_42.wav, audioDir plus 7_42, and audioDir plus 7_42.wav;
		// any other mode gives an empty string.
		switch (mode) {
			case 0:
				return MainApp.userSettings.userId + "_" + sentence.id;
			case 1:
				return MainApp.userSettings.userId + "_" + sentence.id + ".wav";
			case 2:
				return audioDir + MainApp.userSettings.userId + "_" + sentence.id;
			case 3:
				return audioDir + MainApp.userSettings.userId + "_" + sentence.id + ".wav";
			default:
				return "";
		}
	}
	
	//录音停留倒计时
	public class RecordCountdownTimer extends CountDownTimer {
		/**
		 * Whole seconds of the countdown, used to bound the remaining time shown.
		 */
		public final int totalSeconds;
		
		public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			totalSeconds = (int)(millisInFuture/1000);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if (dialog == null || dialog.getWindow() == null || recorder == null) {
				return;
			}
			if (state != 1) {   // 如果不是正在录音状态，不执行操作
				return;
			}
			// Integer division truncates, so 3999 ms left shows as 3.
			int remainingSeconds = (int) (millisUntilFinished / 1000);
			if (remainingSeconds >= 0 && remainingSeconds <= totalSeconds) {
				String text = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", remainingSeconds);
				recordStatusText.setText(text);
			}
		}
		
		@Override
		public void onFinish() {
			if (dialog == null || dialog.getWindow() == null) {
				return;
			}
			// Reaching the limit stops the recorder the same way the stop button does; the null
			// check and the nulling keep it from being stopped twice, and the next record click
			// fetches the instance again.
			if  (recorder != null) {
				try {
					recorder.stopRecord();
				} catch(IllegalStateException exception) {
					exception.printStackTrace();
				}
				recorder = null;
			}
		}
	}
	
	public class RecordClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only starts from idle, so taps while recording, processing or playing are ignored.
			if (state != 0) {
				return;
			}
			score = -1;
			state = 1;
			recordButton.setImageResource(R.drawable.ic_record_u);
			stopButton.setImageResource(R.drawable.ic_stop);
			recordPlayButton.setImageResource(R.drawable.ic_playrecord_u);
			String name = buildPath(0);
			final String audioFilePathNoExt = audioDir + name;
			
			if (recorder == null) {
				recorder = AsyncTasks.Holder.INSTANCE;
			}
			// The listener is registered before startRecord so its onRecordFinished handles this
			// recording.
			recorder.prepare(audioFilePathNoExt, new AsyncTasks.EvalTaskListener() {
				@Override
				public void onRecordFinished() {
					if (dialog == null || dialog.getWindow() == null) {
						return;
					}
					state = 2;
					// The PCM file is read from the prefix plus _out.pcm and the WAV is written at
					// the prefix plus .wav, the same path buildPath(3) returns, so
					// PlayRecordClickListener can replay it later.
					final String pcmPath = audioFilePathNoExt + "_out.pcm";
					final String wavPath = audioFilePathNoExt + ".wav";
					AudioConverter.pcmToWav(pcmPath, wavPath, true);
					if (FileUtils.fileExists(wavPath)) {
						if (sentence.needScore) {
							// Scoring is only requested for sentences that need it; the result
							// arrives in ScoreListener.onScore.
							new SpeechScorer(sentence.evalText, name, wavPath, unitInfo._id, "pcm", new ScoreListener());
						}
						// The view and player changes are posted through runOnUiThread so they run
						// on the UI thread whichever thread delivers onRecordFinished; the dialog
						// check is repeated because the post may run after the dialog is gone.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (dialog == null || dialog.getWindow() == null) {
									return;
								}
								try {
									stopButton.setImageResource(R.drawable.ic_stop);
									if (sentence.needScore) {
										scoreProgress.setVisibility(View.VISIBLE);
										scoreText.setText("正在评分，请稍候");
									}
									recordStatusText.setText("正在播放您的录音。");
									// State 3 is set before starting the player so the completion
									// listener and the stop button treat this as recording
									// playback.
									state = 3;
									recordPlayer.reset();
									recordPlayer.setDataSource(wavPath);
									recordPlayer.prepare();
									recordPlayer.start();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			});
			
			// 倒计时结束时自动停止录音
			recordTimer = new RecordCountdownTimer(countdownSeconds*1000L, 1000);
			recordTimer.start();
			
			recorder.startRecord(null);
		}
	}
	
	public class ScoreListener implements SpeechScorer.ScoreListener {
		@Override
		public void onScore(int status, String scoreValue, int level, String comment) {
			if (dialog == null || dialog.getWindow() == null) {
				return;
			}
			// Double.parseDouble throws on a non-numeric value, so scoreValue must be a number.
			score = Double.parseDouble(scoreValue);
			scoreProgress.setVisibility(View.GONE);
			recordButton.setImageResource(R.drawable.ic_record);
			scoreText.setText(Html.fromHtml("得分：<font color=\"blue\"><b>" + scoreValue + "</b></font>——" + comment));
			// The stars use strict thresholds: 65 lights the first two, while exactly 30 lights
			// none.
			if (score > 30) {
				star1.setImageResource(R.drawable.ic_star_on2);
			} else {
				star1.setImageResource(R.drawable.ic_star_off);
			}
			if (score > 60) {
				star2.setImageResource(R.drawable.ic_star_on2);
			} else {
				star2.setImageResource(R.drawable.ic_star_off);
			}
			if (score > 80) {
				star3.setImageResource(R.drawable.ic_star_on2);
			} else {
				star3.setImageResource(R.drawable.ic_star_off);
			}
		}
	}
	
	public class StopClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Stop acts on whichever activity is running: reference playback (4), recording
			// playback (3) or recording (1); in state 2 or 0 it does nothing.
			if (state == 4 && referencePlayer != null) {
				playbackTimer.cancel();
				referencePlayer.stop();
				state = 0;
				stopButton.setImageResource(R.drawable.ic_stop_u);
				playButton.setImageResource(R.drawable.ic_icon_audio1);
			} else if (state == 3 && recordPlayer != null) {
				state = 0;
				recordPlayer.stop();
				recordPlayer.reset();
				
				recordButton.setImageResource(R.drawable.ic_record);
				playButton.setImageResource(R.drawable.ic_icon_audio1);
				recordPlayButton.setImageResource(R.drawable.ic_playrecord);
				stopButton.setImageResource(R.drawable.ic_stop_u);
				
				String text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", countdownSeconds);
				recordStatusText.setText(text);
			} else if (state == 1 && recorder != null) {
				// Cancelling the timer first keeps its onFinish from stopping the recorder a
				// second time.
				recordTimer.cancel();
				try {
					recorder.stopRecord();
				} catch(IllegalStateException exception) {
					exception.printStackTrace();
				}
				recorder = null;
				// State is left at 1 here; only onRecordFinished moves it on.
				stopButton.setImageResource(R.drawable.ic_stop_u);
			}
		}
	}
	
	public class PlayRecordClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(state != 0) {
				return;
			}
			// Replays the last saved WAV from idle; without the file the click does nothing.
			String path = buildPath(3);
			if (FileUtils.fileExists(path)) {
				recordPlayButton.setImageResource(R.drawable.ic_playrecord_u);
				stopButton.setImageResource(R.drawable.ic_stop);
				try {
					state = 3;
					recordPlayer.reset();
					recordPlayer.setDataSource(path);
					recordPlayer.prepare();
					recordPlayer.start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	// 原句播放定时器，到时停止播放
	public class PlaybackTimer extends CountDownTimer {
		public PlaybackTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			if (dialog == null || dialog.getWindow() == null) {
				return;
			}
			if (state != 1) {   // 如果不是正在录音状态，不执行操作
				return;
			}
			long remainingSeconds = millisUntilFinished/1000;
			String text = String.format(Locale.CHINESE, "录音中，点击停止或%d秒后结束", remainingSeconds);
			recordStatusText.setText(text);
			recordPlayButton.setImageResource(R.drawable.ic_playrecord_u);
		}
		
		@Override
		public void onFinish() {
			if (dialog == null || dialog.getWindow() == null) {
				return;
			}
			if (referencePlayer == null) {
				return;
			}
			// Only a timer that still matches reference playback pauses the player; if stop has
			// already reset the state, this finish is ignored.
			if (state != 4) {
				return;
			}
			referencePlayer.pause();
			state = 0;
			stopButton.setImageResource(R.drawable.ic_stop_u);
			playButton.setImageResource(R.drawable.ic_icon_audio1);
		}
	}
	
	// 播放句子的监听器
	public class SentencePlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (state != 0) {
				return;
			}
			playButton.setImageResource(R.drawable.ic_icon_audio1_u);
			stopButton.setImageResource(R.drawable.ic_stop);
			state = 4;
			referencePlayer.pause();
			try {
				// The player is reset and prepared again on every tap so each play starts from a
				// known state with the current speed.
				referencePlayer.reset();
				referencePlayer.setDataSource(audioDir + sentence.audioFile);
				referencePlayer.prepare();
				// 设置播放速度
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// speed is in tenths, so 10 plays at 1.0x and 8 at 0.8x; the params are only
					// rewritten when the current speed differs by more than 0.01, and only on API
					// 23 and up, where setPlaybackParams exists.
					if (Math.abs(referencePlayer.getPlaybackParams().getSpeed() - speed/10f) > 0.01) {
						referencePlayer.setPlaybackParams(referencePlayer.getPlaybackParams().setSpeed(speed/10f));
					}
				}
				// Playback seeks to the span start in milliseconds.
				referencePlayer.seekTo((int) (startTime * 1000));
				referencePlayer.start();
				
				// The span length in ms, scaled by playback speed: start 2 s and end 5 s at speed
				// 8 give 3 × 10000 / 8 = 3750 ms, after which PlaybackTimer pauses the player;
				// speed must be positive.
				int duration=(int)((endTime-startTime)*10000/speed); // 假设speed为10时正好是原音频的播放时间
				playbackTimer = new PlaybackTimer(duration, 150);
				playbackTimer.start();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
