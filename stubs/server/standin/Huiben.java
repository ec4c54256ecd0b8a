package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the content server's picture books (huiben): a textbook's picture books with their
 * covers (funcid 134) and a picture book's words with their audio (funcid 135), from
 * stubs/data/huiben/book<bookid>.json; covers and audio are served from files/huiben/.
 */
final class Huiben {
    private static final String FILES = "https://res.service.example/files/huiben/";

    private Huiben() {
    }

    static void register(ContentServer server) {
        // [id, name, English name, cover file, cover URL]
        server.on(134, call -> {
            JsonArray list = new JsonArray();
            for (JsonElement element : books(server, call.getInt("bookid"))) {
                JsonObject book = element.getAsJsonObject();
                JsonArray row = new JsonArray();
                row.add(book.get("id"));
                row.add(book.get("name"));
                row.add(book.get("entname"));
                row.add(book.get("cover"));
                row.add(FILES + book.get("cover").getAsString());
                list.add(row);
            }
            return list;
        });
        // [book id, position, word id, 0, word, meaning, phonetic, audio file, "", 0, 0, audio URL
        // (the app appends &filename=<audio file>), book name]
        server.on(135, call -> {
            for (JsonElement element : books(server, call.getInt("bookid"))) {
                JsonObject book = element.getAsJsonObject();
                if (!call.arg(1).equals(book.get("id").getAsString())) continue;
                JsonArray words = new JsonArray();
                for (JsonElement w : book.getAsJsonArray("words")) {
                    JsonObject word = w.getAsJsonObject();
                    String audio = word.get("audio").getAsString();
                    JsonArray row = new JsonArray();
                    row.add(book.get("id"));
                    row.add(words.size() + 1);
                    row.add(word.get("id"));
                    row.add(0);
                    row.add(word.get("word"));
                    row.add(word.get("meaning"));
                    row.add(word.get("phonetic"));
                    row.add(audio);
                    row.add("");
                    row.add(0);
                    row.add(0);
                    row.add(audio.isEmpty() ? "" : FILES + audio + "?book=" + book.get("id").getAsString());
                    row.add(book.get("name"));
                    words.add(row);
                }
                return words;
            }
            throw new ContentServer.Failure("没有找到这本绘本。");
        });
    }

    private static JsonArray books(ContentServer server, int bookId) throws ContentServer.Failure {
        JsonElement data = server.data("huiben/book" + bookId + ".json");
        if (data == null) throw new ContentServer.Failure("这本课本没有绘本。");
        return data.getAsJsonObject().getAsJsonArray("books");
    }
}
