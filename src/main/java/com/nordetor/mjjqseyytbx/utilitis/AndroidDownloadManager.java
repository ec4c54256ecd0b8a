/*
 * Wraps the system DownloadManager to fetch one URL into the app's external Downloads directory
 * and report the outcome through DownloadCallback. startDownload enqueues the request, records
 * downloadId and filePath, and registers completeReceiver for completion broadcasts. The receiver
 * looks up this download's status and calls the callback; it unregisters itself only once the
 * status is successful or failed. The callback must be assigned before startDownload for onStart
 * to be called.
 */
package com.nordetor.mjjqseyytbx.utilitis;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class AndroidDownloadManager {
    public final Context context;
    public final String url;
    public final String fileName;
    public DownloadManager downloadManager;
    public long downloadId;
    public String filePath;
    public DownloadCallback callback;

    // 定义一个回调接口，用于处理下载完成和失败的情况
    public interface DownloadCallback {
        void onStart();
        void onComplete(String filePath, long downloadId);
        void onError(Throwable e);
    }

    public AndroidDownloadManager(Context context, String url, String fileName) {
        this.context = context;
        this.url = url;
        this.fileName = fileName;
    }

    /**
     * Only usable after startDownload has set downloadManager and downloadId. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor queryStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        return downloadManager.query(query);
    }

    /**
     * The system notification is hidden, and on versions before Android 10 the download is also
     * kept out of the Downloads UI. The destination is fileName inside the app-specific Downloads
     * folder, and its absolute path is stored for onComplete.
     */
    public long startDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverRoaming(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            request.setVisibleInDownloadsUi(false);
        }
        File file = new File(context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        request.setDestinationUri(Uri.fromFile(file));  // 保存到应用程序目录
        filePath = file.getAbsolutePath();
        if(downloadManager == null) {
            // The service is looked up once and reused on later calls.
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        if(downloadManager!=null) {
            if(callback != null)
                callback.onStart();
            downloadId = downloadManager.enqueue(request);
        }
        // Registered after enqueueing; it is triggered by any download-complete broadcast, not
        // only this download's.
        context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return downloadId;
    }

    /**
     * Ignores the intent's own id and queries the stored downloadId, so any completion broadcast
     * causes a check of this download's status.
     */
    public final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        if(callback != null) callback.onComplete(filePath, downloadId);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        if(callback != null) callback.onError(new Exception("下载失败"));
                        break;
                    // Any other status leaves the receiver registered so a later broadcast can
                    // check again.
                    default:
                        cursor.close();
                        return;
                }
                cursor.close();
                context.unregisterReceiver(completeReceiver);
            } else {
                cursor.close();
            }
        }
    };
}
