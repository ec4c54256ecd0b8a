package app.common.util.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.io.File;
import java.util.HashMap;

import core.app.shared.common.ApiRequest;

/** Static string, path and parameter-map helpers. */
public class FileUtils {
    /** The start of a failure message: prefix then the operation, e.g. ("未能正确", "添加"). */
    public static String buildFailure(String prefix, String operation) {
        return prefix + operation;
    }

    /** Appends each part to sb and returns the whole, e.g. (sb, "/data", "/app/") gives "/data/app/". */
    public static String buildPath(StringBuilder sb, Object... parts) {
        for (Object part : parts) sb.append(part);
        return sb.toString();
    }

    /** base with query appended, e.g. ("https://h/a", "x=1") gives "https://h/a?x=1". */
    public static String buildUrl(String base, String query) {
        if (query == null || query.isEmpty()) return base;
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    /** The start of a success message: the operation, e.g. "添加". */
    public static String buildSuccess(String operation) {
        return operation;
    }

    /** Sets row's orientation (0 horizontal) and gravity; returns layout params of width x height for it. */
    public static LinearLayout.LayoutParams createLayoutParams(LinearLayout row, int orientation, int gravity, int width, int height) {
        row.setOrientation(orientation);
        row.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** A number between a prefix and a suffix, e.g. ("第", 3, "题"). */
    public static String formatIndex(String prefix, int n, String suffix) {
        return prefix + n + suffix;
    }

    /** Whether path names a file that is there (and so can be played or read). */
    public static boolean isValidPath(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    /** A parameter map from key, value pairs. */
    public static HashMap<String, String> mapOf(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** A builder that starts with first. */
    public static StringBuilder newBuilder(Object first) {
        return new StringBuilder(String.valueOf(first));
    }

    /** An editor of the named preferences. */
    public static SharedPreferences.Editor openPrefsEditor(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode).edit();
    }

    /** Puts id under idKey and value under key, e.g. (12, map, "bookid", "marketid", "E"). */
    public static void putFrom(int id, HashMap<String, String> map, String idKey, String key, String value) {
        map.put(idKey, String.valueOf(id));
        map.put(key, value);
    }

    /** Puts value under key in map and gives params to the request, e.g. (129, map, "funcid", task, map). */
    public static void sendRequest(int value, HashMap<String, String> map, String key, ApiRequest task, HashMap<String, String> params) {
        map.put(key, String.valueOf(value));
        task.setParams(params);
    }

    /** A key with a running number, e.g. ("item", 0) gives "item0". */
    public static String withIndex(String prefix, int i) {
        return prefix + i;
    }
}
