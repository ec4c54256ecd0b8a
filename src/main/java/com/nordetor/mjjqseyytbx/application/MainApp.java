/*
 * Sets up process-wide state when the app starts and exposes it through static fields. onCreate
 * stores the instance in app, hashes a fixed string into signatureHash, sets the file paths and
 * screen size, and loads saved user settings into the shared AppSettings instance. getProxyServer
 * lazily builds one media caching proxy, so it must only run after onCreate has set app and
 * videoCacheDir. The remaining methods finish the activities tracked in activityStack and show an
 * interstitial ad every interval-th time the book conditions hold.
 */
package com.nordetor.mjjqseyytbx.application;

import app.base.data.model.AppSettings;
import lib.app.common.InterstitialAd;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.file.FileNameGenerator;
import com.nordetor.mjjqseyytbx.userdata.BookInfo;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MainApp extends Application {
    /**
     * Activities tracked by string key; putting a second activity under the same key replaces the
     * first, so only the latest one is finished on exit.
     */
    public static Map<String, Activity> activityStack = new HashMap<>();
    /**
     * Counts how often showAdIfDue found its conditions met; it starts at a random value so the
     * first ad does not come at a fixed point.
     */
    public int showCounter;
    public static boolean enabledFlag;

    public HttpProxyCacheServer proxyServer;
    public static MainApp app;

    public static String bookPath;
    public static String filesDir;
    public static String videoCacheDir;

    public static int screenHeight;
    public static int screenWidth;

    public static float fontScale;
    public static AppSettings userSettings;

    public static String appId;
    public static String appVersion;
    public static String signatureHash;

    public static String token;

    public static BookInfo currentBook;
    public static boolean autoNextInterval;
    public static String deviceId;
    public static PayState payState = new PayState();

    /** The trade of the payment under way; the paid check sends its number. */
    public static class PayState {
        public String tradeNo;
    }

    /**
     * Names cached files after the URL's filename query parameter, prefixed with the current
     * book's id so files of different books stay apart, e.g. bookId 7 and ?filename=a.mp3 give
     * 7_a.mp3.
     */
    public static class CacheFileNameGenerator implements FileNameGenerator {
        @Override
        public String generate(String url) {
            Uri uri = Uri.parse(url);
            if (null == currentBook)  return uri.getQueryParameter("filename");
            return currentBook.bookId+"_"+uri.getQueryParameter("filename");
        }
    }

    /**
     * Builds the proxy only once and reuses it afterwards; if the cache folder neither exists nor
     * can be created, the builder is left to choose its own cache directory.
     */
    public static HttpProxyCacheServer getProxyServer() {
        if(app.proxyServer == null) {
            File cacheFolder = new File(videoCacheDir);
            boolean exist = cacheFolder.exists();
            if (!exist) {
                exist = cacheFolder.mkdirs();
            }

            if (!exist){
                app.proxyServer = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .build();
            }else{
                app.proxyServer = new HttpProxyCacheServer.Builder(app)
                        .fileNameGenerator(new CacheFileNameGenerator())
                        .cacheDirectory(cacheFolder)
                        .build();
            }
        }
        return app.proxyServer;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so that static helpers such as getProxyServer can reach
        // the instance.
        app = this;
        super.onCreate();

        if (AppSettings.instance == null) {
            AppSettings.instance = new AppSettings();
        }
        userSettings = AppSettings.instance;

        Random random = new Random();
        // Gives a value from 0 to 4.
        showCounter = random.nextInt(5);

        appId = String.valueOf(100005);
        String sign = "APP_SECRET_PLACEHOLDER";

        MessageDigest messageDigest;
        byte[] bytes = null;
        try {
            // If SHA-1 is unavailable, bytes stays null and signatureHash ends up as an empty
            // string.
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(sign.getBytes());
            bytes = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for(byte b : bytes) {
                // The mask stops negative bytes being sign-extended, and a single hex digit is
                // padded, so 0x0A becomes 0a; 20 digest bytes yield 40 upper-case hex characters.
                String temp = Integer.toHexString(b & 0xFF);
                if(temp.length() == 1) {
                    sb.append("0");
                }
                sb.append(temp);
            }
        }
        signatureHash = sb.toString().toUpperCase();

        token = "";
        bookPath = "";
        filesDir = getFilesDir().toString();
        videoCacheDir = filesDir + "/videocache/";
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("YSMJFiles", MODE_PRIVATE);
        // A stored UserID of 0, which is also the default, counts as logged out.
        userSettings.userId = sharedPreferences.getInt("UserID", 0);
        userSettings.soundEnabled = sharedPreferences.getBoolean("OpenAudio", true);
        userSettings.letterSound = sharedPreferences.getBoolean("LetterSound", true);
        userSettings.autoNext = sharedPreferences.getBoolean("AutoNext", true);
        userSettings.autoNextInterval = sharedPreferences.getInt("AutoNextInterval", 0);
        userSettings.autoNextRepeat = sharedPreferences.getInt("AutoNextRepeat", 1);
        userSettings.loggedIn =  userSettings.userId != 0;
    }

    /**
     * This and the other lifecycle overrides only call the Application versions and add no
     * behaviour.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Finishes every tracked activity and then ends the process; the map is not cleared because
     * the process stops.
     */
    public static void exitApp(){
        for (Map.Entry<String, Activity> entry : activityStack.entrySet()) {
            Activity value = entry.getValue();
            if (value != null) {
                value.finish();
            }
        }
        System.exit(0);
    }

    /**
     * Unlike exitApp, this keeps the process alive and empties the map so finished activities are
     * not held.
     */
    public void finishAllActivities() {
        for (Map.Entry<String, Activity> entry : activityStack.entrySet()) {
            Activity value = entry.getValue();
            if (value != null) {
                value.finish();
            }
        }
        activityStack.clear();
    }

    public void showAdIfDue(Context context, int interval) {
        // 检查是否满足条件：currentBook不为空、isLoaded为false、autoNextInterval为false
        if (currentBook != null && !currentBook.isLoaded && !autoNextInterval) {
            // With interval 3 and showCounter at 2, this call shows nothing and the next shows an
            // ad; an interval of 0 throws ArithmeticException.
            if (showCounter % interval == 0) {
                InterstitialAd interstitialAd = new InterstitialAd(context);
                interstitialAd.show();
            }
            // Counted only when the conditions above hold, so skipped calls do not move the ad
            // schedule.
            showCounter++;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
