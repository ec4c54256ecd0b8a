/*
 * Shows a list of apps fetched from a remote service, each with a screenshot carousel, buttons for
 * download, browser and market, and a QR code that encodes a signed download link. onViewCreated
 * shows a waiting popup, posts a request with funcid 34 and binds an empty list to the ListView.
 * onResponse for tag 34 refills that shared list and starts downloads for screenshots not yet in
 * the local image folder. It closes the popup and refreshes the adapter only once itemFinished has
 * reached itemCount. getView rebuilds the pager and QR code from each AppInfo on every bind.
 */
package com.nordetor.mjjqseyytbx.columns;

import core.app.shared.common.ApiRequest;
import core.app.shared.common.BaseExerciseFragment;
import lib.core.base.net.DownloadTask;
import lib.app.common.event.DownLoadTaskEvent;
import app.common.util.file.FileUtils;
import app.audio.util.convert.AudioConverter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nordetor.mjjqseyytbx.R;
import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.PagerIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class AppMarket extends BaseExerciseFragment {

    /**
     * Taken from the "packagename" argument; when it is null or three characters or shorter, every
     * app in the response is listed, otherwise only the row whose package name matches exactly.
     */
    public String filterPackage;

    /**
     * The adapter holds this same list instance, so onResponse changes it in place and never
     * replaces it.
     */
    public ArrayList<AppInfo> appList;
    public AppListAdapter adapter;
    public LayoutInflater inflater;
    /**
     * Folder under MainApp.filesDir where screenshots are written by the downloads and read back
     * by getView.
     */
    public String imageDir;
    /**
     * Starts with the names already in imageDir and grows as downloads are started, so a name is
     * fetched at most once per view.
     */
    public List<String> images;
    /**
     * Number of screenshot downloads started by the latest response; itemFinished must reach it
     * before the list is shown.
     */
    public int itemCount;
    public int itemFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.inflater = inflater;
        pageName = "AppMarket";
        return inflater.inflate(R.layout.fragment_market, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setBarTitles(MainApp.currentBook.bookTitle, "应用市场");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The empty default means a bundle without the key falls into the no-filter case,
            // since length 0 is not above 3.
            filterPackage = bundle.getString("packagename", "");
        }
        // The waiting popup goes up before the request is sent and is closed only in onResponse or
        // releaseResources.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewPager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewPager.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View view1 = View.inflate(getContext(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(view1);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        ApiRequest appRequest = new ApiRequest(activity);
        // onResponse acts on tag 34, the same number sent here as funcid.
        String funcId = String.valueOf(34);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("funcid", funcId);
        appRequest.setParams(postData);
        appRequest.method = 1;
        appRequest.url = "https://app.service.example/v3/Ufiles/marketapp";
        appRequest.executeOnExecutor(ApiRequest.EXECUTOR);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        ListView lvApps = (ListView)rootView.findViewById(R.id.lvApps);
        tvTitle.setText("示例应用市场");
        imageDir = FileUtils.buildPath(new StringBuilder(), MainApp.filesDir, "/app/");
        images = AudioConverter.listFileNames(imageDir);
        // The list starts empty and is filled when the response arrives; the null arguments are
        // ignored by both constructors.
        appList = new ArrayList<>();
        adapter = new AppListAdapter(appList, null);
        lvApps.setAdapter(adapter);
        // This listener's body is empty, so tapping a row does nothing; the actions come from the
        // buttons bound in getView.
        lvApps.setOnItemClickListener(new AppItemClickListener(null));
    }

    /**
     * Each element of jsonArray is itself an array: index 0 package name, 1 label, 4 file name, 5
     * download URL, 6 "##"-separated screenshot names and 7 the matching "##"-separated download
     * sources.
     */
    @Override
    public void onResponse(int tag, String res, JSONArray jsonArray, String type, byte[] bytes) {
        switch (tag) {
            case 34:
                // Counters and list are reset so a repeated response replaces the previous listing
                // instead of adding to it.
                itemCount = 0;
                itemFinished = 0;
                appList.clear();
                appList.trimToSize();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray jData = jsonArray.optJSONArray(i);
                        String packageName = jData.optString(0, "");
                        // Example: filterPackage "" or "abc" lists all apps, while "com.x" keeps
                        // only the row whose first field equals "com.x".
                        if (filterPackage == null || filterPackage.length() <= 3 || filterPackage.equals(packageName)) {
                            AppInfo info = new AppInfo();
                            info.packageName = packageName;
                            info.label = jData.optString(1, "");
                            info.shareUrl = "https://app.service.example/v3/Ufiles/wxlink?appid=" + packageName + "&source=YOUR_APP_ID";
                            info.fileName = jData.optString(4, "");
                            info.downloadUrl = jData.optString(5, "");
                            // "a.png##b.png" gives two names; an empty field still gives one empty
                            // name, so the pager gets one page.
                            info.screenshots = jData.optString(6, "").split("##");
                            String imgs = jData.optString(7, "");
                            // A blank source field starts no downloads for this app.
                            if (imgs.trim().length() > 0) {
                                String[] imgNames = imgs.split("##");
                                for (int j = 0; j < imgNames.length; j++) {
                                    // Skipped when the source is shorter than three characters,
                                    // when the name is already known, or when the name resolves
                                    // outside imageDir, such as "../x.png".
                                    if (imgNames[j].length() > 2 && !images.contains(info.screenshots[j]) && isInImageDir(info.screenshots[j])) {
                                        // Runs on the shared executor and writes the file to
                                        // imageDir plus the screenshot name at the same index j.
                                        new DownloadTask(new DownLoadTaskEvent(this), false).executeOnExecutor(ApiRequest.EXECUTOR, imgNames[j], imageDir + info.screenshots[j]);
                                        // Recorded before the download ends so a later row naming
                                        // the same file does not start a second download.
                                        images.add(info.screenshots[j]);
                                        itemCount++;
                                    }
                                }
                            }
                            appList.add(info);
                        }
                    }
                }
                // With no downloads started (itemCount 0) this holds at once and the list appears
                // immediately; otherwise the popup is left up here.
                if (itemFinished >= itemCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        // Nulled so releaseResources does not dismiss it a second time.
                        popupWindow = null;
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Both paths are resolved with getCanonicalPath, which collapses ".." and links, and the
     * target must lie strictly below the base. The separator suffix rejects a sibling such as
     * "/app2/x" for base "/app", and it also rejects the base itself when the name is empty. A
     * resolution error returns false.
     */
    private boolean isInImageDir(String name) {
        try {
            String base = new File(imageDir).getCanonicalPath();
            String target = new File(imageDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Marks the fragment destroyed and closes the waiting popup if the response never closed it.
     */
    @Override
    public void releaseResources() {
        destroyed = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public static class AppItemClickListener implements AdapterView.OnItemClickListener {
        public AppItemClickListener(DownLoadTaskEvent event) {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }

    /**
     * One row of the response; screenshots stays null until onResponse fills it, and getView loops
     * over it.
     */
    public static class AppInfo {
        public String packageName = "";
        public String label = "";
        public String shareUrl = "";
        public String fileName = "";
        public String downloadUrl = "";
        public String[] screenshots;
    }

    /**
     * An inner class because it uses the fragment's inflater, imageDir, activity and resources to
     * build each row.
     */
    public class AppListAdapter extends BaseAdapter {

        public final ArrayList<AppInfo> appList;

        /**
         * The second argument is not stored.
         */
        public AppListAdapter(ArrayList<AppInfo> appList, DownLoadTaskEvent myTaskFinished) {
            this.appList = appList;
        }

        @Override
        public int getCount() {
            return appList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are looked up once per inflated row and cached in the view's tag for
            // reuse.
            ViewHolder viewHolder;
            View view;
            if (convertView == null) {
                view = AppMarket.this.inflater.inflate(R.layout.item_marketapp, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) view.findViewById(R.id.tvAppTitle);
                viewHolder.pager = (ViewPager) view.findViewById(R.id.vpAppImg);
                viewHolder.indicator = (PagerIndicator) view.findViewById(R.id.piAppImg);
                viewHolder.browserButton = (Button) view.findViewById(R.id.btBrowser);
                viewHolder.localButton = (Button) view.findViewById(R.id.btLocal);
                viewHolder.marketButton = (Button) view.findViewById(R.id.btMarket);
                viewHolder.qrCodeView = (TextView) view.findViewById(R.id.tvQcode);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            AppInfo appInfo = appList.get(position);

            // New ImageViews on every bind, because a reused row may now show a different app.
            ArrayList<ImageView> imageViews = new ArrayList<>();
            for (String imgName : appInfo.screenshots) {
                ImageView imageView = new ImageView(activity);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Names outside imageDir get no bitmap, and decodeFile returns null for a file
                // that is missing or not yet downloaded, leaving a blank page.
                imageView.setImageBitmap(isInImageDir(imgName) ? BitmapFactory.decodeFile(imageDir + imgName) : null);
                imageViews.add(imageView);
            }

            ImagePagerAdapter adapter = new ImagePagerAdapter(imageViews);
            viewHolder.pager.setAdapter(adapter);
            // Without this, each rebind of a reused row would add one more listener to the same
            // pager.
            viewHolder.pager.clearOnPageChangeListeners();
            viewHolder.pager.addOnPageChangeListener(new IndicatorPageListener(viewHolder.indicator));
            viewHolder.pager.setCurrentItem(0);
            // Matches the pager adapter's page count, since both come from the screenshots array.
            viewHolder.indicator.pageCount = appInfo.screenshots.length;
            viewHolder.indicator.dotWidth = 30;
            viewHolder.indicator.invalidate();
            viewHolder.titleView.setText(appInfo.label);
            // One listener serves the local and browser buttons; it reads the URL from the clicked
            // button's tag, so each button opens its own target.
            BrowserClickListener brweserClick = new BrowserClickListener(null);
            viewHolder.localButton.setTag(appInfo.downloadUrl);
            viewHolder.localButton.setOnClickListener(brweserClick);
            // The tag holds the package name, not a URL; MarketClickListener builds the market URI
            // from it.
            viewHolder.marketButton.setTag(appInfo.packageName);
            viewHolder.marketButton.setOnClickListener(new MarketClickListener(null));
            viewHolder.browserButton.setTag(appInfo.shareUrl);
            viewHolder.browserButton.setOnClickListener(brweserClick);
            viewHolder.qrCodeView.setText("扫码下载（点击放大）");
            // Parameters for the QR link: a six-character nonce, the user id, the file name, the
            // app version, api "3", Unix time in seconds and funcid 97. The string returned by
            // AudioConverter.sign becomes the query of the download URL.
            String nonce = AudioConverter.randomString(6);
            HashMap<String, String> params = FileUtils.mapOf("appid", "YOUR_APP_ID");
            params.put("userid", String.valueOf(MainApp.userSettings.userId));
            params.put("filename", appInfo.fileName);
            params.put("nonce", nonce);
            params.put("appversion", MainApp.appVersion);
            params.put("api", "3");
            params.put("time", String.valueOf((int)(System.currentTimeMillis()/1000)));
            int funcId = 97;
            params.put("funcid", String.valueOf(funcId));
            String basicStr = "";
            // If sign throws, basicStr stays empty and the QR code is built from the bare download
            // URL.
            try {
                basicStr = AudioConverter.sign(params, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_boy);
            // The bitmap is 400 by 400 pixels, drawn in the primary-dark colour on a transparent
            // background, with the ic_app_boy drawable at factor 0.2 as the logo.
            Bitmap bmpQRCode = AudioConverter.createQrCode(FileUtils.buildUrl("https://app.service.example/v3/Ufiles/download", basicStr), 400, 400, "UTF-8", "H", "1", getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(android.R.color.transparent), logo, 0.2f);
            final Drawable qrCode = new BitmapDrawable(getResources(), bmpQRCode);
            // setCompoundDrawables uses these bounds as given, so the code is drawn as a 72dp
            // square below the text.
            qrCode.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
            viewHolder.qrCodeView.setCompoundDrawables(null, null, null, qrCode);
            viewHolder.qrCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.playClickSound();
                    PopupWindow popupWindow1 = new PopupWindow();
                    // The popup is a square of 70% of the shorter screen side; for example, 1080
                    // by 1920 gives 756 pixels.
                    int minValue = (int)(0.7 * Math.min(MainApp.screenWidth, MainApp.screenHeight));
                    popupWindow1.setHeight(minValue);
                    popupWindow1.setWidth(minValue);
                    popupWindow1.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
                    popupWindow1.setFocusable(true);
                    View view1 = View.inflate(activity, R.layout.popwindow_bigimg, null);
                    ImageView imageView = (ImageView) view1.findViewById(R.id.ivBigimg);
                    // The same Drawable as the row's is shown here, and the ImageView resets its
                    // bounds to fit the larger view.
                    imageView.setImageDrawable(qrCode);
                    popupWindow1.setContentView(view1);
                    popupWindow1.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Puts the shared drawable back to 72dp so the row shows the small
                            // code again after the popup closes.
                            qrCode.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp72), getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
                        }
                    });
                }
            });
            return view;
        }

        /**
         * Passes the page position and fractional scroll offset to the PagerIndicator while
         * dragging, and offset 0 once a page settles, redrawing it each time.
         */
        public class IndicatorPageListener implements ViewPager.OnPageChangeListener {

            public final PagerIndicator indicator;

            public IndicatorPageListener(PagerIndicator indicator) {
                this.indicator = indicator;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.currentPosition = position;
                indicator.positionOffset = positionOffset;
                indicator.invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                indicator.currentPosition = position;
                indicator.positionOffset = 0.0f;
                indicator.invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        }

        /**
         * instantiateItem adds the prebuilt view and returns that view as its key, so
         * isViewFromObject compares identities and destroyItem removes the same view.
         */
        public class ImagePagerAdapter extends PagerAdapter {

            public final List<ImageView> views;

            public ImagePagerAdapter(ArrayList<ImageView> views) {
                this.views = views;
            }

            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(views.get(position));
            }
        }

        public class ViewHolder {

            public TextView titleView;
            public ViewPager pager;
            public PagerIndicator indicator;
            public Button localButton;
            public Button marketButton;
            public Button browserButton;
            public TextView qrCodeView;
        }

        /**
         * Opens whatever string the clicked view carries as its tag with ACTION_VIEW.
         */
        public class BrowserClickListener implements View.OnClickListener {
            public BrowserClickListener(DownLoadTaskEvent event) {}

            @Override
            public void onClick(View view) {
                String url = (String) view.getTag();
                Uri uri = Uri.parse(url);
                Intent browser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browser);
            }
        }

        public class MarketClickListener implements View.OnClickListener {
            public MarketClickListener(DownLoadTaskEvent event) {}

            @Override
            public void onClick(View view) {
                String url = (String) view.getTag();
                try {
                    String downloadUrl = "market://details?id=" + url;
                    Uri uri = Uri.parse(downloadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The market page opens in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }
    }
}
