/*
 * Shows the picture books of the current book as a grid of covers and opens the one the user
 * picks. onViewCreated makes sure the cover folder exists and then starts an asynchronous list
 * request. onResponse turns each returned row into a LoginInfo, whose fields are reused to carry
 * the book id, name, cover file and cover URL, and hands the list to BookGridAdapter. The adapter
 * loads each cover from bookDir or downloads it there. BookItemClickListener either opens the
 * purchase dialog or records the choice in AppState and shared preferences before navigating on,
 * and it shares one lock rule with the adapter.
 */
package com.nordetor.mjjqseyytbx.columns.huiben;

import app.core.ui.PurchaseDialog;
import app.base.data.model.AppState;
import app.base.data.model.LoginInfo;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;
import app.common.util.file.FileUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class hbHome extends BaseExerciseFragment {
    /**
     * Receives BookGridAdapter only when a non-empty list arrives; it is looked up in
     * onViewCreated, so it is null before that runs.
     */
    public AutoRowHeightGridView bookGrid;
    /**
     * Folder for cover images; getView joins this string directly with the cover file name and
     * adds no separator of its own.
     */
    public String bookDir;
    @Override
    public void releaseResources() {
        destroyed=true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setBarTitles(MainApp.currentBook.bookTitle,"");
        bookGrid = rootView.findViewById(R.id.gvHBbook);
        bookDir = FileUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"),MainApp.currentBook.bookId,"/img/");
        // If the folder is missing and cannot be created, the method returns before the list
        // request, so the grid stays empty and no covers are written.
        File file = new File(bookDir);
        if (!file.exists())
            if(!file.mkdirs())
                return;
        //查询绘本列表
        ApiRequest apiRequest = new ApiRequest(activity);
        // 使用 HashMap 更方便构建参数
        HashMap params =FileUtils.mapOf("funcid", String.valueOf(134), "marketid", "");
        // 添加其他参数
        FileUtils.putFrom(MainApp.currentBook.bookId, params, "bookid", "groupid", "1");
        // 设置参数给请求
        apiRequest.setParams(params);
        // onResponse only reacts to requestId 134, the same value sent here as funcid, and parses
        // rows in the format this request returns.
        apiRequest.method = 1;
        apiRequest.url = "https://app.readerhub.example/v3/bookdata/bookinbook"; // 指定好 URL
        // 这是关键步骤: 在线程池上执行，并启动异步任务
        apiRequest.executeOnExecutor(ApiRequest.EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBHome";  // 设置页面名称
        // 使用 LayoutInflater 将 XML 布局文件解析为 View 对象
        // R.layout.fragment_hbhome 是布局文件的资源 ID
        // container 是父布局容器（可以为 null）
        // false 表示不立即将解析的布局添加到父容器中
        return inflater.inflate(R.layout.fragment_hbhome, container, false);
    }

    @Override
    public void onResponse(int requestId, String result, JSONArray array,String redo,byte[] contentBytes) {
        // Each row is an array with column 0 the book id, 1 the name, 3 the cover file name and 4
        // the cover URL; absent values fall back to 0 or an empty string through optInt and
        // optString.
        if(requestId==134){
            if(array!=null)
            {
                ArrayList<LoginInfo>list=new ArrayList<>();
                for(int index=0;index<array.length();index++)
                {
                    JSONArray subarray=array.optJSONArray(index);
                    int bookId=subarray.optInt(0,0);
                    String bookname=subarray.optString(1,"");
                    String entname=subarray.optString(2,"");
                    String coverFile=subarray.optString(3,"");
                    String coverUrl=subarray.optString(4,"");
                    // LoginInfo is only a carrier here: expireTime holds the book id, userName the
                    // title, token the cover file name and password the cover URL, and the adapter
                    // and click listener read these same fields back.
                    LoginInfo loginInfo=new LoginInfo();
                    loginInfo.expireTime=bookId;
                    loginInfo.userName=bookname;
                    loginInfo.token=coverFile;
                    loginInfo.password=coverUrl;
                    list.add(loginInfo);
                }
                // With an empty list no adapter is set, so the grid keeps any earlier adapter and
                // only a toast is shown.
                if(list.size()>0) {
                    BookGridAdapter adapter = new BookGridAdapter(requireContext(), list);
                    bookGrid.setAdapter(adapter);
                    bookGrid.setOnItemClickListener(new BookItemClickListener());
                }else
                {
                    Toast.makeText(requireContext(), "", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // --- 绘本选择页的网格适配器 ---
    public class BookGridAdapter extends BaseAdapter {
        /**
         * The list built in onResponse, indexed directly by grid position.
         */
        public ArrayList<LoginInfo> items;
        public LayoutInflater inflater;

        public BookGridAdapter(Context context, ArrayList<LoginInfo> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public Object getItem(int position) { return items.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * @param position    在适配器中的位置。
         * @param convertView 一个可回收利用的旧视图。如果不为空，我们就复用它。
         * @param parent      此视图最终被附加到的父视图组。
         * @return            返回一个视图对象，用于显示数据集中指定位置的数据。
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder holder;

            // A new cell is inflated only when convertView is null, and its holder is stored as
            // the tag so that reused cells skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_hbbook, parent, false);
                holder = new BookViewHolder();
                holder.lockLayout = convertView.findViewById(R.id.lock_ll);
                holder.cover = convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder) convertView.getTag();
            }
            LoginInfo book = (LoginInfo) getItem(position);
            // Example: if bookDir is X/img/ and token is a.jpg, coverPath is X/img/a.jpg, used
            // both to read the cover and as the download target.
            String coverPath = bookDir + book.token;
            File file = new File(coverPath);
            // 复用的格子记下当前书的封面路径，旧书的下载完成后不再改它
            holder.cover.setTag(coverPath);
            // A zero-length file counts as absent, so an empty file left in the folder is
            // downloaded again; an existing cover is decoded on the UI thread.
            if (file.exists() && file.isFile() && file.length() > 0) {
                Bitmap bmp = BitmapFactory.decodeFile(coverPath);
                holder.cover.setImageBitmap(bmp);
            } else {
                // The download is given coverPath as its target, so a later bind of this book can
                // find the file; the callback compares the image's tag with coverPath so that a
                // recycled cell now showing another book keeps its own image.
                DownloadTask coverDownload = new DownloadTask(new DownloadTask.OnDoneListener() {
                    @Override
                    public void onDone(Bitmap bmp) {
                        if (coverPath.equals(holder.cover.getTag())) holder.cover.setImageBitmap(bmp);
                    }
                },true);
                coverDownload.executeOnExecutor(ApiRequest.EXECUTOR,book.password,coverPath);
            }
            // Same lock rule as BookItemClickListener: the first item is always open, and later
            // ones are locked unless the current book is loaded or autoNextInterval is true.
            // Changing one copy without the other lets a locked cell open or an open cell show a
            // lock.
            if(position > 0 && !MainApp.currentBook.isLoaded && !MainApp.autoNextInterval) {
                holder.lockLayout.setVisibility(View.VISIBLE); // 显示锁
            } else {
                holder.lockLayout.setVisibility(View.GONE); // 隐藏锁
            }

            return convertView;
        }

        public class BookViewHolder {
            public LinearLayout lockLayout;
            public ImageView cover;
        }
    }

    // --- 书籍网格的点击事件监听器 ---
    public class BookItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns the LoginInfo the adapter holds for this position.
            LoginInfo selected = (LoginInfo) parent.getItemAtPosition(position);
            if (selected == null) return;

            // 核心权限判断：如果不是第一本 (position > 0) 并且未解锁，则触发付费墙
            if (position > 0 && !MainApp.currentBook.isLoaded &&!MainApp.autoNextInterval) {
                new PurchaseDialog(activity).show();
                return;
            }
            activity.playClickSound();
            // hbWordList reads both values: the id for its word request and the name for its bar
            // title.
            AppState.pictureBookId = selected.expireTime;
            AppState.pictureBookName = selected.userName;
            // Records the last studied picture book under a key made from ItemStudied and the
            // activity's functionIndex; a later pick with the same functionIndex overwrites it,
            // and apply writes asynchronously.
            SharedPreferences.Editor editor = FileUtils.openPrefsEditor(activity, "", Context.MODE_PRIVATE);
            String key = FileUtils.newBuilder("ItemStudied").append(activity.functionIndex).toString();
            String str = FileUtils.newBuilder("您学习了绘本 ").append(selected.userName).toString();
            editor.putString(key,str);
            editor.apply();
            // 有权限，进入选中绘本的主界面
            activity.navController.navigate(R.id.id_huibenmain, null, null);
        }
    }
}
