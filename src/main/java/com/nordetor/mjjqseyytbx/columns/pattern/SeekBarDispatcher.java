package com.nordetor.mjjqseyytbx.columns.pattern;

import android.widget.SeekBar;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjjqseyytbx.columns.song.SongLine;
import com.nordetor.mjjqseyytbx.columns.song.songMain;
import com.nordetor.mjjqseyytbx.columns.textbook.TextbookMain;
import com.nordetor.mjjqseyytbx.columns.video.FilmPlayOnActivity;
import com.nordetor.mjjqseyytbx.columns.video.VideoLine;
import com.nordetor.mjjqseyytbx.columns.video.videoMain;
import com.nordetor.mjjqseyytbx.columns.wordvideo.FilmPlayPortrait;
import com.nordetor.mjjqseyytbx.utilitis.CustomVideoView;

import java.util.Locale;

public final class SeekBarDispatcher implements SeekBar.OnSeekBarChangeListener {

    public final int kind;
    /**
     * The kind value picks the screen type of target: 0 patternFollow, 1 songMain, 2 TextbookMain,
     * 3 FilmPlayOnActivity, 4 videoMain, 5 FilmPlayPortrait, and any other value rhymeMain. A
     * target of the wrong type throws ClassCastException on the first callback.
     */
    public final Object target; // kind에 따라 캐스팅되는 대상 화면

    public SeekBarDispatcher(int kind, Object target) {
        this.kind   = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 0: {
                patternFollow owner = (patternFollow) target;
                CustomVideoView vv = owner.videoView;
                // Nothing is done without a live, unreleased player and state 0. The same guard is
                // used in every video-backed case.
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.seekWithProgress(owner.videoView.duration, progress);
            } break;
            case 1: {
                songMain owner = (songMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.seekWithProgress(owner.videoView.duration, progress);
            } break;
            case 2: {
                // Progress is in milliseconds, relative to startMs. For example, 83456 becomes 83
                // s, then 1 min 23 s 456 ms, shown as "1:23.456".
                int totalSeconds = progress / 1000;
                int min          = totalSeconds / 60;
                int sec          = totalSeconds - (min * 60);
                int mss          = progress % 1000;
                String text      = String.format(
                        Locale.CHINESE, "%d:%02d.%03d", min, sec, mss);
                ((TextbookMain) target).progressText.setText(text);
            } break;
            case 3: {
                // Only drags by the user seek. Progress set by code during playback is ignored
                // here.
                if (!fromUser) return;
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                // 0-100% 프로그레스를 실제 시간으로 변환
                int seekTo = (a.mediaPlayer.getDuration() * progress) / 100;
                a.mediaPlayer.seekTo(seekTo);
            } break;
            case 4: {
                videoMain owner = (videoMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.seekWithProgress(owner.videoView.duration, progress);
            } break;
            case 5: {
                if (!fromUser) return;
                FilmPlayPortrait a = (FilmPlayPortrait) target;
                // 0-100% 프로그레스를 실제 시간으로 변환
                int seekTo = (a.mediaPlayer.getDuration() * progress) / 100;
                a.mediaPlayer.seekTo(seekTo);
            } break;
            // Every kind outside 0-5 lands here and is cast to rhymeMain.
            default: {
                rhymeMain owner = (rhymeMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }

                owner.seekWithProgress(owner.videoView.duration, progress);
            } break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0: {
                patternFollow owner = (patternFollow) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.isTracking = true;
            } break;
            case 1: {
                songMain owner = (songMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.isTracking = true;
            } break;
            case 2: {
                TextbookMain a = (TextbookMain) target;
                // Playback stops for the whole drag and restarts only in onStopTrackingTouch.
                a.stopPlayback();
            } break;
            case 3: {
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                // The pending hide is cancelled while dragging so the controls stay on screen.
                // onStopTrackingTouch posts it again after 5000 ms.
                a.handler.removeCallbacks(a.hideRunnable);
            } break;
            case 4: {
                videoMain owner = (videoMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.isTracking = true;
            } break;
            case 5: {
                FilmPlayPortrait a = (FilmPlayPortrait) target;
                // Same as case 3: the hide is held off while dragging.
                a.handler.removeCallbacks(a.hideRunnable);
            } break;
            default: {
                rhymeMain owner = (rhymeMain) target;
                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }
                owner.isTracking = true;
            } break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (kind) {
            case 0: {
                patternFollow owner = (patternFollow) target;
                // isTracking이 false면 시크하지 않습니다.
                if (!owner.isTracking) return;

                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }

                // This is cleared before the seek so that the next drag starts fresh.
                owner.isTracking = false;

                int targetMs = seekBar.getProgress();

                // 1. 텍스트 위치 파악
                int targetIndex = -1;
                TimedLine targetItem = null;
                if (owner.itemCount > 0) {
                    for (int i = 0; i < owner.itemCount; i++) {
                        TimedLine item = owner.items.get(i);
                        double startSec = item.time;
                        // A line whose time is under 0.001 s counts as starting at the video's
                        // end. The loop takes the first line that starts after targetMs, assuming
                        // lines are in time order. For example, with times 2.0, 5.5 and 9.0 and
                        // targetMs 6000, it picks index 2. If no line starts later, the selection
                        // is left unchanged.
                        int startMs = (startSec < 0.001) ? owner.videoView.duration : (int) (startSec * 1000);

                        if (targetMs < startMs) {
                            targetIndex = i;
                            targetItem = item;
                            break;
                        }
                    }
                }

                // 2. 재생 버튼 표시 후 시크
                owner.playButton.setImageResource(R.drawable.ic_pause);
                // Tag 0 goes with the pause icon, marking the button as playing after the seek.
                owner.playButton.setTag(0);
                owner.videoView.seekTo(targetMs);

                // The list is touched only when the line actually changes, so repeated seeks
                // within one line do not rebuild it.
                if (targetItem != null && targetIndex != owner.currentIndex) {
                    owner.scrollPending = true;

                    // 이전 항목 선택 해제
                    if (owner.currentIndex >= 0 && owner.currentIndex < owner.itemCount) {
                        TimedLine oldItem = owner.items.get(owner.currentIndex);
                        if (oldItem != null && oldItem.selected) {
                            oldItem.selected = false;
                        }
                    }
                    // 현재 인덱스 선택
                    owner.currentIndex = targetIndex;
                    targetItem.selected = true;

                    // This puts the chosen line at the top of the list.
                    owner.listView.setSelectionFromTop(targetIndex, 0);

                    SelectableAdapter adapter = owner.adapter;
                    adapter.selectedPosition = owner.currentIndex;
                    // The adapter must know selectedPosition before the full rebind, or the old
                    // row keeps its highlight.
                    adapter.notifyDataSetInvalidated();

                    if (owner.autoScroll) {
                        owner.scrollToItem(targetItem);
                    }
                }
            } break;
            case 1: {
                songMain owner = (songMain) target;
                // isTracking이 false면 시크하지 않습니다.
                if (!owner.isTracking) return;

                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }

                owner.isTracking = false;

                int targetMs = seekBar.getProgress();

                // 1. 텍스트 위치 파악
                int targetIndex = -1;
                SongLine targetItem = null;
                if (owner.itemCount > 0) {
                    for (int i = 0; i < owner.itemCount; i++) {
                        SongLine item = owner.items.get(i);
                        double startSec = item.time;
                        // Same lookup as in case 0: a line with time under 0.001 s counts as
                        // starting at the video's end.
                        int startMs = (startSec < 0.001) ? owner.videoView.duration : (int) (startSec * 1000);

                        if (targetMs < startMs) {
                            targetIndex = i;
                            targetItem = item;
                            break;
                        }
                    }
                }

                // 2. 재생 버튼 표시 후 시크
                owner.playButton.setImageResource(R.drawable.ic_pause);
                owner.playButton.setTag(0);
                owner.videoView.seekTo(targetMs);

                if (targetItem != null && targetIndex != owner.currentIndex) {
                    owner.scrollPending = true;

                    // 이전 항목 선택 해제
                    if (owner.currentIndex >= 0 && owner.currentIndex < owner.itemCount) {
                        SongLine oldItem = owner.items.get(owner.currentIndex);
                        if (oldItem != null && oldItem.selected) {
                            oldItem.selected = false;
                        }
                    }
                    // 현재 인덱스 선택
                    owner.currentIndex = targetIndex;
                    targetItem.selected = true;

                    owner.listView.setSelectionFromTop(targetIndex, 0);

                    SelectableAdapter adapter = owner.adapter;
                    adapter.selectedPosition = owner.currentIndex;
                    adapter.notifyDataSetInvalidated();

                    if (owner.autoScroll) {
                        owner.scrollToItem(targetItem);
                    }

                }

            } break;
            case 2: {
                int seekMs = seekBar.getProgress();
                TextbookMain a = (TextbookMain) target;
                // The seek is offset by startMs, and the remaining length is passed on. For
                // example, startMs 10000, durationMs 30000 and seekMs 12000 give seekTo(22000) and
                // a remaining length of 18000.
                a.mediaPlayer.seekTo(a.startMs + seekMs);
                a.startPlayback(a.durationMs - seekMs);
            } break;
            case 3: {
                FilmPlayOnActivity a = (FilmPlayOnActivity) target;
                // This re-arms the hide that was cancelled in onStartTrackingTouch.
                a.handler.postDelayed(a.hideRunnable, 5000);
            } break;
            case 4: {
                videoMain owner = (videoMain) target;
                // isTracking이 false면 시크하지 않습니다.
                if (!owner.isTracking) return;

                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }

                owner.isTracking = false;

                int targetMs = seekBar.getProgress();

                // 1. 텍스트 위치 파악
                int targetIndex = -1;
                VideoLine targetItem = null;
                if (owner.itemCount > 0) {
                    for (int i = 0; i < owner.itemCount; i++) {
                        VideoLine item = owner.items.get(i);
                        double startSec = item.time;
                        // Same lookup as in case 0: a line with time under 0.001 s counts as
                        // starting at the video's end.
                        int startMs = (startSec < 0.001) ? owner.videoView.duration : (int) (startSec * 1000);

                        if (targetMs < startMs) {
                            targetIndex = i;
                            targetItem = item;
                            break;
                        }
                    }
                }

                // 2. 재생 버튼 표시 후 시크
                owner.playButton.setImageResource(R.drawable.ic_pause);
                owner.playButton.setTag(0);
                owner.videoView.seekTo(targetMs);

                if (targetItem != null && targetIndex != owner.currentIndex) {
                    owner.scrollPending = true;

                    // 이전 항목 선택 해제
                    if (owner.currentIndex >= 0 && owner.currentIndex < owner.itemCount) {
                        VideoLine oldItem = owner.items.get(owner.currentIndex);
                        if (oldItem != null && oldItem.selected) {
                            oldItem.selected = false;
                        }
                    }
                    // 현재 인덱스 선택
                    owner.currentIndex = targetIndex;
                    targetItem.selected = true;

                    owner.listView.setSelectionFromTop(targetIndex, 0);

                    SelectableAdapter adapter = owner.adapter;
                    adapter.selectedPosition = owner.currentIndex;
                    adapter.notifyDataSetInvalidated();

                    if (owner.autoScroll) {
                        owner.scrollToItem(targetItem);
                    }

                }
            } break;
            case 5: {
                FilmPlayPortrait a = (FilmPlayPortrait) target;
                // Same as case 3: the hide is re-armed 5000 ms after release.
                a.handler.postDelayed(a.hideRunnable, 5000);
            } break;
            default: {
                rhymeMain owner = (rhymeMain) target;
                // isTracking이 false면 시크하지 않습니다.
                if (!owner.isTracking) return;

                CustomVideoView vv = owner.videoView;
                if(vv.player == null || owner.state != 0 || vv.released)
                {  return;  }

                owner.isTracking = false;

                int targetMs = seekBar.getProgress();

                // 1. 텍스트 위치 파악
                int targetIndex = -1;
                RhymeData.RhymeLine targetItem = null;
                if (owner.itemCount > 0) {
                    for (int i = 0; i < owner.itemCount; i++) {
                        RhymeData.RhymeLine item = owner.items.get(i);
                        double startSec = item.time;
                        // Same lookup as in case 0: a line with time under 0.001 s counts as
                        // starting at the video's end.
                        int startMs = (startSec < 0.001) ? owner.videoView.duration : (int) (startSec * 1000);

                        if (targetMs < startMs) {
                            targetIndex = i;
                            targetItem = item;
                            break;
                        }
                    }
                }

                // 2. 재생 버튼 표시 후 시크
                owner.playButton.setImageResource(R.drawable.ic_pause);
                owner.playButton.setTag(0);
                owner.videoView.seekTo(targetMs);

                if (targetItem != null && targetIndex != owner.currentIndex) {
                    owner.scrollPending = true;

                    // 이전 항목 선택 해제
                    if (owner.currentIndex >= 0 && owner.currentIndex < owner.itemCount) {
                        RhymeData.RhymeLine oldItem = owner.items.get(owner.currentIndex);
                        if (oldItem != null && oldItem.selected) {
                            oldItem.selected = false;
                        }
                    }
                    // 현재 인덱스 선택
                    owner.currentIndex = targetIndex;
                    targetItem.selected = true;

                    owner.listView.setSelectionFromTop(targetIndex, 0);

                    SelectableAdapter adapter = owner.adapter;
                    adapter.selectedPosition = owner.currentIndex;
                    adapter.notifyDataSetInvalidated();

                    if (owner.autoScroll) {
                        owner.scrollToItem(targetItem);
                    }

                }

            } break;
        }
    }
}
