/*
 * Builds the home screen for the current book: a grid of study functions, a rotating banner of
 * cached ad images, and a row of shortcut icons. onViewCreated finds the views and asks for unit
 * data when MainApp.currentBook has no units. It then builds one banner ImageView per ad file
 * found under filesDir/advs and calls updateFunctionItems, which fills functionItems from the
 * book's content counts. onResponse stores the returned units and rebuilds the grid the same way.
 * A Handler task advances the ViewPager every 5000 ms; onPause removes it and onResume posts it
 * again, and grid and banner clicks navigate through activity.navController.
 */
package com.nordetor.mjjqseyytbx.columns;

import lib.app.common.SelectBookDialog;
import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import app.base.data.model.AppSettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordetor.mjjqseyytbx.MainActivity;
import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;
import com.nordetor.mjjqseyytbx.utilitis.AutoRowHeightGridView;
import com.nordetor.mjjqseyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class HomeFragment extends BaseExerciseFragment {
    /**
     * Backing list for FunctionAdapter, created in onViewCreated and cleared and refilled by
     * updateFunctionItems; a cell's index in it is also its grid position.
     */
    public ArrayList<FunctionItem> functionItems;
    /**
     * Kept from onCreateView so FunctionAdapter.getView can inflate cells later.
     */
    public LayoutInflater inflater;
    public FunctionAdapter functionAdapter;

    public RelativeLayout adsLayout;
    public ViewPager bannerPager;
    public PagerIndicator bannerIndicator;
    /**
     * Stays null when no banner image file was found, which is what makes onPause and onResume
     * skip the scroll task.
     */
    public Handler autoScrollHandler;
    public Runnable autoScrollTask;
    /**
     * One ImageView per ad file that exists; BannerAdapter indexes into it directly, so list order
     * is page order.
     */
    public List<ImageView> bannerViews;

    public LinearLayout toolbarLayout;
    public LinearLayout exerciseBookLayout;
    public LinearLayout wordBookLayout;
    public LinearLayout gamesLayout;
    public LinearLayout dictionaryLayout;

    /**
     * One grid cell: actionId is the navigation destination used on click, and statusText comes
     * from the "ItemStudied" preference for the cell's position.
     */
    public static class FunctionItem {
        public int actionId;
        public String title;
        public String subtitle;
        public String statusText;
    }

    //自动的背景颜色
    public static final int[] itemBackgrounds = {
            R.drawable.img_bg_item01, R.drawable.img_bg_item02, R.drawable.img_bg_item03,
            R.drawable.img_bg_item04, R.drawable.img_bg_item05, R.drawable.img_bg_item06,
            R.drawable.img_bg_item07, R.drawable.img_bg_item08, R.drawable.img_bg_item09,
            R.drawable.img_bg_item10, R.drawable.img_bg_item11
    };

    /**
     * Public no-argument constructor, which the framework uses when it recreates the fragment.
     */
    public HomeFragment() {
        super();
    }

    @Override
    public void onResponse(int responseCode, String jsonString, JSONArray JA, String filePath, byte[] bytes) {
        // Only code 100 with a non-null array is handled; the TypeToken gives Gson the full
        // generic type ArrayList<BookInfo.UnitInfo>, which plain class literals lose to erasure.
        if (responseCode == 100 && JA != null) {
            MainApp.currentBook.units = new Gson().fromJson(JA.toString(),
                    new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                    }.getType());
            // The counts that drive the menu are read again, so the grid reflects the new units
            // without recreating the view.
            updateFunctionItems();
        }
    }

    /**
     * Pages are the prebuilt ImageViews, never recreated; instantiateItem returns the view itself
     * as the page key, which is why isViewFromObject is a plain identity test.
     */
    public class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return bannerViews.size();
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(bannerViews.get(position));
            return bannerViews.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The same view is removed here and re-added when the pager needs the page again, so
            // each ImageView has at most one parent at a time.
            container.removeView(bannerViews.get(position));
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    public class BannerPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Position plus the fractional offset lets the indicator draw its dot between pages while
         * a swipe is in progress, e.g. position 1 with offset 0.4 while dragging toward page 2.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //数字表示，选择第几个图像
            bannerIndicator.currentPosition = position;
            bannerIndicator.positionOffset = positionOffset;
            bannerIndicator.invalidate();//通知更新View
        }

        @Override
        public void onPageSelected(int position) {
            //数字表示，选择第几个图像
            bannerIndicator.currentPosition = position;
            // Offset is reset to 0 so the dot snaps onto the selected page after an automatic or
            // finished swipe.
            bannerIndicator.positionOffset = 0f;
            bannerIndicator.invalidate();//通知更新View
        }
    }

    public class FunctionClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            FunctionItem item = functionItems.get(i);
            // The null check only skips a missing cell; the book check below still runs for every
            // real item.
            if (item == null) return;

            // With bookId 0 no function opens; the book selection dialog is shown instead and the
            // click sound is not played.
            if (MainApp.currentBook.bookId == 0) {
                new SelectBookDialog(activity).show();
                return;
            }
            // The clicked grid position goes into functionIndex, the same index used in the
            // "ItemStudied" keys, so the menu order built in updateFunctionItems must stay stable.
            activity.functionIndex = i;
            activity.playClickSound();
            activity.navController.navigate(item.actionId, null, null);
        }
    }

    public class FunctionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return functionItems.size();
        }

        @Override
        public Object getItem(int i) {
            // Item data is read straight from functionItems in getView and the click listener, not
            // through getItem.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when the grid has no recycled view; the holder stored as
            // the tag saves repeated findViewById calls on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_function, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.subtitleView = convertView.findViewById(R.id.tvSubtitle);
                holder.studyView = convertView.findViewById(R.id.tvStudy);
                ImageView iconView = convertView.findViewById(R.id.ivIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FunctionItem item = functionItems.get(position);
            holder.titleView.setText(item.title);
            holder.subtitleView.setText(item.subtitle);
            holder.studyView.setText(item.statusText);
            // Position modulo 11 cycles through the 11 drawables in itemBackgrounds, e.g. position
            // 13 gives index 2, the third background.
            int bgIndex = position % 11; // 自动循环 0-10
            holder.titleView.setBackgroundResource(itemBackgrounds[bgIndex]);
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView subtitleView;
            public TextView studyView;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater passed in here is reused by FunctionAdapter for every grid cell.
        this.inflater = inflater;
        pageName = "HOME";
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending task stops the self-reposting loop while the fragment is not
        // visible.
        if (autoScrollHandler != null) {
            autoScrollHandler.removeCallbacks(autoScrollTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banners rotate again after a pause.
        if (autoScrollHandler != null) {
            // Removing before posting keeps a single pending task, so repeated resumes do not
            // stack copies that would rotate the banner faster.
            autoScrollHandler.removeCallbacks(autoScrollTask);
            autoScrollHandler.postDelayed(autoScrollTask, 5000);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Titles come from the current book before any view lookups, so they show even when no
        // book data has loaded yet.
        activity.setBarTitles(MainApp.currentBook.bookTitle, MainApp.currentBook.bookSubtitle);
        if (rootView != null) {
            toolbarLayout = rootView.findViewById(R.id.llToolbar);
            exerciseBookLayout = rootView.findViewById(R.id.llExerBook);
            gamesLayout = rootView.findViewById(R.id.llGames);
            wordBookLayout = rootView.findViewById(R.id.llWordBook);
            dictionaryLayout = rootView.findViewById(R.id.llDictionary);
            adsLayout = rootView.findViewById(R.id.rladvs);
            GridView functionGrid = rootView.findViewById(R.id.gvFunctions);
            // The list and adapter are created here, before updateFunctionItems runs at the end of
            // this method, which clears and fills them.
            functionItems = new ArrayList<>();
            functionAdapter = new FunctionAdapter();
            functionGrid.setAdapter(functionAdapter);//动态添加相应的子布局
            functionGrid.setOnItemClickListener(new FunctionClickListener());
        }

        int adsCount;
        ApiRequest request;
        //确保单元名称存在
        if (MainApp.currentBook.units == null || MainApp.currentBook.units.size() <= 0) {
            request = new ApiRequest(activity);
            request.send(String.valueOf(100));
        }

        //顶部广告图
        bannerViews = new ArrayList<>();
        // Only entries with kind greater than 100 whose file exists under filesDir/advs become
        // banners; all other entries are skipped without notice.
        if (MainApp.userSettings.adEntries != null) {
            for (AppSettings.CacheEntry entry : MainApp.userSettings.adEntries) {
                if (entry.kind > 100) {
                    String fullPath = MainApp.filesDir + "/advs/" + entry.value;
                    File file = new File(fullPath);
                    if (file.exists()) {
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.MATCH_PARENT
                        ));
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageURI(Uri.fromFile(file));
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String nText = MainApp.userSettings.extraParams.get("LogTimes");
                                // The click acts only when autoNextInterval is false and either
                                // "LogTimes" is absent or sortType is at least its integer value,
                                // e.g. LogTimes "3" with sortType 2 ignores the click while
                                // sortType 3 proceeds; a non-numeric LogTimes makes parseInt throw
                                // NumberFormatException.
                                if (!MainApp.autoNextInterval && (nText == null || MainApp.userSettings.sortType >= Integer.parseInt(nText))) {
                                    // clickAction 0 opens entry.key as a URI with ACTION_VIEW, and
                                    // 1 passes it as "packagename" to the id_AppMarket
                                    // destination; other actions, and keys of three characters or
                                    // fewer, do nothing.
                                    if (entry.clickAction == 0) {
                                        if (entry.key.length() > 3) {
                                            Uri webUri = Uri.parse(entry.key);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
                                            startActivity(intent);
                                        }
                                    }  else if(entry.clickAction == 1) {
                                        if (entry.key.length() > 3) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("packagename", entry.key);
                                            activity.navController.navigate(R.id.id_AppMarket, bundle, null);
                                        }
                                    }
                                }
                            }
                        });
                        bannerViews.add(imageView);
                    }
                }
            }
        }

        // adsCount is assigned once, so the Runnable below can capture it for its wrap-around
        // check.
        adsCount = bannerViews.size();
        if (adsCount > 0) {
            bannerPager = rootView.findViewById(R.id.vpBanner);
            bannerPager.setAdapter(new BannerAdapter());
            bannerPager.addOnPageChangeListener(new BannerPageListener());
            bannerPager.setCurrentItem(0);

            // The indicator is told the page count and dot width before its first draw;
            // BannerPageListener then updates its position as pages change.
            bannerIndicator = view.findViewById(R.id.piBanner);
            bannerIndicator.pageCount = adsCount;
            bannerIndicator.dotWidth = 30;
            bannerIndicator.invalidate();//通知更新View
            autoScrollHandler = new Handler();
            autoScrollTask = new Runnable() {
                @Override
                public void run() {
                    int currentItem = bannerPager.getCurrentItem();
                    int nextItem = currentItem + 1;
                    // Past the last page the pager wraps to the first, e.g. with 3 banners the
                    // sequence is 0, 1, 2, 0.
                    if(nextItem >= adsCount) { nextItem = 0; }
                    bannerPager.setCurrentItem(nextItem);
                    // The task reposts itself every 5000 ms, so the loop keeps running until
                    // onPause removes it; onResume posts it again.
                    autoScrollHandler.postDelayed(this, 5000);
                }
            };
            // The first advance happens 5000 ms after the view is created, not immediately.
            autoScrollHandler.postDelayed(autoScrollTask, 5000);
        }
        else {
            //没有广告条时，不需要占用屏幕空间
            adsLayout.setVisibility(View.GONE);
        }

        //更新单元数据
        updateFunctionItems();

        //设置图标按钮的响应
        if (MainApp.currentBook.bookId > 0) {
            // The exercise book shortcut is wired only when exerciseCount > 0, and it sets currentUnit
            // to the exercise book before navigating.
            if (MainApp.currentBook.exerciseCount > 0) {
                exerciseBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.playClickSound();
                        MainApp.currentBook.currentUnit = MainApp.currentBook.exerciseBook;
                        activity.navController.navigate(R.id.id_exerbook, null, null);
                    }
                });
            }
            else {
                // Without exercises the shortcut is hidden, so it is never clickable without a
                // target.
                exerciseBookLayout.setVisibility(View.GONE);
            }

            // Games and the word book both depend on wordCount, so they appear or disappear
            // together.
            if (MainApp.currentBook.wordCount > 0) {
                gamesLayout.setVisibility(View.VISIBLE);
                gamesLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.playClickSound();
                        activity.navController.navigate(R.id.id_gamehome, null, null);
                    }
                });
            }
            else {
                gamesLayout.setVisibility(View.GONE);
            }

            if (MainApp.currentBook.wordCount > 0) {
                wordBookLayout.setVisibility(View.VISIBLE);
                wordBookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.playClickSound();
                        // currentUnit is switched to the word book before navigating, the same way
                        // the exercise shortcut selects the exercise book.
                        MainApp.currentBook.currentUnit = MainApp.currentBook.wordBook;
                        activity.navController.navigate(R.id.id_wordbook, null, null);
                    }
                });
            }
            else {
                wordBookLayout.setVisibility(View.GONE);
            }

            // The dictionary shortcut is wired for any selected book, with no content check and no
            // click sound.
            dictionaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_dictionary, null, null);
                }
            });

            toolbarLayout.setVisibility(View.VISIBLE);
        }
        else {
            //没有选定册信息时，图标按钮不显示
            toolbarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the grid in a fixed order from the book's counts; each status text key uses
     * functionItems.size() at the moment of adding, which equals that item's grid position.
     * Example: wordCount 0 and textCount 5 puts the text item at index 0 reading "ItemStudied0"
     * and the dictation item at index 1 reading "ItemStudied1". Adding or reordering blocks
     * therefore shifts which stored status each cell shows.
     */
    public final void updateFunctionItems() {
        //“去选择教材”按钮的显示和隐藏
        Button selectButton = rootView.findViewById(R.id.btGoSelectBook);
        // The select button is shown only with no book and a known user; its click checks userId
        // again and, if it was lost, shows a toast and exits the app.
        if ((MainApp.currentBook.bookId == 0) && (MainApp.userSettings.userId > 0)) {
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (MainApp.userSettings.userId > 0) {
                        activity.navController.navigate(R.id.id_selectBook, null, null);
                    } else {
                        Toast.makeText(activity, "用户信息丢失，请重新打开App。",
                                Toast.LENGTH_LONG).show();
                        MainApp.exitApp();
                    }
                }
            });
        }
        else {
            selectButton.setVisibility(View.GONE);
        }

        //功能菜单
        functionItems.clear();
        // trimToSize after clear releases the old backing array capacity before the list is
        // refilled.
        functionItems.trimToSize();
        String defaultText = "您还没开始学习。";
        // Study status strings are read from the private "YSMJFiles" preferences; a missing key
        // falls back to defaultText.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        //首先是有单词的单元
        if (MainApp.currentBook.wordCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "单词学习";
            item1.subtitle = "读音释义例句，趣背单词";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_wordunit;
            functionItems.add(item1);
        }

        //课文学习单元
        if (MainApp.currentBook.textCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "课文点读";
            item1.subtitle = "场景对话，逐句点读学习";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_dianduunit;
            functionItems.add(item1);
        }

        //听写助手单元
        if ((MainApp.currentBook.wordCount > 0) || (MainApp.currentBook.textCount > 0)) {
            FunctionItem item2 = new FunctionItem();
            item2.title = "听写助手";
            item2.subtitle = "自动诵读录音，纸质练习";
            item2.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item2.actionId = R.id.id_dictationunit;
            functionItems.add(item2);
        }

        // enabledFlag is set to true on every rebuild, whatever the book's counts.
        MainApp.enabledFlag = true;

        //单词卡片单元
        if (MainApp.currentBook.wordCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "爱背单词";
            item1.subtitle = "疯狂背单词，熟悉为止";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_abdcunit;
            functionItems.add(item1);
        }

        //单词视频精讲单元
        if (MainApp.currentBook.wordvideoCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "单词精讲";
            item1.subtitle = "重点单词详解，深度解析";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_wordvideounit;
            functionItems.add(item1);
        }

        //课文视频（点读）单元
        if (MainApp.currentBook.textbookCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "课文详解";
            item1.subtitle = "课文读音跟读，口语测评";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_textbookunit;
            functionItems.add(item1);
        }

        //学习字母单元
        if (MainApp.currentBook.letterCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "趣学字母";
            item1.subtitle = "代表性单词学字母";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_letterunit;
            functionItems.add(item1);
        }

        //入门字母单元
        if (MainApp.currentBook.letterCount > 0 && MainApp.currentBook.bookId == 126) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "字母入门";
            item1.subtitle = "字母发音拼写，笔画顺序";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_letterinduction;
            functionItems.add(item1);
        }

        //练习单元
        if (MainApp.currentBook.exerciseCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "同步练习";
            item1.subtitle = "单元同步习题，海量题库";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_exerciseunit;
            functionItems.add(item1);
        }

        //绘本单元
        if (MainApp.currentBook.huibenCount > 0 && MainApp.currentBook.bookId == 126) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "绘本故事";
            item1.subtitle = "精美图画故事，拓展阅读";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_huibenhome;
            functionItems.add(item1);
        }

        //拼读单元
        if (MainApp.currentBook.pinduCount > 0 && MainApp.currentBook.bookId == 126) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "自然拼读";
            item1.subtitle = "字母联系发音，看就能读";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_pinduhome;
            functionItems.add(item1);
        }

        //音标
        if (MainApp.currentBook.phoneticCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "国际音标";
            item1.subtitle = "标准音标，掌握发音基础";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_phonetichome;
            functionItems.add(item1);
        }

        //童谣单元
        if (MainApp.currentBook.rhymeCount > 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "经典童谣";
            item1.subtitle = "经典儿歌童谣，边学边唱";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_rhymehome;
            functionItems.add(item1);
        }

        //重点句型单元
        if (MainApp.currentBook.patternCount != 0) {
            FunctionItem item1 = new FunctionItem();
            item1.title = "重点句型";
            item1.subtitle = "常用经典句型，举一反三";
            item1.statusText = sp.getString("ItemStudied" + functionItems.size(), defaultText);
            item1.actionId = R.id.id_patternunit;
            functionItems.add(item1);
        }

        // The grid is told to redraw only when at least one function was added.
        if (functionItems.size() > 0) {
            functionAdapter.notifyDataSetChanged();
        }
    }
}
