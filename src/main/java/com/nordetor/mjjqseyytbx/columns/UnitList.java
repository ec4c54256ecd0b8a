package com.nordetor.mjjqseyytbx.columns;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.util.ArrayList;

import app.base.data.model.AppState;
import app.core.ui.PurchaseDialog;
import core.app.shared.common.BaseExerciseFragment;

/**
 * The book's units for one column; the navigation graph gives each use its page tag ("pageName")
 * and the page a unit opens ("next"). A tap makes the unit current and opens that page; a unit not
 * bought (userType 0 or less) shows the purchase offer instead and can't be chosen.
 * Given "levels" (the word levels asked for, e.g. "0,1,3"), the list chooses several units instead:
 * the start button keeps them (ischecked, currentBook.favoriteUnits, their ids in AppState.chosenUnitIds,
 * the levels in AppState.chosenLevels) and opens the page.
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
        activity.setBarTitles(MainApp.currentBook.bookTitle, MainApp.currentBook.bookSubtitle);
        ArrayList<BookInfo.UnitInfo> units = MainApp.currentBook.units == null ? new ArrayList<>() : MainApp.currentBook.units;
        ArrayList<String> names = new ArrayList<>();
        for (BookInfo.UnitInfo unit : units) names.add(unit.fullName);
        ListView list = view.findViewById(R.id.lvUnits);
        String levels = requireArguments().getString("levels");
        list.setAdapter(new ArrayAdapter<>(activity, levels == null ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, names));
        if (levels != null) {
            chooseUnits(view, list, units, levels);
            return;
        }
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (units.get(position).userType <= 0) {
                new PurchaseDialog(activity).show();
                return;
            }
            activity.playClickSound();
            MainApp.currentBook.currentUnit = units.get(position);
            // the units a page offers as "next unit" or in its unit menu, and where this one stands
            MainApp.currentBook.favoriteUnits = units;
            MainApp.currentBook.lastUnitId = position;
            activity.navController.navigate(requireArguments().getInt("next"), null, null);
        });
    }

    private void chooseUnits(View view, ListView list, ArrayList<BookInfo.UnitInfo> units, String levels) {
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < units.size(); i++) list.setItemChecked(i, units.get(i).ischecked);
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (units.get(position).userType > 0) return;
            list.setItemChecked(position, false);
            new PurchaseDialog(activity).show();
        });
        Button start = view.findViewById(R.id.btStart);
        start.setVisibility(View.VISIBLE);
        start.setOnClickListener(v -> {
            ArrayList<BookInfo.UnitInfo> chosen = new ArrayList<>();
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < units.size(); i++) {
                units.get(i).ischecked = list.isItemChecked(i);
                if (!units.get(i).ischecked) continue;
                chosen.add(units.get(i));
                ids.append(ids.length() == 0 ? "" : ",").append(units.get(i)._id);
            }
            if (chosen.isEmpty()) {
                Toast.makeText(activity, "请先选择单元。", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.playClickSound();
            MainApp.currentBook.favoriteUnits = chosen;
            AppState.chosenUnitIds = ids.toString();
            AppState.chosenLevels = levels;
            activity.navController.navigate(requireArguments().getInt("next"), null, null);
        });
    }
}
