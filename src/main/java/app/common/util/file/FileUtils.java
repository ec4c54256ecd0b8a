package app.common.util.file;

import java.io.File;
import java.util.HashMap;

/** Static string, path and parameter-map helpers. */
public class FileUtils {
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

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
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

    /** Puts id under idKey and value under key, e.g. (12, map, "bookid", "marketid", "E"). */
    public static void putFrom(int id, HashMap<String, String> map, String idKey, String key, String value) {
        map.put(idKey, String.valueOf(id));
        map.put(key, value);
    }
}
