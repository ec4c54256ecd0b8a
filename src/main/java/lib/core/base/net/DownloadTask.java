package lib.core.base.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import core.app.shared.common.ApiRequest;

/**
 * Downloads one file into its folder (made if missing): executeOnExecutor(executor, url, localPath).
 * When it is done, the listener gets the file decoded as a bitmap if decode is set (null otherwise,
 * or when the download failed).
 */
public class DownloadTask extends AsyncTask<String, Void, Bitmap> {
    public interface OnDoneListener {
        void onDone(Bitmap bitmap);
    }

    private final OnDoneListener listener;
    private final boolean decode;

    public DownloadTask(OnDoneListener listener, boolean decode) {
        this.listener = listener;
        this.decode = decode;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        File file = new File(args[1]);
        File part = new File(args[1] + ".part");
        file.getParentFile().mkdirs();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ApiRequest.serverUrl(args[0])).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            if (!part.renameTo(file)) return null;
        } catch (Exception e) {
            part.delete();
            return null;
        }
        return decode ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (listener != null) listener.onDone(bitmap);
    }
}
