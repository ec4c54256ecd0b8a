/*
 * Builds the screen that begins a unit's exercise session: it fetches an exercise list from the
 * server, downloads the images and audio the exercises need, and unlocks the action buttons once
 * loading is done. onViewCreated shows a loading popup and fires one or two requests, whose
 * replies arrive in onResponse. onResponse turns each accepted row into a BookPage and passes
 * missing media to downloadFile, which raises totalDownloads; each finished download raises
 * loadedCount. finishLoading runs only when loadedCount has reached totalDownloads and both
 * listLoaded and hasExerList are true. While popupWindow is non-null, the back and menu taps are
 * ignored, and the buttons stay disabled until finishLoading runs.
 */
package com.nordetor.mjjqseyytbx.columns.exercise;

import app.base.data.model.BookPage;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;
import app.common.util.file.FileUtils;
import app.audio.util.convert.AudioConverter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment for the exercise start screen; its state lives in public fields that the response
 * handler, the download callbacks and the click listeners all read and write.
 */
public class exerStart extends BaseExerciseFragment {

    /**
     * Picks the exercise screen from the sortOrder of the first entry in the unit's m_exerlist, so
     * the list must be non-empty before this is called. Types 1 to 9, 14, 15 and 16 each have
     * their own destination, while 11 and 13 share one. Any other value, including 10 and 12,
     * returns without navigating and leaves the user on this screen.
     */
    public static void navigateToExerType(exerStart exerStartFrag) {
        NavController n;
        int destId;
        switch (exerStartFrag.unitInfo.m_exerlist.get(0).sortOrder) {
            case 1:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype1;
                break;
            case 2:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype2;
                break;
            case 3:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype3;
                break;
            case 4:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype4;
                break;
            case 5:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype5;
                break;
            case 6:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype6;
                break;
            case 7:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype7;
                break;
            case 8:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype8;
                break;
            case 9:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype9;
                break;
            case 11:
            case 13:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype11;
                break;
            case 14:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype14;
                break;
            case 15:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype15;
                break;
            case 16:
                n = exerStartFrag.activity.navController;
                destId = R.id.id_exertype16;
                break;
            default:
                return;
        }
        // Both arguments after destId are null, so no arguments or nav options go with the
        // destination.
        n.navigate(destId, null, null);
    }

    public Button startButton;
    public Button tryAgainButton;
    public Button checkButton;

    /**
     * Number of downloads finished so far; it is compared with totalDownloads to decide when
     * loading is complete.
     */
    public int loadedCount;
    /**
     * Raised by downloadFile before each task starts, so the total is never below the number that
     * can finish.
     */
    public int totalDownloads;
    /**
     * Becomes true once the fresh list reply (request 128) has been parsed.
     */
    public boolean listLoaded;
    /**
     * True when the unit already had exercises, or once the last saved list reply (request 127)
     * has arrived; the retry and check buttons ignore taps while it is false.
     */
    public boolean hasExerList;

    public String imagePath;
    public String audioPath;

    /**
     * Names of files already in the image folder, plus names queued during this load; a name in
     * this list is never downloaded a second time.
     */
    public List<String> doneImageNames;
    public List<String> doneAudioNames;

    public ProgressBar progressBar;
    /**
     * Exercises parsed from the fresh list reply; they become the unit's m_exerlist only when the
     * start button is tapped.
     */
    public ArrayList<BookPage> parsedExercises;

    /**
     * Captured once when the fragment is built, so a later change to
     * MainApp.currentBook.currentUnit does not reach this instance.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    @Override
    public void onDestroyView() {
        // The popup is dismissed here so it does not stay on screen after the view is gone.
        destroyed = true;
        PopupWindow pw = this.popupWindow;
        if (pw != null) {
            pw.dismiss();
            this.popupWindow = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean isSpecialUnit = unitInfo._id == 0xfffffe70;
        this.activity.setBarTitles(!isSpecialUnit ? "" : "", "");
        // The loading popup cannot take focus or touches, so it only shows progress; because
        // popupWindow stays non-null until finishLoading, the back and menu listeners ignore taps
        // during loading.
        PopupWindow pw = new PopupWindow();
        this.popupWindow = pw;
        pw.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setFocusable(false);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setTouchable(false);
        // The progress bar starts at 0; its maximum is set to totalDownloads once each list reply
        // has been parsed.
        View loadingView = View.inflate(requireContext(), R.layout.popwindow_loading, null);
        this.progressBar = loadingView.findViewById(R.id.pbLoading);
        this.progressBar.setProgress(0);
        this.popupWindow.setContentView(loadingView);
        this.popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        this.parsedExercises = new ArrayList<>();
        // Image and audio folders sit under the app files folder, in a subfolder per book id;
        // downloadFile accepts only targets that resolve inside one of these two folders.
        this.imagePath = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/img/");
        this.audioPath = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/audio/");
        // Snapshots of the files already on disk, so media from earlier sessions is not fetched
        // again.
        this.doneImageNames = AudioConverter.listFileNames(this.imagePath);
        this.doneAudioNames = AudioConverter.listFileNames(this.audioPath);
        this.totalDownloads = 0;
        this.loadedCount = 0;
        // With no stored exercises, the unit's last saved list is requested; onResponse handles
        // that reply as request 127 and sets hasExerList there.
        if (this.unitInfo.m_exerlist == null || this.unitInfo.m_exerlist.size() == 0) {
            this.hasExerList = false;
            ApiRequest lastExerTask = new ApiRequest(this.activity);
            HashMap<String, String> params = FileUtils.mapOf("funcid", String.valueOf(127));
            FileUtils.sendRequest(MainApp.currentBook.currentUnit._id, params, "unitid", lastExerTask, params);
            lastExerTask.method = 1;
            lastExerTask.url = "https://app.courseware.example/v3/exerdata/getlastexer";
            // The request runs on ApiRequest's shared executor, so its reply may arrive before or
            // after the reply to the exercise list request.
            lastExerTask.executeOnExecutor(ApiRequest.EXECUTOR, new String[0]);
        } else {
            this.hasExerList = true;
        }
        // The fresh exercise list is always requested, whether or not the unit already has
        // exercises; its reply is handled as request 128.
        this.listLoaded = false;
        ApiRequest exerListTask = new ApiRequest(this.activity);
        HashMap<String, String> listParams = FileUtils.mapOf("funcid", String.valueOf(128), "marketid", "");
        listParams.put("bookid", String.valueOf(MainApp.currentBook.bookId));
        // The unit id and a type value of 0 are added to the parameters through FileUtils.putFrom
        // before the remaining fixed keys.
        FileUtils.putFrom(MainApp.currentBook.currentUnit._id, listParams, "unitid", "type", "0");
        listParams.put("typelist", "");
        listParams.put("count", "20");
        listParams.put("random", "1");
        exerListTask.setParams(listParams);
        exerListTask.method = 1;
        exerListTask.url = "https://app.courseware.example/v3/exerdata/exerlist";
        exerListTask.executeOnExecutor(ApiRequest.EXECUTOR, new String[0]);
        final TextView title = this.rootView.findViewById(R.id.tvTitle);
        this.startButton = this.rootView.findViewById(R.id.btStart);
        this.checkButton = this.rootView.findViewById(R.id.btCheck);
        title.setText(this.unitInfo.fullName);
        // Records the current unit's full name under a key built from ItemStudied and the
        // activity's functionIndex, so each function index keeps its own last studied item.
        SharedPreferences.Editor prefs = FileUtils.openPrefsEditor(this.activity, "", Context.MODE_PRIVATE);
        String key = FileUtils.newBuilder("ItemStudied").append(this.activity.functionIndex).toString();
        String unitName = FileUtils.newBuilder("").append(this.unitInfo.fullName).append("").toString();
        prefs.putString(key, unitName);
        prefs.apply();
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Back is ignored while the loading popup is still showing.
                if (exerStart.this.popupWindow != null) return;
                exerStart.this.activity.playClickSound();
                exerStart.this.activity.navController.navigate(R.id.id_exerciseunit, null, null);
            }
        });
        this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new UnitMenuListener());
        // The start button stays disabled until finishLoading enables it.
        this.startButton.setEnabled(false);
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exerStart.this.activity.playClickSound();
                // The fresh list replaces any last saved list on the unit before the session
                // starts.
                exerStart.this.unitInfo.m_exerlist = exerStart.this.parsedExercises;
                // Report the chosen exercise ids to the server
                HashMap<String, String> initParams = new HashMap<>();
                initParams.put("unitid", String.valueOf(exerStart.this.unitInfo._id));
                int size = exerStart.this.parsedExercises.size();
                initParams.put("size", String.valueOf(size));
                // Each exercise's server index goes under a key made by FileUtils.withIndex from
                // item and its 0-based position; for three exercises, size is 3 and positions 0 to
                // 2 are sent.
                for (int i = 0; i < size; i++) {
                    BookPage page = exerStart.this.parsedExercises.get(i);
                    initParams.put(FileUtils.withIndex("item", i), String.valueOf(page.index));
                }
                ApiRequest initTask = new ApiRequest(exerStart.this.activity);
                FileUtils.sendRequest(129, initParams, "funcid", initTask, initParams);
                initTask.method = 1;
                initTask.url = "https://app.courseware.example/v3/exerdata/exerinit";
                initTask.executeOnExecutor(ApiRequest.EXECUTOR, new String[0]);
                // With an empty fresh list, the exercise ids are still posted, but the study state
                // is not reset and no navigation happens.
                if (exerStart.this.unitInfo.m_exerlist.size() > 0) {
                    // Study state is reset to the first exercise, state 0 and the current time
                    // before navigating, because the exercise screens read these fields from the
                    // shared unit.
                    exerStart.this.unitInfo.StudyingIndex = 0;
                    exerStart.this.unitInfo.m_Exerstate = 0;
                    exerStart.this.unitInfo.m_ExerStarttime = new Date();
                    exerStart.navigateToExerType(exerStart.this);
                }
            }
        });
        // Retry reuses the exercises already on the unit, either the last saved list or the stored
        // one, rather than the fresh list.
        this.tryAgainButton = this.rootView.findViewById(R.id.btTryagain);
        this.tryAgainButton.setEnabled(false);
        this.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!exerStart.this.hasExerList) return;
                exerStart.this.activity.playClickSound();
                // An empty list makes the tap a no-op apart from the click sound; the do-while
                // loop runs only because exerCount is above 0.
                int exerCount = exerStart.this.unitInfo.m_exerlist.size();
                if (exerCount > 0) {
                    int j = 0;
                    do {
                        BookPage pg = exerStart.this.unitInfo.m_exerlist.get(j);
                        // Clearing each page's progress, group, parent and lock restarts every
                        // exercise from scratch before the first exercise screen is opened.
                        pg.progress = -1;
                        pg.parentId = "";
                        pg.groupId = -1;
                        pg.locked = false;
                        j++;
                    } while (j < exerCount);
                    exerStart.this.unitInfo.StudyingIndex = 0;
                    exerStart.this.unitInfo.m_Exerstate = 0;
                    exerStart.this.unitInfo.m_ExerStarttime = new Date();
                    exerStart.navigateToExerType(exerStart.this);
                }
            }
        });
        // Check opens the finish screen for the existing list and then marks the unit's exercise
        // state as 1.
        this.checkButton.setEnabled(false);
        this.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!exerStart.this.hasExerList) return;
                exerStart.this.activity.playClickSound();
                exerStart.this.activity.navController.navigate(R.id.id_exerfinish, null, null);
                exerStart.this.unitInfo.m_Exerstate = 1;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageName is set before inflating so the base fragment has it from the start.
        this.pageName = "ExerStart";
        return inflater.inflate(R.layout.fragment_exerstart, container, false);
    }

    /**
     * Handles replies to the two list requests; the request code chooses the branch, and replies
     * with any other code are ignored.
     */
    @Override
    public void onResponse(int requestCode, String errorMessage, JSONArray data, String encryptedData, byte[] audioBytes) {
        JSONArray row;
        // 127: the unit's last saved exercise list
        if (requestCode == 127) {
            // A null or empty reply leaves m_exerlist unchanged, but hasExerList still becomes
            // true below so that loading can finish.
            if (data != null) {
                int itemCount = data.length();
                if (itemCount > 0) {
                    // The saved list is rebuilt from scratch rather than appended to.
                    this.unitInfo.m_exerlist = new ArrayList<>();
                    int index = 0;
                    int i = 0;
                    while (true) {
                        if (i >= itemCount) {
                            break;
                        }
                        // Each row is a positional array: 0 index, 1 type, 2 to 10 text fields and
                        // media names, 7 the audio URL, and 11 to 13 saved progress, group and
                        // parent, with defaults of -1, 0 and "-1" when these are absent.
                        row = data.optJSONArray(i);
                        int idx = row.optInt(0, 0);
                        int exerType = row.optInt(1, 0);
                        // Rows whose type is above 9 and not 11, 13, 14, 15 or 16 are skipped
                        // without using up a position, so index counts only accepted rows.
                        if (exerType <= 9 || exerType == 11 || exerType == 13 || exerType == 14 || exerType == 15 || exerType == 16) {
                            String name = row.optString(2, "");
                            String author = row.optString(3, "");
                            String imgUrls = row.optString(4, "");
                            String title = row.optString(5, "");
                            String content = row.optString(6, "");
                            String audioUrl = row.optString(7, "");
                            String createdAt = row.optString(8, "");
                            String coverPath = row.optString(9, "");
                            String note = row.optString(10, "");
                            int progress = row.optInt(11, -1);
                            int groupId = row.optInt(12, 0);
                            String parentId = row.optString(13, "-1");
                            index++;
                            BookPage page = new BookPage();
                            page.index = idx;
                            page.sortOrder = exerType;
                            page.subtitle = name;
                            page.author = author;
                            page.title = title;
                            page.content = content;
                            // url is built from the 1-based position among accepted rows; for the
                            // third accepted row, index is 3.
                            page.url = FileUtils.formatIndex("", index, "");
                            page.createdAt = createdAt;
                            page.coverPath = coverPath;
                            page.note = note;
                            page.type = parsedExercises.size();
                            page.progress = progress;
                            page.groupId = groupId;
                            page.parentId = parentId;
                            // The final type is the page's 0-based position in m_exerlist, which
                            // this assignment sets after the page's other fields.
                            page.type = this.unitInfo.m_exerlist.size();
                            this.unitInfo.m_exerlist.add(page);
                            // Types 1 and 15 store their audio URL in the image folder under the
                            // content name. Type 2 fetches images and audio, types 3, 4, 7, 8 and
                            // 11 fetch audio only, and type 6 fetches images only. Every other
                            // accepted type downloads nothing.
                            if (exerType != 1 && exerType != 15) {
                                if (exerType == 2) {
                                    if (!TextUtils.isEmpty(author) && !TextUtils.isEmpty(imgUrls)) {
                                        // Image names and image URLs are both split on CRLF and
                                        // paired by position, so name k is used as the file name
                                        // for URL k.
                                        String[] authors = author.split("\r\n");
                                        String[] urls = imgUrls.split("\r\n");
                                        for (int k = 0; k < urls.length; k++) {
                                            // URLs of two characters or fewer count as absent; for
                                            // URLs split into abc and -, only abc is downloaded.
                                            if (urls[k].length() > 2 && !this.doneImageNames.contains(authors[k])) {
                                                downloadFile(urls[k], this.imagePath + authors[k]);
                                                this.doneImageNames.add(authors[k]);
                                            }
                                        }
                                    }
                                    if (audioUrl.length() > 2 && !this.doneAudioNames.contains(content)) {
                                        downloadFile(audioUrl, this.audioPath + content);
                                        this.doneAudioNames.add(content);
                                    }
                                } else if (exerType != 3 && exerType != 4 && exerType != 7 && exerType != 8 && exerType != 11) {
                                    if (exerType == 6 && author != null && author.trim().length() > 0 && imgUrls != null && imgUrls.trim().length() > 0) {
                                        String[] authors = author.split("\r\n");
                                        String[] urls = imgUrls.split("\r\n");
                                        for (int k = 0; k < urls.length; k++) {
                                            if (urls[k].length() > 2 && !this.doneImageNames.contains(authors[k])) {
                                                downloadFile(urls[k], this.imagePath + authors[k]);
                                                this.doneImageNames.add(authors[k]);
                                            }
                                        }
                                    }
                                } else if (audioUrl.length() > 2 && !this.doneAudioNames.contains(content)) {
                                    downloadFile(audioUrl, this.audioPath + content);
                                    this.doneAudioNames.add(content);
                                }
                            } else if (audioUrl.length() > 2 && !this.doneImageNames.contains(content)) {
                                downloadFile(audioUrl, this.imagePath + content);
                                this.doneImageNames.add(content);
                            }
                        }
                        i++;
                    }
                }
            }
            // hasExerList is set even when no row was accepted, so the fresh list reply alone can
            // decide when loading ends.
            this.hasExerList = true;
            this.progressBar.setMax(this.totalDownloads);
            // Loading ends here only if the fresh list has already been parsed and every queued
            // download has finished.
            if (this.loadedCount >= this.totalDownloads && this.listLoaded) {
                finishLoading();
            }
            return;
        }
        // 128: a fresh exercise list for this unit
        if (requestCode != 128) return;
        // The bar is reset because this reply usually queues new downloads and raises the total.
        this.progressBar.setProgress(0);
        int index = 0;
        if (data != null) {
            int itemCount = data.length();
            for (int i = 0; i < itemCount; i++) {
                row = data.optJSONArray(i);
                int idx = row.optInt(0, 0);
                int exerType = row.optInt(1, 0);
                // Same type filter and row layout as request 127, except that columns 11 to 13 are
                // not read.
                if (exerType <= 9 || exerType == 11 || exerType == 13 || exerType == 14 || exerType == 15 || exerType == 16) {
                    String name = row.optString(2, "");
                    String author = row.optString(3, "");
                    String imgUrls = row.optString(4, "");
                    String title = row.optString(5, "");
                    String content = row.optString(6, "");
                    String audioUrl = row.optString(7, "");
                    String createdAt = row.optString(8, "");
                    String coverPath = row.optString(9, "");
                    String note = row.optString(10, "");
                    index++;
                    BookPage page = new BookPage();
                    page.index = idx;
                    page.sortOrder = exerType;
                    page.subtitle = name;
                    page.author = author;
                    page.title = title;
                    page.content = content;
                    page.url = FileUtils.formatIndex("", index, "");
                    page.createdAt = createdAt;
                    page.coverPath = coverPath;
                    page.note = note;
                    // type records the 0-based position in parsedExercises, matching the position
                    // that Start reports to the server.
                    page.type = this.parsedExercises.size();
                    this.parsedExercises.add(page);
                    // Media routing matches the request 127 branch, including types 1 and 15
                    // writing audio into the image folder.
                    if (exerType != 1 && exerType != 15) {
                        if (exerType == 2) {
                            if (!TextUtils.isEmpty(author) && !TextUtils.isEmpty(imgUrls)) {
                                String[] authors = author.split("\r\n");
                                String[] urls = imgUrls.split("\r\n");
                                for (int k = 0; k < urls.length; k++) {
                                    if (urls[k].length() > 2 && !this.doneImageNames.contains(authors[k])) {
                                        downloadFile(urls[k], this.imagePath + authors[k]);
                                        this.doneImageNames.add(authors[k]);
                                    }
                                }
                            }
                            if (audioUrl.length() > 2 && !this.doneAudioNames.contains(content)) {
                                downloadFile(audioUrl, this.audioPath + content);
                                this.doneAudioNames.add(content);
                            }
                        } else if (exerType != 3 && exerType != 4 && exerType != 7 && exerType != 8 && exerType != 11) {
                            if (exerType == 6 && author != null && author.trim().length() > 0 && imgUrls != null && imgUrls.trim().length() > 0) {
                                String[] authors = author.split("\r\n");
                                String[] urls = imgUrls.split("\r\n");
                                for (int k = 0; k < urls.length; k++) {
                                    if (urls[k].length() > 2 && !this.doneImageNames.contains(authors[k])) {
                                        downloadFile(urls[k], this.imagePath + authors[k]);
                                        this.doneImageNames.add(authors[k]);
                                    }
                                }
                            }
                        } else if (audioUrl.length() > 2 && !this.doneAudioNames.contains(content)) {
                            downloadFile(audioUrl, this.audioPath + content);
                            this.doneAudioNames.add(content);
                        }
                    } else if (audioUrl.length() > 2 && !this.doneImageNames.contains(content)) {
                        downloadFile(audioUrl, this.imagePath + content);
                        this.doneImageNames.add(content);
                    }
                }
            }
        }
        // listLoaded is set after all downloads for this reply have been queued, so a download
        // that finishes early cannot close the popup before totalDownloads is complete.
        this.listLoaded = true;
        this.progressBar.setMax(this.totalDownloads);
        ((TextView) this.rootView.findViewById(R.id.tvExerCount)).setText(String.format(Locale.CHINESE, "    本次测验共%d题。", index));
        // The session's exercise count is stored on the shared unit for later screens.
        this.unitInfo.m_exerCount = index;
        // With no downloads queued, both counters are 0, so loading ends here at once if
        // hasExerList is already true.
        if (this.loadedCount >= this.totalDownloads && this.hasExerList) {
            finishLoading();
        }
    }

    // Each finished download advances the progress bar; the last one closes the loading popup
    public final void downloadFile(String url, String dest) {
        // A target that does not resolve inside either media folder is dropped silently and is not
        // counted, so loading never waits on it.
        if (!isWithinFolder(this.imagePath, dest) && !isWithinFolder(this.audioPath, dest)) {
            return;
        }
        // Counted before the task starts, so a fast callback cannot see loadedCount reach a total
        // that is still rising.
        this.totalDownloads++;
        new DownloadTask(new DownloadTask.OnDoneListener() {
            @Override
            public void onDone(Bitmap bitmap) {
                exerStart fr = exerStart.this;
                // Each onDone call counts one download, whatever the Bitmap argument holds.
                int loaded = ++fr.loadedCount;
                fr.progressBar.setProgress(loaded);
                if (exerStart.this.loadedCount >= exerStart.this.totalDownloads) {
                    exerStart fr2 = exerStart.this;
                    // The last download closes the popup only once both list states are set;
                    // otherwise the response handler calls finishLoading later.
                    if (fr2.listLoaded && fr2.hasExerList) {
                        exerStart.this.finishLoading();
                    }
                }
            }
        }, false).executeOnExecutor(ApiRequest.EXECUTOR, url, dest);
    }

    /**
     * Resolves both paths canonically, so a name containing ../ that leaves the folder fails the
     * prefix test. The added separator means a sibling folder whose name merely starts with the
     * base name also fails. An IOException while resolving counts as outside.
     */
    private static boolean isWithinFolder(String base, String dest) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String destPath = new File(dest).getCanonicalPath();
            return destPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Dismissing the popup also re-enables the back and menu taps, which check popupWindow for
     * null.
     */
    public final void finishLoading() {
        PopupWindow pw = this.popupWindow;
        if (pw != null) {
            pw.dismiss();
            this.popupWindow = null;
        }
        // Start is always enabled here, while retry and check need a non-empty m_exerlist on the
        // unit.
        this.startButton.setEnabled(true);
        ArrayList<BookPage> list = this.unitInfo.m_exerlist;
        if (list != null && list.size() > 0) {
            this.tryAgainButton.setEnabled(true);
            this.checkButton.setEnabled(true);
        }
    }

    /**
     * Lets the user switch to another favourite unit through a popup menu.
     */
    public class UnitMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Ignored while loading, or when the book has no favourite unit list.
            if (exerStart.this.popupWindow != null) return;
            if (MainApp.currentBook.favoriteUnits == null) return;
            exerStart.this.activity.playClickSound();
            PopupMenu menu = new PopupMenu(exerStart.this.activity, view);
            Menu menuRoot = menu.getMenu();
            for (int i = 0, count = MainApp.currentBook.favoriteUnits.size(); i < count; i++) {
                BookInfo.UnitInfo unit = MainApp.currentBook.favoriteUnits.get(i);
                // Item ids are positions plus 1, so 0 is never used as an id; units whose userType
                // is 0 or below are listed but disabled.
                MenuItem item = menuRoot.add(0, i + 1, i, unit.fullName);
                if (unit.userType <= 0) {
                    item.setEnabled(false);
                }
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (exerStart.this.popupWindow != null) return false;
                    exerStart.this.activity.playClickSound();
                    // Subtracting 1 maps the item id back to the index in favoriteUnits.
                    int unitIndex = menuItem.getItemId() - 1;
                    MainApp.currentBook.currentUnit = MainApp.currentBook.favoriteUnits.get(unitIndex);
                    // lastUnitId stores the index within favoriteUnits, not the unit's own id.
                    MainApp.currentBook.lastUnitId = unitIndex;
                    // Navigating to this same destination creates a new fragment, whose unitInfo
                    // field then picks up the newly chosen currentUnit.
                    exerStart.this.activity.navController.navigate(R.id.id_exerstart, null, null);
                    return true;
                }
            });
            menu.show();
        }
    }
}
