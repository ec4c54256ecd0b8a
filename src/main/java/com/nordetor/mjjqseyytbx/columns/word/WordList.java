package com.nordetor.mjjqseyytbx.columns.word;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.audio.util.convert.AudioConverter;
import app.base.data.model.Book;
import app.base.data.model.BookPage;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The current unit's words. They are asked for once (funcid 110) with the learner's scores and
 * kept in the unit's m_wordlist; their sound and picture files are fetched into the book's audio
 * and img folders, then the list shows. A tap makes the word the one studied and opens the word hub.
 */
public class WordList extends BaseExerciseFragment {
    public BookInfo.UnitInfo unitInfo;
    public String requestTag;
    public int downloads;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unitInfo = MainApp.currentBook.currentUnit;
        activity.setBarTitles(unitInfo.fullName, "单词学习");
        if (unitInfo.m_wordlist == null)
            requestTag = new ApiRequest(activity).send(String.valueOf(110), String.valueOf(unitInfo._id));
        else
            showWords();
    }

    /**
     * A row: [id, word, phonetic, meaning, sound, its URL, second sound, its URL, read, write,
     * exercise 1 and exercise 2 scores (x10; -1 for an exercise the word has not), pages]; a page:
     * [screen (sortOrder), "stem^hint", "answer^", pictures, sound, picture URLs, sound URL], the
     * pictures one a line.
     */
    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] raw) {
        if (funcId != 110 || destroyed || !tag.equals(requestTag) || data == null) return;
        String dir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId;
        ArrayList<Book> words = new ArrayList<>();
        int questions = 0;
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            Book word = new Book();
            word.rating = row.optInt(0);
            word.publisher = row.optString(1);
            word.edition = row.optString(2);
            word.language = row.optString(3);
            word.fileSize = fetch(row.optString(4), row.optString(5), dir + "/audio/");
            word.filePath = fetch(row.optString(6), row.optString(7), dir + "/audio/");
            word.wordCount = row.optInt(8);
            word.readPercent = row.optInt(9);
            word.versionNo = row.optInt(10, -1);
            word.seriesId = row.optInt(11, -1);
            word.chapterCount = AudioConverter.toScore(word.wordCount / 10.);
            word.favCount = AudioConverter.toScore(word.readPercent / 10.);
            word.sourceId = word.versionNo < 0 ? -1 : AudioConverter.toScore(word.versionNo / 10.);
            word.publisherId = word.seriesId < 0 ? -1 : AudioConverter.toScore(word.seriesId / 10.);
            word.pages = new ArrayList<>();
            JSONArray pages = row.optJSONArray(12);
            for (int p = 0; pages != null && p < pages.length(); p++) {
                JSONArray item = pages.optJSONArray(p);
                BookPage page = new BookPage();
                page.sortOrder = item.optInt(0);
                page.subtitle = item.optString(1);
                page.title = item.optString(2);
                page.author = item.optString(3);
                String[] pictures = page.author.split("\r\n"), urls = item.optString(5).split("\r\n");
                for (int n = 0; n < pictures.length && n < urls.length; n++) fetch(pictures[n], urls[n], dir + "/img/");
                page.content = fetch(item.optString(4), item.optString(6), dir + "/audio/");
                word.pages.add(page);
            }
            questions += word.pages.size() + 2;
            words.add(word);
        }
        unitInfo.m_wordlist = words;
        unitInfo.m_questionCount = questions;
        if (downloads == 0) showWords();
    }

    /** Fetches url as folder/name unless that file is there; returns name. */
    public String fetch(String name, String url, String folder) {
        if (name.isEmpty() || name.contains("/") || url.length() <= 2 || new File(folder + name).isFile()) return name;
        new File(folder).mkdirs();
        downloads++;
        new DownloadTask(bitmap -> {
            if (--downloads == 0 && !destroyed && unitInfo.m_wordlist != null) showWords();
        }, false).executeOnExecutor(ApiRequest.EXECUTOR, url, folder + name);
        return name;
    }

    public void showWords() {
        ArrayList<String> names = new ArrayList<>();
        for (Book word : unitInfo.m_wordlist) names.add(word.publisher + "　" + word.edition);
        ListView list = rootView.findViewById(R.id.lvWords);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> {
            activity.playClickSound();
            unitInfo.StudyingIndex = position;
            activity.navController.navigate(R.id.id_wordmain, null, null);
        });
    }
}
