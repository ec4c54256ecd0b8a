package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Stand-in for the textbook column's part of the content server: a unit's text sentence by
 * sentence (funcid 118, .../bookdata/sentancelist2) and a sentence's detail (funcid 119), from
 * stubs/data/textbook/book<id>.json; the sentences' audio is under stubs/data/files/textbook. A
 * unit that is neither free (userType > 0) nor in a paid book comes back with rows whose id is 0,
 * which the app reads as "not bought".
 */
final class Textbook {
    private static final String FILES = "https://res.service.example/files/textbook/";

    private Textbook() {
    }

    static void register(ContentServer server) {
        server.on(118, call -> {
            int bookId = call.getInt("bookid");
            JsonArray sentences = unitText(server, bookId, call.get("unitid"));
            if (sentences == null) throw new ContentServer.Failure("这个单元没有课文。");
            boolean bought = server.paidBooks.contains(bookId) || userType(server, bookId, call.get("unitid")) > 0;
            JsonArray rows = new JsonArray();
            for (JsonElement element : sentences) {
                rows.add(bought ? row(element.getAsJsonObject()) : notBought());
            }
            return rows;
        });
        server.on(119, call -> {
            JsonObject text = text(server, call.getInt("bookid"));
            int id = Integer.parseInt(call.arg(1).trim());
            if (text != null) {
                for (String unit : text.keySet()) {
                    for (JsonElement element : text.getAsJsonArray(unit)) {
                        JsonObject sentence = element.getAsJsonObject();
                        if (sentence.get("id").getAsInt() == id && sentence.has("detail")) {
                            JsonArray data = new JsonArray();
                            data.add(sentence.get("detail"));
                            return data;
                        }
                    }
                }
            }
            throw new ContentServer.Failure("本句暂无详解。");
        });
    }

    private static JsonObject text(ContentServer server, int bookId) {
        JsonElement text = server.data("textbook/book" + bookId + ".json");
        return text == null ? null : text.getAsJsonObject();
    }

    private static JsonArray unitText(ContentServer server, int bookId, String unitId) {
        JsonObject text = text(server, bookId);
        return text == null || !text.has(unitId) ? null : text.getAsJsonArray(unitId);
    }

    private static int userType(ContentServer server, int bookId, String unitId) {
        JsonObject book = Books.book(server, bookId);
        if (book == null || !book.has("units")) return 0;
        for (JsonElement unit : book.getAsJsonArray("units")) {
            JsonObject u = unit.getAsJsonObject();
            if (u.get("_id").getAsString().equals(unitId)) return u.has("userType") ? u.get("userType").getAsInt() : 0;
        }
        return 0;
    }

    /** The 45 positions the app reads: id, section, its name, audio file and URL, phonetic, ... */
    private static JsonArray row(JsonObject sentence) {
        JsonArray row = new JsonArray();
        for (int i = 0; i < 45; i++) row.add("");
        row.set(0, sentence.get("id"));
        row.set(1, sentence.get("section"));
        row.set(2, sentence.get("sectionName"));
        row.set(3, sentence.get("audio"));
        row.set(4, new JsonPrimitive(FILES + sentence.get("audio").getAsString()));
        row.set(5, sentence.get("pronun"));
        row.set(7, sentence.get("start"));
        row.set(8, sentence.get("end"));
        row.set(12, sentence.get("score"));
        for (int i = 16; i <= 18; i++) row.set(i, new JsonPrimitive(0));
        row.set(20, sentence.get("sentence"));
        row.set(21, sentence.get("translation"));
        return row;
    }

    private static JsonArray notBought() {
        JsonArray row = new JsonArray();
        row.add(0);
        return row;
    }
}
