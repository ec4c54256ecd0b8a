package com.nordetor.mjjqseyytbx.columns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.util.ArrayList;

import core.app.shared.common.BaseExerciseFragment;

/**
 * The book's units for one column; the navigation graph gives each use its page tag ("pageName")
 * and the page a unit opens ("next"). A tap makes the unit current and opens that page.
 */
public class UnitList extends BaseExerciseFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = requireArguments().getString("pageName");
        return inflater.inflate(R.layout.fragment_unitlist, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.selectHint, MainApp.currentBook.noBookHint);
        ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units == null ? new ArrayList<>() : MainApp.currentBook.units;
        ArrayList<String> names = new ArrayList<>();
        for (BookInfo.UnitInfo unit : units) names.add(unit.fullName);
        ListView list = view.findViewById(R.id.lvUnits);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, row, position, id) -> {
            activity.playClickSound();
            MainApp.currentBook.currentUnit = units.get(position);
            // the units a page offers as "next unit" or in its unit menu, and where this one stands
            MainApp.currentBook.favoriteUnits = units;
            MainApp.currentBook.lastUnitId = position;
            activity.navController.navigate(requireArguments().getInt("next"), null, null);
        });
    }
}
