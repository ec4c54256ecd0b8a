/*
 * Builds a screen from the item list in AppState.books. Item 0 supplies bullet tips and an
 * optional video, and items 1 to 3 fill up to three pairs of rows whose taps play short audio
 * clips. onCreateView inflates the layout, and onViewCreated binds views, wires every click
 * handler and fills rows according to the list size. Every row tap goes through playAudio, which
 * reuses the one mediaPlayer field and picks a cached file or a proxy URL. releaseResources sets
 * destroyed and frees that player, and the video completion callbacks check destroyed before
 * touching any view.
 */
package com.nordetor.mjjqseyytbx.columns.phonetic;

import core.app.common.media.listener.PreparedListener;
import core.app.common.media.listener.CompletionListener;
import core.app.common.media.listener.ErrorListener;
import app.base.data.model.AppState;
import app.base.data.model.Book;
import core.app.shared.common.BaseExerciseFragment;
import app.audio.util.convert.AudioConverter;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhoneticMain extends BaseExerciseFragment {
    /**
     * Assigned in onViewCreated as the same list reference as AppState.books, not a copy. Index 0
     * is the header item, and indices 1 to 3 back the rows.
     */
    public ArrayList<Book> phoneticItems;
    /**
     * Icons of the three "en" rows. On each tap the tapped row's icon goes to playAudio, and the
     * other two are reset to ic_play_accent.
     */
    public ImageView enIconOne;
    public ImageView enIconTwo;
    public ImageView enIconThree;
    /**
     * Icons of the three "emp" rows. They are click targets themselves and are reset to ic_playdd
     * when another emp row is played.
     */
    public ImageView empIconOne;
    public ImageView empIconTwo;
    public ImageView empIconThree;
    /**
     * videoView plays item 0's video. playIcon, playLayout, videoFrame and loadingBar switch the
     * screen between a placeholder and the video frame.
     */
    public VideoView videoView;
    public ScrollView scrollView;
    public ImageView playIcon;
    public FrameLayout videoFrame;
    public RelativeLayout playLayout;
    public ProgressBar loadingBar;
    /**
     * Created only when item 0 has a non-empty fileHash, so it stays null for a list without
     * video.
     */
    public MediaController mediaController;
    /**
     * Shared by every row clip. playAudio creates it lazily, and releaseResources releases it and
     * sets it back to null.
     */
    public MediaPlayer mediaPlayer;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticMain";
        // attachToRoot is false, so the view is returned unattached and the container is only used
        // for layout parameters.
        View view = inflater.inflate(R.layout.fragment_phoneticmain, container, false);
        return view;
    }

    /**
     * Plays one clip through the shared mediaPlayer and hands icon to the listeners so they
     * can update that icon. The cache file name is bookCode + "_" + fileName. The proxy query is
     * url + "&filename=" + fileName.
     */
    public static void playAudio(PhoneticMain main, String fileName, String url, ImageView icon) {

        // No separator is inserted between videoCacheDir and bookCode, so videoCacheDir must end
        // with one. For example, bookCode "B1" and fileName "a.mp3" give videoCacheDir +
        // "B1_a.mp3".
        String cachedPath = MainApp.videoCacheDir + MainApp.currentBook.bookCode + "_" + fileName;
        File cacheFile = new File(cachedPath);

        // Use the cached file when present, otherwise stream it through the proxy.
        String videoPath = "";
        // A cache file of zero length counts as missing, so it falls through to the proxy.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            videoPath = cachedPath;
        } else {
            // The appended "&filename=" assumes url already carries a query part. For example, url
            // "x?id=7" with fileName "a.mp3" sends "x?id=7&filename=a.mp3" to the proxy.
            videoPath = MainApp.getProxyServer().getProxyUrl(url + "&filename=" + fileName);
        }

        // releaseResources nulls the player, so the next call after a release builds a new one. Otherwise
        // reset() returns the player to the idle state, which setDataSource requires.
        if (main.mediaPlayer == null) {
            main.mediaPlayer = new MediaPlayer();
        } else {
            main.mediaPlayer.reset();
        }
        try {
            main.mediaPlayer.setDataSource(videoPath);
            // prepareAsync returns at once. The outcome is reported through the listeners attached
            // below: the prepared and completion listeners get the tapped icon, and the error
            // listener gets only the fragment.
            main.mediaPlayer.prepareAsync();
            main.mediaPlayer.setOnPreparedListener(new PreparedListener(main, icon));
            main.mediaPlayer.setOnCompletionListener(new CompletionListener(main, icon));
            main.mediaPlayer.setOnErrorListener(new ErrorListener(main));
        } catch (IOException e) {
            // If setDataSource throws, prepareAsync and the three listener calls for this tap are
            // skipped and only the stack trace is printed.
            e.printStackTrace();
        }
    }


    @Override
    public void releaseResources() {
        // destroyed is set before the player is freed, so video callbacks that arrive later return
        // without touching views.
        destroyed = true;
        if (mediaPlayer != null) {
            // stop is called only while playing. release then frees the player, and nulling the
            // field makes the next playAudio build a fresh one.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles("国际音标", "跟我学");

        TextView enTv1 = rootView.findViewById(R.id.en_tv1);
        TextView en_tv2 = rootView.findViewById(R.id.en_tv2);
        TextView en_tv3 = rootView.findViewById(R.id.en_tv3);
        LinearLayout en_l1 = rootView.findViewById(R.id.en_l1);
        LinearLayout en_l2 = rootView.findViewById(R.id.en_l2);
        LinearLayout en_l3 = rootView.findViewById(R.id.en_l3);

        enIconOne = rootView.findViewById(R.id.en_iv1);
        enIconTwo = rootView.findViewById(R.id.en_iv2);
        enIconThree = rootView.findViewById(R.id.en_iv3);

        empIconOne = rootView.findViewById(R.id.emp_iv1);
        empIconTwo = rootView.findViewById(R.id.emp_iv2);
        empIconThree = rootView.findViewById(R.id.emp_iv3);

        TextView emp_tv1 = rootView.findViewById(R.id.emp_tv1);
        TextView emp_tv2 = rootView.findViewById(R.id.emp_tv2);
        TextView emp_tv3 = rootView.findViewById(R.id.emp_tv3);

        // Only the second and third emp rows are looked up. The first emp row is hidden through
        // emp_tv1's parent when the list has one item.
        LinearLayout emp_l2 = rootView.findViewById(R.id.emp_l2);
        LinearLayout emp_l3 = rootView.findViewById(R.id.emp_l3);

        videoView = rootView.findViewById(R.id.video_view);
        scrollView = rootView.findViewById(R.id.scrollView);
        LinearLayout jq_ll = rootView.findViewById(R.id.jq_ll);
        Button continue_bt = rootView.findViewById(R.id.continue_bt);
        playIcon = rootView.findViewById(R.id.play_iv);
        playLayout = rootView.findViewById(R.id.hy_rl);
        videoFrame = rootView.findViewById(R.id.flVideo);
        loadingBar = rootView.findViewById(R.id.pbLoading);
        // Row k of "en" plays item k, passing its fileSize as the file name and searchName as the
        // url. The handler reads phoneticItems at click time, so the list must hold index k while
        // row k is visible.
        en_l1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enIconTwo.setImageResource(R.drawable.ic_play_accent);
                enIconThree.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, phoneticItems.get(1).fileSize, phoneticItems.get(1).searchName, enIconOne);
            }
        });
        en_l2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enIconOne.setImageResource(R.drawable.ic_play_accent);
                enIconThree.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, phoneticItems.get(2).fileSize, phoneticItems.get(2).searchName, enIconTwo);
            }
        });
        en_l3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enIconOne.setImageResource(R.drawable.ic_play_accent);
                enIconTwo.setImageResource(R.drawable.ic_play_accent);
                playAudio(PhoneticMain.this, phoneticItems.get(3).fileSize, phoneticItems.get(3).searchName, enIconThree);
            }
        });

        // Emp rows use item k's isbn as the file name and bookId as the url. The icon and the text
        // of the same row below make the identical call.
        empIconOne.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconTwo.setImageResource(R.drawable.ic_playdd);
                empIconThree.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(1).isbn, phoneticItems.get(1).bookId, empIconOne);
            }
        });

        empIconTwo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconOne.setImageResource(R.drawable.ic_playdd);
                empIconThree.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(2).isbn, phoneticItems.get(2).bookId, empIconTwo);
            }
        });
        empIconThree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconTwo.setImageResource(R.drawable.ic_playdd);
                empIconOne.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(3).isbn, phoneticItems.get(3).bookId, empIconThree);
            }
        });

        // The text handlers repeat the icon handlers, so tapping either part of an emp row plays
        // the same clip and highlights that row's icon.
        emp_tv1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconTwo.setImageResource(R.drawable.ic_playdd);
                empIconThree.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(1).isbn, phoneticItems.get(1).bookId, empIconOne);
            }
        });

        emp_tv2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconOne.setImageResource(R.drawable.ic_playdd);
                empIconThree.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(2).isbn, phoneticItems.get(2).bookId, empIconTwo);
            }
        });
        emp_tv3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                empIconTwo.setImageResource(R.drawable.ic_playdd);
                empIconOne.setImageResource(R.drawable.ic_playdd);
                playAudio(PhoneticMain.this, phoneticItems.get(3).isbn, phoneticItems.get(3).bookId, empIconThree);
            }
        });

        continue_bt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Navigates to the reading screen with no arguments or navigation options.
                activity.navController.navigate(R.id.id_phoneticread, null, null);
            }
        });
        // Hides the placeholder and shows the frame with the loading bar. Playback starts only
        // when videoView reports prepared, which then hides the bar and shows the controller.
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playIcon.setVisibility(View.GONE);
                playLayout.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.VISIBLE);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        loadingBar.setVisibility(View.GONE);
                        videoView.start();
                        videoView.requestFocus();
                        mediaController.show();
                    }
                });
            }
        });


        phoneticItems = AppState.books;
        // The list size decides how many rows are filled: 2 gives one row, 3 gives two, and 4
        // gives three; 1 (tips and video only) hides every row. Any other size fills no row text.
        if (phoneticItems != null && phoneticItems.size() > 0) {
            // Size 1 hides all three en rows and the first emp row, and leaves the tips and video.
            // For size 3, rows 1 and 2 get publisher text and edition HTML, emp_l2 is shown and
            // en_l3 is hidden.
            if (phoneticItems.size() == 1) {
                en_l1.setVisibility(View.GONE);
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);
                ((View) emp_tv1.getParent()).setVisibility(View.GONE);
            } else if (phoneticItems.size() == 2) {
                // publisher is set as plain text, while edition goes through Html.fromHtml so
                // markup in it renders.
                enTv1.setText(phoneticItems.get(1).publisher);
                en_l2.setVisibility(View.GONE);
                en_l3.setVisibility(View.GONE);

                emp_tv1.setText(Html.fromHtml(phoneticItems.get(1).edition));
            } else if (phoneticItems.size() == 3) {
                enTv1.setText(phoneticItems.get(1).publisher);
                en_tv2.setText(phoneticItems.get(2).publisher);

                emp_tv1.setText(Html.fromHtml(phoneticItems.get(1).edition));
                emp_tv2.setText(Html.fromHtml(phoneticItems.get(2).edition));
                // emp_l2 and emp_l3 are only ever made visible here. For size 2 they keep whatever
                // visibility the layout gives them.
                emp_l2.setVisibility(View.VISIBLE);
                en_l3.setVisibility(View.GONE);
            } else if (phoneticItems.size() == 4) {
                enTv1.setText(phoneticItems.get(1).publisher);
                en_tv2.setText(phoneticItems.get(2).publisher);
                en_tv3.setText(phoneticItems.get(3).publisher);

                emp_tv1.setText(Html.fromHtml(phoneticItems.get(1).edition));
                emp_tv2.setText(Html.fromHtml(phoneticItems.get(2).edition));
                emp_tv3.setText(Html.fromHtml(phoneticItems.get(3).edition));
                emp_l2.setVisibility(View.VISIBLE);
                emp_l3.setVisibility(View.VISIBLE);
            }


            // One bullet line per tip line of the first item.
            String s1 = phoneticItems.get(0).description;
            // The split is on "\r\n" only. "a\r\nb" gives two bullets, "•a" and "•b", while text
            // with bare "\n" stays in one bullet. An empty description yields a single bullet
            // holding only "•".
            for (String it : s1.split("\r\n")) {
                TextView textView = new TextView(activity);
                textView.setTextColor(Color.DKGRAY);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A margin of 2 dp on every side is converted to pixels for the current display
                // via AudioConverter.dp2px.
                layoutParams.setMargins(AudioConverter.dp2px(activity,2.0f), AudioConverter.dp2px(activity,2.0f), AudioConverter.dp2px(activity,2.0f), AudioConverter.dp2px(activity,2.0f));
                textView.setLayoutParams(layoutParams);
                // The bullet is prepended before HTML parsing, so tags inside the tip line still
                // render.
                textView.setText(Html.fromHtml("•" + it));
                jq_ll.addView(textView);
            }

            // Without a fileHash no controller is made and videoView gets no path, so the video
            // branches below are skipped.
            if (!TextUtils.isEmpty(phoneticItems.get(0).fileHash)) {

                mediaController = new MediaController(activity);
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);

                // Uses the same cache naming as playAudio, with fileHash as the file name and
                // fileType as the proxy url base.
                String cachedPath = MainApp.videoCacheDir + MainApp.currentBook.bookCode + "_" + phoneticItems.get(0).fileHash;
                File cacheFile = new File(cachedPath);

                String videoPath = "";
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    videoPath = cachedPath;
                    videoView.setVideoPath(videoPath);
                } else {
                    videoPath = MainApp.getProxyServer().getProxyUrl(phoneticItems.get(0).fileType + "&filename=" + phoneticItems.get(0).fileHash);
                    videoView.setVideoPath(videoPath);
                }

                // For these symbols the video is prepared and shown right away; otherwise it waits for the play button.
                if (!(phoneticItems.get(0).publisher.contains("eɪ") || phoneticItems.get(0).publisher.contains("au") ||
                        phoneticItems.get(0).publisher.contains("uə") || phoneticItems.get(0).publisher.contains("tr")
                        || phoneticItems.get(0).publisher.contains("ts"))) {
                    // For other symbols the placeholder stays up and the frame is hidden until
                    // playIcon is tapped.
                    playLayout.setVisibility(View.VISIBLE);
                    videoFrame.setVisibility(View.GONE);
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The callback can fire after releaseResources. The destroyed check
                            // stops it from touching views of a torn-down screen.
                            if (destroyed) {
                                return;
                            }
                            mediaController.show();
                            // After the video ends, the frame is hidden and the play icon and
                            // placeholder return, so tapping playIcon can run it again.
                            videoFrame.setVisibility(View.GONE);
                            playIcon.setVisibility(View.VISIBLE);
                            playLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // For the listed symbols the frame and loading bar are shown without waiting
                    // for a tap.
                    playLayout.setVisibility(View.GONE);
                    videoFrame.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            loadingBar.setVisibility(View.GONE);
                            // start followed at once by pause leaves the video loaded and paused,
                            // with the controller visible. The scroll is then reset to the top.
                            videoView.start();
                            videoView.requestFocus();
                            videoView.pause();
                            mediaController.show();
                            scrollView.scrollTo(0, 0);
                        }
                    });

                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (destroyed) {
                                return;
                            }
                            // In this branch completion only re-shows the controller, and the
                            // video frame stays on screen.
                            mediaController.show();
                        }
                    });
                }
            }
        } else {
            // Reached when the list is null or empty. Every click handler is already attached, but
            // no row is filled, and the screen navigates to the phonetic home destination.
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phonetichome, null, null);
        }
    }
}
