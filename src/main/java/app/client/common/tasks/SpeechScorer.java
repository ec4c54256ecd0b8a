/*
 * Sends one recording for scoring on a background thread and hands the result back on the main
 * thread. The constructor builds a query from the reference text, name, item id and format, POSTs
 * the WAV file's bytes as the request body, reads the whole reply and parses it as a JSON array of
 * status, score, level and comment. Any exception leaves the failure defaults, and the listener is
 * called in both cases.
 */
package app.client.common.tasks;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;

import core.app.shared.common.ApiRequest;

/**
 * A speech score request, started by the constructor: the WAV recording and its reference text
 * go to the scoring service, and the listener gets onScore(status, score 0-100, shields 0-5,
 * comment) on the UI thread; status 0 is a score, anything else a failure.
 */
public class SpeechScorer {
    public interface ScoreListener {
        void onScore(int status, String score, int level, String comment);
    }

    public SpeechScorer(String refText, String name, String wavPath, int itemId, String format, ScoreListener listener) {
        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // These defaults reach the listener when anything throws; a failure after some values
            // were read keeps those already set, e.g. a reply with only three items keeps its
            // status, score and level but the default comment.
            int status = -1;
            String score = "0";
            int level = 0;
            String comment = "评分失败，请稍后再试。";
            try {
                // Only refText and name are URL-encoded; itemId and format are appended as they
                // are.
                String query = "text=" + URLEncoder.encode(refText, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                        + "&id=" + itemId + "&format=" + format;
                HttpURLConnection conn = (HttpURLConnection) new URL(
                        ApiRequest.serverUrl("https://speech.service.example/v3/score?" + query)).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "audio/wav");
                try (OutputStream out = conn.getOutputStream()) {
                    // The whole file is read into memory and sent as the body; a missing file
                    // throws and so gives the failure result.
                    out.write(Files.readAllBytes(Paths.get(wavPath)));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                }
                JSONArray reply = new JSONArray(body.toString("UTF-8"));
                status = reply.getInt(0);
                score = reply.getString(1);
                level = reply.getInt(2);
                comment = reply.getString(3);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Final copies are needed because the posted lambda can only capture effectively final
            // locals.
            final int s = status, l = level;
            final String sc = score, c = comment;
            ui.post(() -> listener.onScore(s, sc, l, c));
        }, "speech-score").start();
    }
}
