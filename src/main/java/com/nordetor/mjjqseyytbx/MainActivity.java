/*
 * Hosts the app's navigation drawer, toolbar and NavController, and routes the user between pages
 * and server responses. onCreate wires the drawer, toolbar and title bar listeners, relabels and
 * hides drawer items based on MainApp state, may show a PurchaseDialog, and sends a request with
 * funcid 52. Server results come back through onDataLoaded, which handles types 52, 95 and 96
 * itself and forwards every other type to currentPage. Back and up presses go through
 * playBackStack, which maps currentPage.pageName to a fixed parent destination. The toolbar's
 * right-hand item is matched by its title, so refreshBackMenuTitle and ToolbarMenuClickListener
 * must use the same strings.
 */
package com.nordetor.mjjqseyytbx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

import app.core.ui.PurchaseDialog;
import core.app.shared.common.ApiRequest;
import app.ui.dialog.common.ConfirmDialog;
import app.ui.dialog.wechat.WechatLogin;
import app.ui.dialog.wechat.WechatLoginSuccess;

//主页面
public class MainActivity extends BaseActivity {

    /**
     * Treats id_home and nav_host_fragment as top-level destinations; because the drawer is set as
     * the openable layout, the up button on those destinations opens the drawer instead of
     * navigating up.
     */
    public AppBarConfiguration appBarConfiguration;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why refreshBackMenuTitle checks it
     * before use.
     */
    public MenuItem backMenuItem;
    /**
     * Both title views are assigned only when the support action bar exists, and setBarTitles
     * writes to them, so they must be set before that method is called.
     */
    public TextView barTitleView;
    public TextView subTitleView;
    /**
     * Written once in onCreate and again on every drawer open by DrawerCallback.
     */
    public TextView userIdText;

    // 从/Serve/gethwkey接口获取的参数
    public String prefixValue;
    /**
     * Filled from positions 1 and 3 of the type-52 response array, with "" when a position is
     * missing; both stay null until that response arrives with a non-null array.
     */
    public String suffixValue;
    public int functionIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass setup must run before any view or navigation work below.
        super.onCreate(savedInstanceState);

        // 1. 初始化布局
        setContentView(R.layout.activity_main);
        // The toolbar has to become the support action bar before setupActionBarWithNavController
        // and getSupportActionBar are used further down.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 2. 初始化控件
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);

        // 3. 配置AppBarConfiguration
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.id_home, R.id.nav_host_fragment)
                .setOpenableLayout(drawerLayout)
                .build();

        // 获取NavController
        this.navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        
        // 设置导航监听器
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        // 绑定侧边栏与导航
        NavigationUI.setupWithNavController(navigationView, navController);

        // 替换为自定义的侧边栏、抽屉和Toolbar菜单监听
        NavigationItemListener listener = new NavigationItemListener();
        // Installing this listener after NavigationUI.setupWithNavController replaces the listener
        // that call set, so drawer clicks are routed by NavigationItemListener's id checks rather
        // than by matching destination ids.
        navigationView.setNavigationItemSelectedListener(listener);
        DrawerCallback drawerCallback = new DrawerCallback();
        drawerLayout.addDrawerListener(drawerCallback);
        ToolbarMenuClickListener toolbarMenuClickListener = new ToolbarMenuClickListener();
        // This listener acts on the item's title text, not its id.
        toolbar.setOnMenuItemClickListener(toolbarMenuClickListener);

        // 监听Toolbar点击
        View iv_title = toolbar.getChildAt(0);
        // Uses whichever view sits at index 0 among the toolbar's children. Tapping it plays the
        // click sound and goes home, except when currentPage.pageName is already "HOME".
        iv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                if(!currentPage.pageName.equals("HOME")){
                    navController.navigate(R.id.id_home, null, null);
                }
            }
        });

        // 设置Toolbar图标
        Resources resources = getResources();
        // The logo is scaled to a square of App_size_dp48 pixels on both sides, so its aspect
        // ratio is not kept, and filter=false turns off bilinear smoothing during the scale.
        Bitmap btm = BitmapFactory.decodeResource(resources, R.drawable.logo_bar);
        int px = resources.getDimensionPixelSize(R.dimen.App_size_dp48);
        Bitmap newBtm = Bitmap.createScaledBitmap(btm, px, px, false);
        BitmapDrawable icon = new BitmapDrawable(resources, newBtm);
        toolbar.setLogo(icon);

        // 显示用户ID
        View headerView = navigationView.getHeaderView(0);
        userIdText = headerView.findViewById(R.id.tvUserID);
        userIdText.setTextColor(Color.WHITE);
        userIdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        // For example, userId 1234 and bookId 5 give "ID：E1234-B5". DrawerCallback builds the same
        // string, so the two formats must stay in sync.
        String strUserId = String.format(Locale.CHINESE,"ID：E%d-B%d", MainApp.userSettings.userId, MainApp.currentBook.bookId);
        userIdText.setText(strUserId);

        // 修改菜单项文本
        MenuItem menuViewBook = navigationView.getMenu().getItem(0);
        menuViewBook.setTitle("使用设置");
        MenuItem activateUse = menuViewBook.getSubMenu().getItem(0);
        activateUse.setTitle("激活使用");
        // Activation is hidden only when MainApp.autoNextInterval is set and the book is not yet activated.
        if (MainApp.autoNextInterval && !MainApp.currentBook.isLoaded)
            activateUse.setVisible(false);
        MenuItem selectBook = menuViewBook.getSubMenu().getItem(1);
        selectBook.setTitle("选择课本");
        // The same bookId 137 check also blocks the title-bar tap and the drawer item from
        // navigating to book selection.
        if (MainApp.currentBook.bookId == 137)
            selectBook.setVisible(false);
        MenuItem systemSetup = menuViewBook.getSubMenu().getItem(2);
        systemSetup.setTitle("系统设置");

        MenuItem menuAbout = navigationView.getMenu().getItem(1);
        menuAbout.setTitle("应用信息");
        MenuItem menuContactUs = menuAbout.getSubMenu().getItem(0);
        menuContactUs.setTitle("联系我们");
        MenuItem menuProductInfo = menuAbout.getSubMenu().getItem(1);
        menuProductInfo.setTitle("产品信息");
        MenuItem menuMarket = menuAbout.getSubMenu().getItem(2);
        menuMarket.setTitle("应用市场");
        // LogTimes is optional in extraParams. When it is present it must be an integer string,
        // because parseInt throws NumberFormatException otherwise.
        int nLogTimes = 0;
        String strLogTimes = MainApp.userSettings.extraParams.get("LogTimes");
        if (strLogTimes != null)
            nLogTimes = Integer.parseInt(strLogTimes);
        // Example: LogTimes "3" with sortType 1 hides the market item; with sortType 3 it stays
        // visible unless the second clause, the same one that hides activation, is true.
        if ((strLogTimes != null && MainApp.userSettings.sortType < nLogTimes) || (MainApp.autoNextInterval && !MainApp.currentBook.isLoaded))
        {
            menuMarket.setVisible(false);
        }

        // 自定义标题栏
        ActionBar actionBar = getSupportActionBar();
        // setSupportActionBar has already run, so this is normally non-null; otherwise only a
        // toast is shown and the custom title views stay unassigned.
        if (actionBar != null) {
            // Turns off the built-in title so that only the custom tvBarTitle and tvSubBarTitle
            // text is shown.
            actionBar.setDisplayShowTitleEnabled(false);
            barTitleView = findViewById(R.id.tvBarTitle);
            subTitleView = findViewById(R.id.tvSubBarTitle);
            setBarTitles(MainApp.currentBook.bookTitle, MainApp.currentBook.bookSubtitle);
            LinearLayout llLayout = findViewById(R.id.llTitleBar);
            llLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap only counts while the bar shows the current book's title. After a
                    // page replaces the title through setBarTitles, tapping does nothing and plays
                    // no sound.
                    String strTitle = barTitleView.getText().toString();
                    if(strTitle.equals(MainApp.currentBook.bookTitle)){
                        playClickSound();
                        if (MainApp.currentBook.bookId != 137) {
                            navController.navigate(R.id.id_selectBook, null, null);
                        }
                    }
                }
            });
        } else {
            Toast.makeText(MainActivity.this, "获取ActionBar失败", Toast.LENGTH_SHORT).show();
        }

        // 6. 检查是否需要激活
        if (!MainApp.currentBook.isLoaded || MainApp.currentBook.bookId == 0) {
            // Shown when the book is not loaded or its bookId is 0, on top of whatever page
            // navigation opened.
            PurchaseDialog dlg = new PurchaseDialog(this);
            dlg.show();
        }

        // 7. 请求gethwkey接口
        ApiRequest apiRequest = new ApiRequest(this);
        HashMap<String, String> params = new HashMap<>();
        params.put("funcid", String.valueOf(52));
        apiRequest.setParams(params);
        apiRequest.method = 1;
        apiRequest.url = "https://app.service.example/v3/Serve/gethwkey";
        // Runs on ApiRequest's shared thread pool executor, so onCreate does not wait for the
        // response.
        apiRequest.executeOnExecutor(ApiRequest.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // playBackStack runs first. If it handles the press, or a popup is showing, nothing else
        // happens; otherwise NavigationUI goes up, and on top-level destinations that opens the
        // drawer.
        if(playBackStack()){
            return true;
        }else
            return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    // 按当前页面标记返回到对应页面，已处理则返回true
    private boolean playBackStack(){
        // Returns true as soon as currentPage's popup is showing, so the up press is swallowed
        // without a sound or navigation while the popup is open.
        boolean handled = false;
        PopupWindow popupWindow = currentPage.popupWindow;
        if (popupWindow != null && popupWindow.isShowing()) {
            return true;
        } else {
            playClickSound();

            // A null pageName would throw a NullPointerException in this String switch. Names not
            // listed, such as "HOME", leave handled false so the caller falls back to default up
            // handling, although the click sound has already played. Each navigate call without
            // NavOptions pushes the parent destination as a new back-stack entry instead of
            // popping back to it.
            switch (currentPage.pageName) {
                case "HBWordWrite": {// 绘本语音测评
                    navController.navigate(R.id.id_huibenwordread, null, null);
                    handled = true;
                    break;
                }
                case "HBGameLink":
                case "HBWordMain": {// 绘本-课文列表
                    navController.navigate(R.id.id_huibenwordlist, null, null);
                    handled = true;
                    break;
                }
                // All of these pages return directly to the home destination.
                case "PDHome":
                case "FindVideo":
                case "GameHome":
                case "LetterUnit":// 字母-单元
                case "VideoUnit":
                case "PatternUnit":// 句型-单元
                case "WordBook":// 词汇-课本
                case "WordUnit":// 词汇-单元
                case "FavoriteList":
                case "PhoneticHome":
                case "LetterInduction":
                case "AbdcUnit":
                case "TextbookUnit":
                case "WordvideoUnit":
                case "RhymeHome":
                case "DianduUnit":
                case "ExerBook":// 综合练习-课本
                case "ExerUnit":// 综合练习-单元
                case "DictationUnit":
                case "HBHome": {// 绘本-模块
                    navController.navigate(R.id.id_home, null, null);
                    handled = true;
                    break;
                }
                case "PDMain": {
                    navController.navigate(R.id.id_pinduhome, null, null);
                    handled = true;
                    break;
                }
                case "PatternFollow":{// 句型-跟读
                    navController.navigate(R.id.id_patternmain, null, null);
                    handled = true;
                    break;
                }
                case "GameLink":
                case "GameCross": {
                    navController.navigate(R.id.id_gameunit, null, null);
                    handled = true;
                    break;
                }
                case "GameUnit": {
                    navController.navigate(R.id.id_gamehome, null, null);
                    handled = true;
                    break;
                }
                case "WordWrite":
                case "WordMain":
                case "WordRead":// 词汇-课文跟读
                case "WordExercise1":
                case "WordExercise2":{
                    // Word pages go back to id_wordbook when the current unit's _id is -100, and
                    // to id_wordlist for any other unit.
                    if (MainApp.currentBook.currentUnit._id == -100)
                        navController.navigate(R.id.id_wordbook, null, null);
                    else
                        navController.navigate(R.id.id_wordlist, null, null);
                    handled = true;
                    break;
                }
                case "WordFinish": {
                    navController.navigate(R.id.id_wordlist, null, null);
                    handled = true;
                    break;
                }
                case "DTWordOnline":// 打字-单词-在线练习
                case "DTTextOnline":// 打字-短文-在线练习
                case "DTTextPaper":// 打字-短文-试卷练习
                case "DTWordPaper": {// 打字-单词-试卷练习
                    navController.navigate(R.id.id_dictationunit, null, null);
                    handled = true;
                    break;
                }
                case "LetterMain": {
                    navController.navigate(R.id.id_letterwords, null, null);
                    handled = true;
                    break;
                }
                case "VideoList": {
                    navController.navigate(R.id.id_videounit, null, null);
                    handled = true;
                    break;
                }
                case "VideoMain": {
                    int unitId = MainApp.currentBook.currentUnit._id;
                    // Three cases: unit _id -300 goes to id_findvideo, -200 goes to
                    // id_favoritelist, and any other value goes to id_videolist.
                    if (unitId == -300)
                        navController.navigate(R.id.id_findvideo, null, null);
                    else if (unitId == -200)
                        navController.navigate(R.id.id_favoritelist, null, null);
                    else
                        navController.navigate(R.id.id_videolist, null, null);
                    handled = true;
                    break;
                }
                case "PhoneticSayfast":{// 音标-快速模仿
                    navController.navigate(R.id.id_phoneticexercise, null, null);
                    handled = true;
                    break;
                }
                case "exerFinish":// 综合练习-练习结束视图
                case "ExerType1":
                case "ExerType2":
                case "ExerType3":
                case "ExerType4":
                case "ExerType5":
                case "ExerType6":
                case "ExerType7":
                case "ExerType8":
                case "ExerType9":
                case "ExerType11":
                case "ExerType14":
                case "ExerType15":
                case "ExerType16":{
                    // Exercise pages go back to id_exerbook when the unit _id is -400, and to
                    // id_exerstart otherwise.
                    if (MainApp.currentBook.currentUnit._id == -400)
                        navController.navigate(R.id.id_exerbook, null, null);
                    else
                        navController.navigate(R.id.id_exerstart, null, null);
                    handled = true;
                    break;
                }
                case "PhoneticFollow":{// 音标-闯关练习
                    navController.navigate(R.id.id_phoneticread, null, null);
                    handled = true;
                    break;
                }
                case "PhoneticExercise":{// 音标-课后练习
                    navController.navigate(R.id.id_phoneticfollow, null, null);
                    handled = true;
                    break;
                }
                case "HBWordRead": { // 绘本-课文跟读
                    navController.navigate(R.id.id_huibenwordmain, null, null);
                    handled = true;
                    break;
                }
                case "HBWordlist": { // 绘本-单元
                    navController.navigate(R.id.id_huibenmain, null, null);
                    handled = true;
                    break;
                }
                case "PatternList":{// 句型-列表
                    navController.navigate(R.id.id_patternunit, null, null);
                    handled = true;
                    break;
                }
                case "PatternMain":{// 句型-首页
                    navController.navigate(R.id.id_patternlist, null, null);
                    handled = true;
                    break;
                }
                case "WordList": {
                    navController.navigate(R.id.id_wordunit, null, null);
                    handled = true;
                    break;
                }
                case "SelectBook":{
                    // SelectBook is the only case that pops the back stack instead of navigating
                    // to a fixed destination.
                    navController.popBackStack();
                    handled = true;
                    break;
                }
                case "PhoneticYulan":
                case "PhoneticMain": {// 音标-模块
                    navController.navigate(R.id.id_phonetichome, null, null);
                    handled = true;
                    break;
                }
                case "DianduSection": {
                    navController.navigate(R.id.id_dianduunit, null, null);
                    handled = true;
                    break;
                }
                case "PhoneticRead": {// 音标-跟读
                    navController.navigate(R.id.id_phoneticmain, null, null);
                    handled = true;
                    break;
                }
                case "ExerStart":{// 综合练习-开始练习
                    navController.navigate(R.id.id_exerciseunit, null, null);
                    handled = true;
                    break;
                }
                case "AbdcMain":{
                    navController.navigate(R.id.id_abdcunit, null, null);
                    handled = true;
                    break;
                }
                case "TextbookMain":{
                    navController.navigate(R.id.id_textbookunit, null, null);
                    handled = true;
                    break;
                }
                case "WordvideoList": {
                    navController.navigate(R.id.id_wordvideounit, null, null);
                    handled = true;
                    break;
                }
                case "RhymeList": {
                    navController.navigate(R.id.id_rhymehome, null, null);
                    handled = true;
                    break;
                }
                case "RhymeMain": {
                    navController.navigate(R.id.id_rhymelist, null, null);
                    handled = true;
                    break;
                }
                case "DianduMain": {
                    navController.navigate(R.id.id_diandusection, null, null);
                    handled = true;
                    break;
                }
                case "LetterWords": {
                    navController.navigate(R.id.id_letterunit, null, null);
                    handled = true;
                    break;
                }
                case "HBMain":{// 绘本-首页
                    navController.navigate(R.id.id_huibenhome, null, null);
                    handled = true;
                    break;
                }
            }
        }

        // Returns false only when pageName matched no case.
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 浮窗显示时拦截触摸事件
        if (currentPage != null) {
            PopupWindow popupWindow = currentPage.popupWindow;
            if (popupWindow != null && popupWindow.isShowing())
                return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The item is captured here so refreshBackMenuTitle can retitle it later, and it is titled
        // right away to match currentPage.
        backMenuItem = menu.findItem(R.id.action_menu_back);
        refreshBackMenuTitle();
        return true;
    }

    @Override
    public void onDestroy() {
        // Only delegates to the superclass; this activity releases nothing of its own.
        super.onDestroy();
    }

    @Override
    public void onDataLoaded(int type, String tag, JSONArray retval, String message, byte[] binaryData) {
        // A null retval leaves prefixValue and suffixValue at their earlier values.
        if (type == 52) {// gethwkey接口返回
            if(retval != null) {
                // optString returns the fallback "" when the index is missing.
                prefixValue = retval.optString(1,"");
                retval.optString(2,"");
                suffixValue = retval.optString(3,"");
                retval.optString(4,"");
                if (prefixValue != null && prefixValue.length() > 3 && suffixValue != null)
                    suffixValue.length();
            }
        } else if (type == 95) {// 微信扫码授权
            // Positions 0, 1 and 2 supply the code, scope and state. Unlike the type-52 branch,
            // retval is read here without a null check, so it must be non-null for type 95.
            String wechatCode = retval.optString(0);
            String scope = retval.optString(1);
            String state = retval.optString(2);
            // When authorization succeeds, the returned code is sent again as request 96; any
            // other error code only shows a toast.
            WechatLogin dlgWechatLogin = new WechatLogin(this, wechatCode, scope, state, new WechatLogin.WechatLoginCallback() {
                @Override
                public void onAuthFinished(OAuthErrCode errCode, String strCode) {
                    if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
                        ApiRequest apiRequest = new ApiRequest(MainActivity.this);
                        apiRequest.send(String.valueOf(96), strCode);
                    } else {
                        Toast.makeText(MainActivity.this, "未正常扫码授权。", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            dlgWechatLogin.show();
        } else if (type == 96) {// 微信登录结果
            // Type 96 responses are shown as-is in WechatLoginSuccess.
            WechatLoginSuccess dlgWechatLoginSuccess = new WechatLoginSuccess(this, retval);
            dlgWechatLoginSuccess.show();
        } else {
            // Every other type goes to the current page, if one exists. binaryData is not passed
            // on; null is sent in its place.
            if(currentPage != null)
                currentPage.onResponse(type, tag, retval, message, null);
        }
    }

    //退出按钮展示对话框
    public void showExitDialog(){
        // Example message: "您将退出" followed by the app_name string and "。".
        StringBuilder strMsg = new StringBuilder("您将退出")
                .append(getString(R.string.app_name))
                .append("。");
        // The tag value 9 passed here is the value ExitDialogListener checks before exiting.
        ConfirmDialog dlgConfirm = new ConfirmDialog(
                this, strMsg.toString(), "确定要退出吗？",
                null, 9, new ExitDialogListener());
        dlgConfirm.show();
    }

    /**
     * A null argument leaves that line's text unchanged, so a caller can update just the title or
     * just the subtitle.
     */
    public void setBarTitles(String strTitle,String strSubTitle) {
        if(strTitle != null)
            barTitleView.setText(strTitle);
        if(strSubTitle != null)
            subTitleView.setText(strSubTitle);
    }

    //改变Toolbar右上角菜单项的内容
    public void refreshBackMenuTitle() {
        // The title is computed from currentPage at the time of the call, so it has to be called
        // again whenever the page or the MainApp flags change. The three strings "退出", "首页" and
        // "购买" are the exact keys ToolbarMenuClickListener switches on.
        if (backMenuItem != null) {
            if (MainApp.autoNextInterval || MainApp.currentBook.isLoaded)
                backMenuItem.setTitle(currentPage.pageName.equals("HOME") ? "退出" : "首页");
            else
                backMenuItem.setTitle("购买");
        }
    }

    //抽屉状态监听器
    public class DrawerCallback implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(@NonNull View view) {
            // Rebuilt on each open, so the header shows the userId and bookId as they are at that
            // moment rather than as they were in onCreate.
            String strUserId = String.format(Locale.CHINESE,"ID：E%d-B%d", MainApp.userSettings.userId, MainApp.currentBook.bookId);
            userIdText.setText(strUserId);
        }

        /**
         * The remaining drawer callbacks are empty and exist only because the interface requires
         * them.
         */
        @Override
        public void onDrawerClosed(@NonNull View view) { }

        @Override
        public void onDrawerSlide(@NonNull View view, float v) { }

        @Override
        public void onDrawerStateChanged(int newState) {}
    }

    //退出对话框事件监听
    public static class ExitDialogListener implements ConfirmDialog.OnConfirmListener {
        @Override
        public void onConfirm(int pos, int tag, String text) {
            // Other dialogs that share this listener type are ignored unless their tag is 9.
            if (tag == 9 && pos == 1)// 对话框返回OK
                MainApp.exitApp();
        }
    }

    //Toolbar菜单监听器
    public class ToolbarMenuClickListener implements Toolbar.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The sound plays for every item, but only the three titles below trigger an action.
            // The method returns false whether or not an item matched.
            playClickSound();
            String title = item.getTitle().toString();
            switch (title) {
                case "购买":
                    PurchaseDialog dlgLearnNow = new PurchaseDialog(MainActivity.this);
                    dlgLearnNow.show();
                    break;
                case "退出":
                    showExitDialog();
                    break;
                case "首页":
                    navController.navigate(R.id.id_home, null, null);
                    break;
            }
            return false;
        }
    }

    //侧边栏监听器
    public class NavigationItemListener implements NavigationView.OnNavigationItemSelectedListener {

        @Override
        public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
            // Closes the drawer before navigating. setCheckedItem marks the tapped item
            // explicitly, because the false return below does not mark it as selected.
            playClickSound();
            drawerLayout.closeDrawers();
            navigationView.setCheckedItem(item);
            int itemId = item.getItemId();
            if (itemId == R.id.menu_sysinfo) {
                navController.navigate(R.id.id_sysInfo, null, null);
            } else if (itemId == R.id.menu_productinfo) {
                navController.navigate(R.id.id_productInfo, null, null);
            } else if (itemId == R.id.menu_selectbook) {
                // Same bookId 137 guard as the title-bar tap, so the selection page cannot be
                // opened through the drawer for that book either.
                if (MainApp.currentBook.bookId != 137) {
                    navController.navigate(R.id.id_selectBook, null, null);
                }
            } else if (itemId == R.id.menu_activateuse) {
                navController.navigate(R.id.id_goBuy, null, null);
            } else if (itemId == R.id.menu_market) {
                navController.navigate(R.id.id_AppMarket, null, null);
            } else if (itemId == R.id.menu_contactus) {
                navController.navigate(R.id.id_contactus, null, null);
            }
            // Ids not listed above, such as system settings, only close the drawer and check the
            // item.
            return false;
        }
    }
}
