/*
 * Lists the words of the picture book chosen in hbHome and starts word study or link play from
 * them. onViewCreated wires the buttons and then either shows an already loaded wordList or sends
 * request 135 with AppState.pictureBookId. onResponse parses the rows into Catalog objects and
 * calls showWordList, which binds WordListAdapter and the row click handler. Every path into study
 * or link play hands over the whole wordList through AppState.catalogs, and the word study page
 * also gets a start index in AppState.wordIndex.
 */
package com.nordetor.mjjqseyytbx.columns.huiben;

import app.base.data.model.AppState;
import app.base.data.model.Catalog;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class hbWordList extends BaseExerciseFragment {
    /**
     * Kept in the fragment instance, so when the view is created again onViewCreated shows it
     * without a new request; each response replaces it with a new list.
     */
    public ArrayList<Catalog> wordList;
    /**
     * Must be assigned in onViewCreated before showWordList runs, since showWordList sets its
     * adapter and click listener.
     */
    public ListView wordListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBWordlist";  // 设置页面名称
        return inflater.inflate(R.layout.fragment_hbword_list, container, false);
    }

    @Override
    public void onResponse(int requestId, String message, JSONArray data,String redo,byte[] contentBytes)  {
        // Each row is an array with column 2 the level, 4 the word, 5 the meaning, 6 the phonetic,
        // 7 the parent code, 8 the remark, 11 the path and 12 the title; absent values become 0 or
        // an empty string.
        if(requestId==135) {
            if (data != null) {
                wordList = new ArrayList<>();
                for (int index = 0; index < data.length(); index++) {
                    JSONArray subarray = data.optJSONArray(index);

                    subarray.optInt(0, 0);
                    subarray.optInt(1, 0);
                    int level = subarray.optInt(2, 0);
                    String code = subarray.optString(4, "");
                    String meaning = subarray.optString(5, "");
                    String phonetic = subarray.optString(6, "");
                    String parentCode = subarray.optString(7, "");
                    String remark = subarray.optString(8, "");

                    String path = subarray.optString(11, "");
                    String title = subarray.optString(12, "");

                    meaning = meaning.replace("#", "");
                    meaning = meaning.replace("", "  ");
                    meaning = meaning.replace("", "");
                    meaning = meaning.replace("", "");

                    // Catalog fields are reused: icon carries the meaning and name carries the
                    // phonetic, and WordListAdapter reads them back in that same pairing.
                    Catalog catalog = new Catalog();
                    catalog.level = level;
                    catalog.code = code;
                    catalog.icon = meaning;
                    catalog.name = phonetic;
                    catalog.remark = remark;
                    catalog.title = title;
                    catalog.parentCode = parentCode;
                    catalog.path = path;

                    wordList.add(catalog);
                }

                // 如果列表不为空，则展示列表
                if (wordList.size() > 0) {
                    showWordList();
                } else {
                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "未获取到单词！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 绘本单词列表的简单适配器。
     * 每行显示三列内容。
     */
    public static class WordListAdapter extends BaseAdapter {

        // ViewHolder模式，用于缓存视图并避免重复查找
        public static class WordViewHolder {
            /**
             * Stored as the row's tag, so recycled rows reuse these three TextViews instead of
             * looking them up again.
             */
            public TextView wordText;
            public TextView phoneticText;
            public TextView meaningText;
        }

        /**
         * Holds the list passed in by showWordList, so the rows show the same list that the click
         * handlers hand to AppState.catalogs.
         */
        public final ArrayList<Catalog> items;
        public LayoutInflater inflater;

        public WordListAdapter(Context context, ArrayList<Catalog> data) {
            this.items = data;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null list shows no rows instead of throwing.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WordViewHolder holder;

            // 复用或填充新的视图
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_wordlist_simple, parent, false);
                holder = new WordViewHolder();
                holder.wordText = convertView.findViewById(R.id.tv);
                holder.phoneticText = convertView.findViewById(R.id.tv2);
                holder.meaningText = convertView.findViewById(R.id.tv3);
                convertView.setTag(holder);
            } else {
                holder = (WordViewHolder) convertView.getTag();
            }

            // 设置数据
            Catalog catalog = items.get(position);
            // tv shows the word code, tv2 the phonetic stored in name, and tv3 the meaning stored
            // in icon.
            holder.wordText.setText(catalog.code);
            holder.phoneticText.setText(catalog.name);
            holder.meaningText.setText(catalog.icon);

            return convertView;
        }
    }
    /**
     * Builds a new adapter over the current wordList on each call, so calling it after a new
     * response replaces the old rows.
     */
    public final void showWordList() {
        WordListAdapter inlineAdapter = new WordListAdapter(activity, wordList);
        wordListView.setAdapter(inlineAdapter);
        // 设置列表项点击监听器，用于单词学习
        wordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.playClickSound();  // 播放点击音效
                // position indexes wordList directly because the adapter serves items in list
                // order, so the study page opens at the tapped word.
                AppState.wordIndex = position;  //记住点击的是第几个词
                AppState.catalogs = wordList;  //词语列表给链接模式
                //进入单词学习页
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // AppState.pictureBookName is set by hbHome when a book is picked.
        activity.setBarTitles(AppState.pictureBookName,"");  //设置返回导航的头部
        // 获取单词列表视图
        wordListView = rootView.findViewById(R.id.lvWordlist);
        Button study = rootView.findViewById(R.id.btStudy);
        TextView title = rootView.findViewById(R.id.tvTitle);
        Button playCon = rootView.findViewById(R.id.btPlay);  // 查找“连续播放”按钮
        title.setText("");  // 设置词库标题
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_huibenmain,null,null);
            }
        });

        study.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // Study always starts from the first word, while a row click starts at the tapped
                // word.
                AppState.wordIndex = 0;  //记住点击的是第几个词
                AppState.catalogs = wordList;  //词语列表给链接模式
                //进入单词学习页
                activity.navController.navigate(R.id.id_huibenwordmain, null, null);
            }
        });
        // 设置连续播放按钮的点击监听器
        playCon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();  // 播放点击音效
                // Link play gets the list but no index, so AppState.wordIndex keeps whatever value
                // it last had.
                AppState.catalogs = wordList;  //给连接模式数据
                activity.navController.navigate(R.id.id_huibengamelink, null, null);
            }
        });
        // 如果单词列表为空，则发起网络请求获取数据
        if (wordList == null || wordList.size()==0) {
            ApiRequest apiRequest = new ApiRequest(activity);
            // send 用于请求，参数135代表获取单词列表，AppState.total是词库ID
            apiRequest.send(String.valueOf(135), String.valueOf(AppState.pictureBookId), "");
        }
        else
            showWordList();
    }


}
