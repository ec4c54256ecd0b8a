package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the content server's letter (趣学字母) and phonetic (国际音标) lists: funcid 150 gives
 * the letters and words of one unit (argument 1: the unit id) from stubs/data/letter/book<id>.json,
 * funcid 151 the book's phonetic symbols with their tips and example words from
 * stubs/data/phonetic/book<id>.json. Media names become URLs of stubs/data/files/letter|phonetic
 * with a query, since the app appends "&filename=" when it streams them through its video cache.
 */
final class LettersPhonetics {
    private static final String FILES = "https://res.service.example/files/";

    private LettersPhonetics() {
    }

    static void register(ContentServer server) {
        server.on(150, call -> {
            int bookId = call.getInt("bookid");
            JsonElement book = server.data("letter/book" + bookId + ".json");
            JsonElement unit = book == null ? null : book.getAsJsonObject().get(call.arg(1));
            if (unit == null) throw new ContentServer.Failure("这个单元还没有字母内容。");
            JsonArray items = new JsonArray();
            for (JsonElement element : unit.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                for (String key : new String[]{"audio0", "audio1", "image", "brush", "video"}) link(item, key, "letter/", bookId);
                items.add(item);
            }
            return items;
        });
        server.on(151, call -> {
            int bookId = call.getInt("bookid");
            JsonElement book = server.data("phonetic/book" + bookId + ".json");
            if (book == null) throw new ContentServer.Failure("这本课本没有音标内容。");
            JsonArray symbols = new JsonArray();
            for (JsonElement element : book.getAsJsonArray()) {
                JsonObject symbol = element.getAsJsonObject().deepCopy();
                link(symbol, "video", "phonetic/", bookId);
                for (JsonElement example : symbol.getAsJsonArray("examples")) {
                    link(example.getAsJsonObject(), "audio", "phonetic/", bookId);
                    link(example.getAsJsonObject(), "markedAudio", "phonetic/", bookId);
                }
                symbols.add(symbol);
            }
            return symbols;
        });
    }

    /** Adds key + "Url", the address of the file the item names under key, if it names one. */
    private static void link(JsonObject item, String key, String folder, int bookId) {
        if (item.has(key)) item.addProperty(key + "Url", FILES + folder + item.get(key).getAsString() + "?book=" + bookId);
    }
}
