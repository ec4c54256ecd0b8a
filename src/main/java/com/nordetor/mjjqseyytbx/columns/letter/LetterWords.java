/*
 * Sends funcid 150 with the current unit's id when the view is created. onResponse turns each
 * returned item into a Book, starts background downloads of its two sounds, and fills the list
 * with word-and-meaning labels. The whole list and the tapped position are written to AppState
 * only when a row is tapped, just before navigating.
 */
package com.nordetor.mjjqseyytbx.columns.letter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.base.data.model.AppState;
import app.base.data.model.Book;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;

/**
 * The current unit's letters and words (funcid 150). Their two sounds are fetched into the book's
 * audio folder, where LetterMain plays them; a tap hands the list and the tapped position to
 * LetterMain (AppState.recentBooks, AppState.selectedPos) and opens it.
 */
public class LetterWords extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "LetterWords";
        return inflater.inflate(R.layout.fragment_unitlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.currentUnit.fullName, "趣学字母");
        // The reply arrives in onResponse below, which acts only on funcid 150.
        new ApiRequest(activity).send(String.valueOf(150), String.valueOf(MainApp.currentBook.currentUnit._id));
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] raw) {
        // The destroyed check keeps a late reply from starting downloads or touching the views of
        // a page that is gone.
        if (funcId != 150 || data == null || destroyed) return;
        String audioDir = MainApp.filesDir + "/book" + MainApp.currentBook.bookId + "/audio/";
        // The downloads write straight into this folder, so it has to exist first; mkdirs also
        // creates any missing parent folders.
        new File(audioDir).mkdirs();
        ArrayList<Book> words = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            Book word = new Book();
            // Book is used only as a carrier. The item's id, type, word, meaning and phonetic go
            // to rating, bookType, publisher, language and edition. The two sound file names go to
            // filePath and fileSize. The image, brush and video names and their URLs go to the
            // remaining fields.
            word.rating = item.optInt("id");
            word.bookType = item.optInt("type");
            word.publisher = item.optString("word");
            word.language = item.optString("meaning");
            word.edition = item.optString("phonetic");
            word.filePath = item.optString("audio0");
            word.fileSize = item.optString("audio1");
            word.downloadUrl = item.optString("image");
            word.extension = item.optString("imageUrl");
            word.shortDesc = item.optString("brush");
            word.bookTitle = item.optString("brushUrl");
            word.fileHash = item.optString("video");
            word.fileType = item.optString("videoUrl");
            // Only the two sounds are fetched here: each file is named by audio0 or audio1 and
            // downloaded from audio0Url or audio1Url. Images, brushes and videos are just stored.
            fetch(item.optString("audio0Url"), audioDir, word.filePath);
            fetch(item.optString("audio1Url"), audioDir, word.fileSize);
            words.add(word);
            // For example, word "cat" with meaning "猫|小猫" shows as "cat  猫 小猫": two spaces after
            // the word, and every "|" turned into a space.
            names.add(word.publisher + "  " + word.language.replace("|", " "));
        }
        ListView list = rootView.findViewById(R.id.lvUnits);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> {
            activity.playClickSound();
            // words and names were filled in the same order, so position indexes both. Each tap
            // publishes the same list built from this reply.
            AppState.recentBooks = words;
            AppState.selectedPos = position;
            activity.navController.navigate(R.id.id_lettermain, null, null);
        });
    }

    /** Downloads url into dir/name unless that file is there. */
    private static void fetch(String url, String dir, String name) {
        // An empty name means there is no file to fetch. A file already at that path is not
        // downloaded again.
        if (name.isEmpty() || new File(dir + name).isFile()) return;
        // The task has no done listener and runs on ApiRequest.EXECUTOR, so nothing here waits for
        // it. Its arguments are the URL and the destination path.
        new DownloadTask(null, false).executeOnExecutor(ApiRequest.EXECUTOR, url, dir + name);
    }
}
