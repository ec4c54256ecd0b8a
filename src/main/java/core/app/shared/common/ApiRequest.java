package core.app.shared.common;

import android.os.AsyncTask;

import com.nordetor.mjjqseyytbx.application.MainApp;
import com.nordetor.mjjqseyytbx.utilitis.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One request to the app's server. The params are sent form-encoded to url (POST when method is
 * 1, else GET) on a pool thread; the reply body reaches the callback (the activity) on the UI
 * thread, which parses the envelope [errno, msg, funcid, tag, data].
 * The system property "app.server.url" (e.g. http://127.0.0.1:8080) points every request at that
 * host, keeping the path; unset, the code's own URLs stay.
 */
public class ApiRequest extends AsyncTask<String, Void, String> {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final String SERVER_PROPERTY = "app.server.url";
    private static final AtomicInteger counter = new AtomicInteger();

    public interface Callback {
        void onMessage(String message);
        void onRequestResult(ApiRequest request, Response response);
        void onError2(String error);
        void onEvent(String property, int code, int id);
    }

    public static class Response {
        public String data;
        public String message = "";
    }

    public String url;
    public int method;
    public HashMap<String, String> params = new HashMap<>();
    private final Callback callback;

    public ApiRequest(BaseActivity activity) {
        callback = activity;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    /**
     * Sends funcid with its arguments (p1, p2, ...) and the session's user, book, device and trade
     * number. Returns the request's tag, which the server echoes as the reply's index 3.
     */
    public String send(String funcid, String... args) {
        String tag = funcid + "_" + counter.incrementAndGet();
        params.put("funcid", funcid);
        params.put("tag", tag);
        params.put("userid", String.valueOf(MainApp.userSettings.userId));
        params.put("bookid", String.valueOf(MainApp.currentBook == null ? 0 : MainApp.currentBook.bookId));
        params.put("marketid", "E");
        for (int i = 0; i < args.length; i++) params.put("p" + (i + 1), args[i]);
        if (MainApp.deviceId != null) params.put("deviceid", MainApp.deviceId);
        if (MainApp.payState.tradeNo != null) params.put("tradeno", MainApp.payState.tradeNo);
        method = 1;
        url = "https://app.service.example/v3/Serve/api";
        executeOnExecutor(EXECUTOR);
        return tag;
    }

    /** The address a request or download really goes to: the stand-in's host when it is set. */
    public static String serverUrl(String address) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || address == null) return address;
        int host = address.indexOf("//");
        int path = host < 0 ? -1 : address.indexOf('/', host + 2);
        return server + (path < 0 ? "/" : address.substring(path));
    }

    @Override
    protected String doInBackground(String... strings) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            String address = serverUrl(url);
            if (method != 1) address += (address.contains("?") ? "&" : "?") + query;
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (method == 1) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            error = e.toString();
            return null;
        }
    }

    private String error;

    @Override
    protected void onPostExecute(String body) {
        if (body == null) {
            callback.onError2(error);
            return;
        }
        Response response = new Response();
        response.data = body;
        callback.onRequestResult(this, response);
    }
}
