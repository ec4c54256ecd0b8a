/*
 * Shows the sections of one unit as a fragment, using the unit id and name that rhymeHome left in
 * AppState. On first creation it shows a waiting popup and sends request 80 with that id. In
 * onResponse it turns each row into a map of named fields, which a SimpleAdapter binds to the row
 * layout through SectionViewBinder. A UserType on each row decides whether the row is locked,
 * marked with a free label or plain. Tapping an unlocked section stores its position, its name and
 * the whole row list in AppState, then navigates to rhymeMain.
 */
package com.nordetor.mjjqseyytbx.columns.rhyme;

import app.core.ui.PurchaseDialog;
import app.base.data.model.AppState;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import app.audio.util.convert.AudioConverter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Lists the sections of the unit picked in rhymeHome, identified by AppState.rhymeUnitId. They are
 * fetched with code 80.
 */
public class rhymeList extends BaseExerciseFragment {
    public ListView sectionListView;

    /**
     * Created just before the request is sent and filled only by onResponse; it outlives the view,
     * so later visits rebind it without a request.
     */
    public ArrayList<HashMap<String, Object>> sectionData;

    @Override
    public void onPause() {
        super.onPause();
        destroyed = true;
        // The waiting popup is closed when the page is paused so it never stays over another page.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "RhymeList";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_videolist, container, false);
    }

    @Override
    public void onResponse(int requestCode, String msg, JSONArray data, String totalHint, byte[] bytes) {
        // Only code 80 is handled, matching the request sent in onViewCreated.
        if (requestCode == 80){
            // A null payload still closes the popup.
            if (data != null){
                // Rows are appended, not replaced, so the list starts empty from onViewCreated.
                for(int i = 0; i < data.length(); i++){
                    JSONArray row = data.optJSONArray(i);

                    int id = row.optInt(0, 0);
                    String name = row.optString(1, "");

                    String url = row.optString(3, "");

                    String fileName = row.optString(2, "");
                    int mediatype = row.optInt(4, 0);
                    String script = row.optString(5, "");
                    int part = row.optInt(6, 0);
                    String subName = row.optString(7, "");

                    // With neither flag set, only the first row (i 0) keeps userType 1 and every
                    // later row gets 0, which means locked; either flag gives all rows 102 or 101.
                    int userType = 1;
                    if (MainApp.autoNextInterval){
                        userType = 102;
                    }else if (MainApp.currentBook.isLoaded){
                        userType = 101;
                    }else {
                        if (i >= 1){
                            userType = 0;
                        }
                    }

                    // These keys must match the from array in bindSectionList and the lookups in
                    // SectionClickListener.
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("VideoID", id);
                    map.put("VideoName", name);
                    map.put("SubName", subName);
                    map.put("FileName", fileName);
                    map.put("FileURL", url);
                    map.put("MediaType", mediatype);
                    map.put("UserType", userType);
                    map.put("Script", script);
                    map.put("Part", part);

                    sectionData.add(map);
                }

                // Binding happens even when the reply has no rows, which leaves an empty list.
                bindSectionList();
            }

            if (popupWindow != null){
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * UserType goes to the RelativeLayout rlSection as an Integer and the two names go to text
     * views; the binder below handles both cases.
     */
    public final void bindSectionList(){
        // 生成适配器的Item和动态数组对应的元素

        SimpleAdapter adapter = new SimpleAdapter(activity, sectionData, R.layout.item_videosection,
                new String[] {"UserType", "VideoName", "SubName"},
                new int[] {R.id.rlSection, R.id.tvSectionName, R.id.tvSubName});

        adapter.setViewBinder(new SectionViewBinder());

        sectionListView.setAdapter(adapter);

        // The click listener is set together with the adapter, so it only becomes active once data
        // is bound.
        sectionListView.setOnItemClickListener(new SectionClickListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The unit name set by rhymeHome becomes the second bar title.
        activity.setBarTitles("经典童谣", AppState.rhymeUnitName);

        sectionListView = rootView.findViewById(R.id.lvSectionlist);

        if (sectionData != null && sectionData.size() > 0){
            bindSectionList();
        }else {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView=View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            sectionData = new ArrayList<>();
            ApiRequest request = new ApiRequest(activity);
            request.send(String.valueOf(80), "137", String.valueOf(AppState.rhymeUnitId));
        }
    }

    /**
     * Returning true tells SimpleAdapter the view is handled; false falls back to its default
     * binding.
     */
    public static class SectionViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if (view instanceof TextView && data instanceof String) {
                TextView tv = (TextView)view;
                tv.setText((String)data);
                return true;
            }
            if (view instanceof RelativeLayout && data instanceof Integer) {
                RelativeLayout rl = (RelativeLayout)view;
                int type = (Integer)data;
                ImageView imageView = rl.findViewById(R.id.ivLock);
                TextView textView = rl.findViewById(R.id.tvFree);

                // Example: type 0 gives the dark background and the lock icon, 1 shows the free
                // label, and 101 or 102 show neither.
                if (type == 0) {
                    rl.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimaryDark));
                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                }else{
                    rl.setBackgroundColor(MainApp.app.getResources().getColor(R.color.colorPrimary));
                    imageView.setVisibility(View.GONE);
                    if (type < 100){
                        textView.setVisibility(View.VISIBLE);
                    }else {
                        textView.setVisibility(View.GONE);
                    }
                }
                return true;
            }
            return false;
        }
    }

    public class SectionClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // SimpleAdapter yields the map stored in sectionData at this position.
            HashMap<String, Object> row = (HashMap<String, Object>) parent.getItemAtPosition(position);
            if (row == null){
                return;
            }else if(AudioConverter.parseInt(String.valueOf(row.get("UserType")), 0) <= 0){
                new PurchaseDialog(activity).show();
                return;
            }else {
                activity.playClickSound();

                // The next page gets the full section list plus the tapped position rather than a
                // single row.
                AppState.lastIndex = position;
                AppState.rhymeVideoName = (String) row.get("VideoName");
                AppState.rowData = sectionData;
                activity.navController.navigate(R.id.id_rhymemain, null, null);
            }
        }
    }
}
