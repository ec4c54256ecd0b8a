package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the server's word column: a unit's words with the learner's scores (110), the word
 * book (72: add, or remove when sent from the word book, unit -100) and a word's scores (111,
 * best kept per part). Words are in stubs/data/word/unit<id>.json; their media under files/word.
 */
public final class Words {
    private static final String MEDIA = "https://res.service.example/files/word/";
    private static final Map<ContentServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /** What one server keeps, by "user:word". */
    public static final class State {
        /** Words in each user's word book. */
        public final Set<String> wordBook = ConcurrentHashMap.newKeySet();
        /** A word's scores x10: read, write, exercise 1, exercise 2. */
        public final Map<String, int[]> scores = new ConcurrentHashMap<>();
    }

    private Words() {
    }

    public static State of(ContentServer server) {
        return STATES.computeIfAbsent(server, s -> new State());
    }

    static void register(ContentServer server) {
        State state = of(server);
        server.on(110, call -> {
            JsonElement unit = server.data("word/unit" + call.arg(1) + ".json");
            if (unit == null) throw new ContentServer.Failure("本单元还没有单词。");
            JsonArray rows = new JsonArray();
            for (JsonElement element : unit.getAsJsonArray()) {
                JsonObject word = element.getAsJsonObject();
                JsonArray sounds = word.getAsJsonArray("sounds");
                JsonArray exercises = word.getAsJsonArray("exercises");
                int[] scores = state.scores.getOrDefault(key(call, word.get("id").getAsString()),
                        new int[]{0, 0, exercises.size() > 0 ? 0 : -1, exercises.size() > 1 ? 0 : -1});
                JsonArray row = new JsonArray();
                row.add(word.get("id"));
                row.add(word.get("word"));
                row.add(word.get("phonetic"));
                row.add(word.get("meaning"));
                for (int i = 0; i < 2; i++) {
                    String sound = i < sounds.size() ? sounds.get(i).getAsString() : "";
                    row.add(sound);
                    row.add(sound.isEmpty() ? "" : MEDIA + sound);
                }
                for (int score : scores) row.add(score);
                JsonArray pages = new JsonArray();
                for (JsonElement e : exercises) {
                    JsonObject exercise = e.getAsJsonObject();
                    StringBuilder pictures = new StringBuilder(), urls = new StringBuilder();
                    for (JsonElement picture : exercise.getAsJsonArray("pictures")) {
                        if (pictures.length() > 0) {
                            pictures.append("\r\n");
                            urls.append("\r\n");
                        }
                        pictures.append(picture.getAsString());
                        urls.append(MEDIA).append(picture.getAsString());
                    }
                    JsonArray page = new JsonArray();
                    page.add(2);
                    page.add(exercise.get("question"));
                    page.add(exercise.get("answer").getAsInt() + "^");
                    page.add(pictures.toString());
                    page.add(exercise.get("sound"));
                    page.add(urls.toString());
                    page.add(MEDIA + exercise.get("sound").getAsString());
                    pages.add(page);
                }
                row.add(pages);
                rows.add(row);
            }
            return rows;
        });
        server.on(72, call -> {
            String key = key(call, known(server, call.arg(2)));
            if ("-100".equals(call.arg(3))) state.wordBook.remove(key);
            else state.wordBook.add(key);
            return new JsonArray();
        });
        server.on(111, call -> {
            int[] best = state.scores.computeIfAbsent(key(call, known(server, call.arg(2))), k -> new int[]{0, 0, -1, -1});
            synchronized (best) {
                for (int i = 0; i < 4; i++) best[i] = Math.max(best[i], parse(call.arg(4 + i)));
            }
            return new JsonArray();
        });
    }

    private static String key(ContentServer.Call call, String wordId) {
        return call.get("userid") + ":" + wordId;
    }

    /** wordId when some unit of stubs/data/word has that word. */
    private static String known(ContentServer server, String wordId) throws ContentServer.Failure {
        String[] units = new File(server.dataDir, "word").list();
        for (String file : units == null ? new String[0] : units) {
            for (JsonElement word : server.data("word/" + file).getAsJsonArray()) {
                if (word.getAsJsonObject().get("id").getAsString().equals(wordId)) return wordId;
            }
        }
        throw new ContentServer.Failure("没有找到这个单词。");
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
