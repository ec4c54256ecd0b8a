/*
 * Sends funcid 151 without arguments when the view is created, and lists each reply entry's
 * "symbol" string. The reply is kept by the click handler and parsed further only on a tap. A tap
 * builds a new list: item 0 is the symbol itself and each later item one example. That list
 * replaces AppState.books before navigating, so AppState.books always holds the last tapped
 * symbol.
 */
package com.nordetor.mjjqseyytbx.columns.phonetic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.base.data.model.AppState;
import app.base.data.model.Book;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;

/**
 * The book's phonetic symbols (funcid 151). A tap puts the symbol (its tips and teaching video)
 * and its example words (text, marked text and their two clips) into AppState.books, as
 * PhoneticMain reads them, and opens PhoneticMain.
 */
public class PhoneticHome extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PhoneticHome";
        return inflater.inflate(R.layout.fragment_unitlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.bookTitle, "国际音标");
        new ApiRequest(activity).send(String.valueOf(151));
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] raw) {
        // The destroyed check stops a late reply from touching views of a page that is gone.
        if (funcId != 151 || data == null || destroyed) return;
        ArrayList<String> names = new ArrayList<>();
        // Labels are added in reply order, so list position p reads entry p of data on a tap.
        for (int i = 0; i < data.length(); i++) names.add(data.optJSONObject(i).optString("symbol"));
        ListView list = rootView.findViewById(R.id.lvUnits);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            activity.playClickSound();
            JSONObject symbol = data.optJSONObject(position);
            ArrayList<Book> items = new ArrayList<>();
            // The head item uses publisher for the symbol, description for the tips, and fileHash
            // and fileType for the video name and URL.
            Book head = new Book();
            head.publisher = symbol.optString("symbol");
            head.description = symbol.optString("tips");
            head.fileHash = symbol.optString("video");
            head.fileType = symbol.optString("videoUrl");
            items.add(head);
            JSONArray examples = symbol.optJSONArray("examples");
            // optJSONArray gives null when "examples" is missing or not an array. The check in the
            // loop condition then leaves a list holding only the head item.
            for (int i = 0; examples != null && i < examples.length(); i++) {
                JSONObject example = examples.optJSONObject(i);
                Book row = new Book();
                // Each example's word goes to publisher. Its clip file and URL go to fileSize and
                // searchName, its marked text to edition, and the marked clip file and URL to isbn
                // and bookId. Nothing is downloaded here.
                row.publisher = example.optString("word");
                row.fileSize = example.optString("audio");
                row.searchName = example.optString("audioUrl");
                row.edition = example.optString("marked");
                row.isbn = example.optString("markedAudio");
                row.bookId = example.optString("markedAudioUrl");
                items.add(row);
            }
            AppState.books = items;
            activity.navController.navigate(R.id.id_phoneticmain, null, null);
        });
    }
}
