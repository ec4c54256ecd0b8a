package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app server's unit quizzes: the unit's last quiz (127), a new random quiz (128),
 * the quiz the app starts (129), one saved answer (130) and the wrong-answer book (132). The
 * question bank is stubs/data/exercise/book<id>.json (unit id: read-aloud questions, type 8), its
 * audio under files/exercise/. A new quiz is up to "count" questions of the unit's bank, picked at
 * random; the quiz the app starts becomes the unit's last quiz, which comes back with the answers
 * saved for it since.
 */
public final class Exercises {
    private static final Map<ContentServer, Exercises> STATE = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String MEDIA = "https://res.service.example/files/exercise/";

    /** Each unit's last quiz: its question ids in order. */
    private final Map<Integer, List<Integer>> lastQuiz = new ConcurrentHashMap<>();
    /** Saved answers by question id: [progress, score x 10, parentId]. */
    private final Map<Integer, JsonArray> answers = new ConcurrentHashMap<>();
    /** The questions in the wrong-answer book. */
    public final Set<Integer> wrongBook = ConcurrentHashMap.newKeySet();

    private Exercises() {
    }

    /** What this server keeps of the quizzes. */
    public static Exercises of(ContentServer server) {
        return STATE.get(server);
    }

    /** A saved answer: [progress, score x 10, parentId], or null. */
    public JsonArray answer(int questionId) {
        return answers.get(questionId);
    }

    static void register(ContentServer server) {
        Exercises state = new Exercises();
        STATE.put(server, state);
        server.on(127, call -> {
            JsonArray rows = new JsonArray();
            Map<Integer, JsonObject> questions = questions(server);
            for (int id : state.lastQuiz.getOrDefault(call.getInt("unitid"), Collections.emptyList())) {
                JsonArray row = row(questions.get(id));
                JsonArray saved = state.answers.get(id);
                row.add(saved == null ? -1 : saved.get(0).getAsInt());
                row.add(saved == null ? -1 : saved.get(1).getAsInt());
                row.add(saved == null ? "-1" : saved.get(2).getAsString());
                rows.add(row);
            }
            return rows;
        });
        server.on(128, call -> {
            JsonElement book = server.data("exercise/book" + call.getInt("bookid") + ".json");
            List<JsonElement> bank = new ArrayList<>();
            JsonElement unit = book == null ? null : book.getAsJsonObject().get(call.get("unitid"));
            if (unit != null) unit.getAsJsonArray().forEach(bank::add);
            Collections.shuffle(bank);
            JsonArray rows = new JsonArray();
            for (JsonElement question : bank.subList(0, Math.min(bank.size(), Math.max(call.getInt("count"), 0)))) {
                rows.add(row(question.getAsJsonObject()));
            }
            return rows;
        });
        server.on(129, call -> {
            Map<Integer, JsonObject> questions = questions(server);
            List<Integer> quiz = new ArrayList<>();
            for (int i = 0; i < call.getInt("size"); i++) {
                int id = call.getInt("item" + i);
                if (!questions.containsKey(id)) throw new ContentServer.Failure("没有这道题：" + id);
                quiz.add(id);
                state.answers.remove(id);
            }
            state.lastQuiz.put(call.getInt("unitid"), quiz);
            return new JsonArray();
        });
        server.on(130, call -> {
            int id = Integer.parseInt(call.arg(2));
            if (!questions(server).containsKey(id)) throw new ContentServer.Failure("没有这道题：" + id);
            JsonArray saved = new JsonArray();
            saved.add(Integer.parseInt(call.arg(3)));
            saved.add(Integer.parseInt(call.arg(4)));
            saved.add(call.arg(5));
            state.answers.put(id, saved);
            return new JsonArray();
        });
        server.on(132, call -> {
            int id = Integer.parseInt(call.arg(1));
            if (!questions(server).containsKey(id)) throw new ContentServer.Failure("没有这道题：" + id);
            // the wrong-answer book itself (unit -400) removes; any other unit adds
            if ("-400".equals(call.arg(2))) {
                if (!state.wrongBook.remove(id)) throw new ContentServer.Failure("这道题不在错题本中。");
            } else {
                state.wrongBook.add(id);
            }
            return new JsonArray();
        });
    }

    /** Every question of every bank, by id. */
    private static Map<Integer, JsonObject> questions(ContentServer server) {
        Map<Integer, JsonObject> all = new HashMap<>();
        String[] books = new File(server.dataDir, "exercise").list();
        for (String name : books == null ? new String[0] : books) {
            for (Map.Entry<String, JsonElement> unit : server.data("exercise/" + name).getAsJsonObject().entrySet()) {
                for (JsonElement question : unit.getValue().getAsJsonArray()) {
                    all.put(question.getAsJsonObject().get("id").getAsInt(), question.getAsJsonObject());
                }
            }
        }
        return all;
    }

    /** A question as the app reads it: [id, type, text, pictures, picture urls, Chinese, audio, audio url, created, cover, note]. */
    private static JsonArray row(JsonObject question) {
        JsonArray row = new JsonArray();
        row.add(question.get("id"));
        row.add(question.get("type"));
        row.add(question.get("text"));
        row.add("");
        row.add("");
        row.add(question.get("cn"));
        row.add(question.get("audio"));
        row.add(MEDIA + question.get("audio").getAsString());
        row.add("");
        row.add("");
        row.add("");
        return row;
    }
}
