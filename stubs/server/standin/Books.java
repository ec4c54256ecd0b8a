package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The books: their list (51), key (52), information (55) and units (100). */
final class Books {
    /** Where each count of a book's "counts" stands in the book information (funcid 55). */
    private static final Map<String, Integer> INFO_INDEX = Map.ofEntries(
            Map.entry("bookType", 0), Map.entry("words", 1), Map.entry("texts", 2), Map.entry("pages", 3),
            Map.entry("letters", 4), Map.entry("textbook", 12), Map.entry("exercises", 13), Map.entry("phonics", 14),
            Map.entry("phonetics", 15), Map.entry("wordvideos", 16), Map.entry("huiben", 17),
            Map.entry("patterns", 18), Map.entry("rhymes", 20), Map.entry("dailyGoal", 21));

    private Books() {
    }

    static void register(ContentServer server) {
        server.on(51, call -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : server.data("books.json").getAsJsonArray()) {
                JsonObject book = book(server, id.getAsInt());
                JsonArray row = new JsonArray();
                row.add(id);
                row.add(book.get("title"));
                row.add(book.get("subtitle"));
                list.add(row);
            }
            return list;
        });
        server.on(52, call -> key(call.getInt("userid")));
        server.on(55, call -> {
            int bookId = call.getInt("bookid");
            JsonObject book = book(server, bookId);
            if (book == null) throw new ContentServer.Failure("没有找到这本课本。");
            JsonArray info = new JsonArray();
            for (int i = 0; i < 34; i++) info.add(0);
            for (Map.Entry<String, JsonElement> count : book.getAsJsonObject("counts").entrySet()) {
                info.set(INFO_INDEX.get(count.getKey()), count.getValue());
            }
            info.set(22, book.get("title"));
            info.set(23, book.get("subtitle"));
            info.set(24, book.get("uuid"));
            info.set(25, book.get("cover"));
            info.set(33, new com.google.gson.JsonPrimitive(server.paidBooks.contains(bookId) ? 1 : 0));
            return info;
        });
        server.on(100, call -> {
            int bookId = call.getInt("bookid");
            JsonObject book = book(server, bookId);
            if (book == null || !book.has("units")) throw new ContentServer.Failure("这本课本还没有单元内容。");
            JsonArray units = new JsonArray();
            for (JsonElement element : book.getAsJsonArray("units")) {
                JsonObject unit = element.getAsJsonObject().deepCopy();
                // a paid book opens every unit; otherwise only the units the data marks free
                if (server.paidBooks.contains(bookId)) unit.addProperty("userType", 101);
                units.add(unit);
            }
            return units;
        });
    }

    static JsonObject book(ContentServer server, int bookId) {
        JsonElement book = server.data("book" + bookId + ".json");
        return book == null ? null : book.getAsJsonObject();
    }

    /** The device key pair of funcid 52: [user, prefix, 0, suffix, 0], made from the user id. */
    private static JsonArray key(int userId) {
        JsonArray key = new JsonArray();
        key.add(userId);
        key.add("E" + Integer.toHexString(31 * userId + 17).toUpperCase());
        key.add(0);
        key.add(Integer.toHexString(userId ^ 0x5A5A).toUpperCase());
        key.add(0);
        return key;
    }
}
