/*
 * Shows the unit list of the rhyme section as a fragment. When the view is created, it makes sure
 * a unit directory exists. It then either rebinds units kept from an earlier load or shows a
 * waiting popup and sends request 120. onResponse turns the reply rows into Progress items, binds
 * them through UnitAdapter and closes the popup. Tapping a locked unit opens a purchase dialog;
 * tapping an open one stores its id and name in AppState and navigates to the section list shown
 * by rhymeList.
 */
package com.nordetor.mjjqseyytbx.columns.rhyme;

import app.core.ui.PurchaseDialog;
import app.base.data.model.AppState;
import app.base.data.model.Progress;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import app.common.util.file.FileUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class rhymeHome extends BaseExerciseFragment {
    /**
     * Kept on the fragment rather than the view, so it survives view recreation and lets
     * onViewCreated skip the request. Null until the first reply that carries data.
     */
    public ArrayList<Progress> units;
    public ListView unitListView;

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the waiting popup from staying on screen after the page is left; a
        // reply arriving later finds it null and skips the dismiss.
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "RhymeHome";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videounit, container, false);
    }

    @Override
    public void onResponse(int requestCode, String msg, JSONArray data, String totalHint, byte[] bytes) {
        // Only code 120 is handled, matching the code sent in onViewCreated.
        // Responses for other codes are ignored.
        if (requestCode == 120){
            // A null payload leaves the current units untouched but still closes the popup below.
            if (data != null){
                // Each reply replaces the list instead of appending to it.
                units = new ArrayList<>();
                for(int i = 0; i < data.length(); i++){
                    JSONArray row = data.optJSONArray(i);

                    int id = row.optInt(0, 0);
                    String name = row.optString(1, "");
                    String status = row.optString(2, "");

                    String imageUrl = row.optString(3, "");
                    int step = row.optInt(4,0);
                    int current = row.optInt(5,0);

                    // Rows whose current value is 0 or less are dropped entirely.
                    if (current > 0) {
                        Progress target = new Progress();
                        // The unit id is stored in percent. The click listener copies it to
                        // AppState.rhymeUnitId for the section list.
                        target.percent = id;
                        target.label = name;
                        target.status = status;
                        target.message = imageUrl;
                        target.step = step;
                        target.current = current;
                        // total decides locking: 0 or below shows the lock and leads to the
                        // purchase dialog. Example: with neither flag set, current 1 gives total 1
                        // (open) and current 2 gives 0 (locked); since current is at least 1 here,
                        // the last branch never yields more than 1.
                        if (MainApp.autoNextInterval){
                            target.total = 102;
                        }else if (MainApp.currentBook.isLoaded){
                            target.total = 101;
                        }else {
                            target.total = 2 - current;
                        }

                        units.add(target);
                    }
                }

                if (units.size() > 0){
                    bindUnitList();
                }else {
                    Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }

            if (popupWindow != null){
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * Builds a new adapter over units on every call, so callers must make sure units is not null.
     */
    public final void bindUnitList(){
        if(units.size() > 0){
            UnitAdapter adapter = new UnitAdapter(getContext(), units);
            unitListView.setAdapter(adapter);
        }else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(null, "经典童谣");

        String unitDir = FileUtils.buildPath(new StringBuilder(), MainApp.filesDir,"/book137/unit/");

        File dirs = new File(unitDir);
        // If the directory neither exists nor can be created, the list is never set up and no
        // request is sent.
        if (dirs.exists() || dirs.mkdirs()) {

            unitListView = rootView.findViewById(R.id.lvUnitlist);

            unitListView.setOnItemClickListener(new UnitClickListener());

            // Units from an earlier load are rebound directly, so returning to this page does not
            // fetch them again.
            if (units != null && units.size() > 0){
                bindUnitList();
            }else {
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                // A focusable popup shown over the decor view covers the screen until onResponse
                // or onPause dismisses it.
                popupWindow.setFocusable(true);
                View contentView=View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(contentView);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                ApiRequest request = new ApiRequest(activity);
                request.send(String.valueOf(120), "137");
            }
        }
    }

    /**
     * Adapts the units list for unitListView, showing each label and a lock when total is 0 or
     * below; item ids are simply positions.
     */
    public static class UnitAdapter extends BaseAdapter {

        public ArrayList<Progress> units;
        public LayoutInflater inflater;
        public UnitAdapter(Context context, ArrayList<Progress> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return units.size();
        }
        @Override
        public Object getItem(int position) {
            return units.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated once and then reused; the holder stored as the view tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.tvUnitName);
                holder.lockLayout = convertView.findViewById(R.id.llLock);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Progress current = units.get(position);
            holder.nameView.setText(current.label);
            // Visibility is set in both branches because a recycled row may still carry the
            // previous item's state.
            if (current.total <= 0){
                holder.lockLayout.setVisibility(View.VISIBLE);
            }else {
                holder.lockLayout.setVisibility(View.GONE);
            }

            return convertView;
        }

        public static class ViewHolder {
            public TextView nameView;
            public LinearLayout lockLayout;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter returns the Progress itself, so the fields set in onResponse are
            // available here.
            Progress selected = (Progress) parent.getItemAtPosition(position);

            if (selected == null){
                return;
            }

            if (selected.total <= 0){
                new PurchaseDialog(activity).show();
            }else {
                activity.playClickSound();

                // percent holds the unit id (see onResponse); rhymeList reads it back to request
                // that unit's sections.
                AppState.rhymeUnitId = selected.percent;
                AppState.rhymeUnitName = selected.label;

                activity.navController.navigate(R.id.id_rhymelist, null, null);
            }
        }
    }
}
