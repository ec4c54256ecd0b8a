/*
 * Lists the books the server returns for function 51 and switches the app to the one tapped.
 * onViewCreated sends the request; onResponse ignores other functions, a null reply or a destroyed
 * page, then shows each book's second and third values as one row. A tap saves the book's first
 * value as the current book, finishes all activities and starts Advert with hasadv 0.
 */
package com.nordetor.mjjqseyytbx.columns;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.Advert;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.util.ArrayList;

import org.json.JSONArray;

import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;

/** Book selection: the server's books (funcid 51); a tap keeps the choice and reloads through Advert. */
public class SelectBook extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "SelectBook";
        return inflater.inflate(R.layout.fragment_selectbook, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles("选择课本", "");
        new ApiRequest(activity).send(String.valueOf(51));
    }

    @Override
    public void onResponse(int funcId, String tag, JSONArray data, String message, byte[] raw) {
        if (funcId != 51 || data == null || destroyed) return;
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONArray book = data.optJSONArray(i);
            // Each book is an array: index 0 is the id saved on a tap, indexes 1 and 2 the text
            // shown, joined by two spaces, e.g. "Book" and "Grade 3" give "Book  Grade 3".
            titles.add(book.optString(1) + "  " + book.optString(2));
        }
        ListView list = rootView.findViewById(R.id.lvBooks);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener((parent, row, position, id) -> {
            activity.playClickSound();
            // position indexes data directly, since the rows were added in the reply's order.
            BookInfo.saveCurBook(activity, data.optJSONArray(position).optInt(0));
            MainApp.app.finishAllActivities();
            Intent advert = new Intent(activity.getApplicationContext(), Advert.class);
            advert.putExtra("hasadv", 0);
            activity.startActivity(advert);
        });
    }
}
