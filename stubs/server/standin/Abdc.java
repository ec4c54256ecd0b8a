package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the word-card service (爱背单词): the chosen units' words at the levels asked for
 * (funcid 115) and a word's new level (116), kept per server, so the next word list reflects it.
 * The words are in stubs/data/abdc/book<id>.json by unit id; their media in files/abdc/.
 */
final class Abdc {
    private static final String MEDIA = "https://res.service.example/files/abdc/";
    /** Each server's word levels by "unitid:wordid"; a word not in it is new (level 0). */
    private static final Map<ContentServer, Map<String, Integer>> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

    private Abdc() {
    }

    static void register(ContentServer server) {
        server.on(115, call -> {
            if (call.get("units").trim().isEmpty()) throw new ContentServer.Failure("请先选择单元。");
            Set<Integer> levels = new HashSet<>();
            for (String level : call.get("levels").split(",")) {
                if (!level.trim().isEmpty()) levels.add(Integer.parseInt(level.trim()));
            }
            JsonArray words = new JsonArray();
            for (String unit : call.get("units").split(",")) {
                JsonArray list = unitWords(server, unit.trim());
                if (list == null) continue;
                for (JsonElement element : list) {
                    JsonObject word = element.getAsJsonObject();
                    int level = levels(server).getOrDefault(unit.trim() + ":" + word.get("id").getAsInt(), 0);
                    if (levels.contains(level)) words.add(row(word, Integer.parseInt(unit.trim()), level));
                }
            }
            return words;
        });
        server.on(116, call -> {
            int level = call.getInt("wordlevel");
            if (level != 1 && level != 3 && level != 5) throw new ContentServer.Failure("单词等级不对。");
            String key = call.get("unitid") + ":" + call.getInt("wordid");
            if (!exists(server, call.get("unitid"), call.getInt("wordid"))) throw new ContentServer.Failure("没有这个单词。");
            levels(server).put(key, level);
            JsonArray done = new JsonArray();
            done.add(call.getInt("wordid"));
            done.add(level);
            return done;
        });
    }

    private static Map<String, Integer> levels(ContentServer server) {
        return LEVELS.computeIfAbsent(server, s -> new ConcurrentHashMap<>());
    }

    /** [wordId, unitId, word, meaning, phonetic, audio file, its URL, 2nd audio file, its URL, picture, its URL, level] */
    private static JsonArray row(JsonObject word, int unit, int level) {
        JsonArray row = new JsonArray();
        row.add(word.get("id"));
        row.add(unit);
        row.add(word.get("word"));
        row.add(word.get("meaning"));
        row.add(word.get("phonetic"));
        for (String file : new String[]{word.get("audio0").getAsString(), word.get("audio1").getAsString(),
                word.get("picture").getAsString()}) {
            row.add(file);
            row.add(MEDIA + file);
        }
        row.add(level);
        return row;
    }

    /** Whether a book's data has the word in that unit (116 names no book). */
    private static boolean exists(ContentServer server, String unit, int wordId) {
        JsonArray list = unitWords(server, unit);
        for (JsonElement word : list == null ? new JsonArray() : list) {
            if (word.getAsJsonObject().get("id").getAsInt() == wordId) return true;
        }
        return false;
    }

    /** A unit's words, from whichever book's data holds the unit; null when none does. */
    private static JsonArray unitWords(ContentServer server, String unit) {
        String[] books = new File(server.dataDir, "abdc").list();
        for (String name : books == null ? new String[0] : books) {
            JsonArray list = server.data("abdc/" + name).getAsJsonObject().getAsJsonArray(unit);
            if (list != null) return list;
        }
        return null;
    }
}
