package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

/**
 * Stand-in for the content server's rhyme collections (经典童谣): the units of a collection (120),
 * the rhymes of a unit (80) and a rhyme's timed lyric lines (81), from stubs/data/rhyme/book<id>.json;
 * the rhymes' media are under stubs/data/files/rhyme.
 */
final class Rhymes {
    private static final String MEDIA = "https://res.service.example/files/rhyme/";

    private Rhymes() {
    }

    static void register(ContentServer server) {
        // [id, name, status, image, step, current]: current 1 is a free unit, 2 one for a paid book
        server.on(120, call -> {
            JsonArray rows = new JsonArray();
            int step = 0;
            for (JsonElement element : collection(server, call.arg(1)).getAsJsonArray("units")) {
                JsonObject unit = element.getAsJsonObject();
                JsonArray row = new JsonArray();
                row.add(unit.get("id"));
                row.add(unit.get("name"));
                row.add(unit.getAsJsonArray("rhymes").size() + "首");
                row.add("");
                row.add(++step);
                row.add(unit.get("free").getAsBoolean() ? 1 : 2);
                rows.add(row);
            }
            return rows;
        });
        // [id, name, file name, url, media type, intro, part, sub name, 0]
        server.on(80, call -> {
            JsonArray rows = new JsonArray();
            for (JsonElement element : unit(server, call.arg(1), call.getInt("p2")).getAsJsonArray("rhymes")) {
                JsonObject rhyme = element.getAsJsonObject();
                JsonArray row = new JsonArray();
                row.add(rhyme.get("id"));
                row.add(rhyme.get("name"));
                row.add(rhyme.get("file"));
                row.add(MEDIA + rhyme.get("file").getAsString() + "?id=" + rhyme.get("id").getAsInt());
                row.add(rhyme.get("mediaType"));
                row.add(rhyme.get("script"));
                row.add(rhyme.get("part"));
                row.add(rhyme.get("subName"));
                row.add(0);
                rows.add(row);
            }
            return rows;
        });
        // [line id, start s, end s (0: to the end), line, reference text, translation, scored]
        server.on(81, call -> {
            JsonObject rhyme = rhyme(server, call.getInt("p1"));
            JsonArray rows = new JsonArray();
            int n = 0;
            for (JsonElement element : rhyme.getAsJsonArray("lines")) {
                JsonArray line = element.getAsJsonArray();
                JsonArray row = new JsonArray();
                row.add(rhyme.get("id").getAsInt() * 100 + ++n);
                for (JsonElement value : line) row.add(value);
                rows.add(row);
            }
            return rows;
        });
    }

    private static JsonObject collection(ContentServer server, String id) throws ContentServer.Failure {
        JsonElement book = id.matches("\\d+") ? server.data("rhyme/book" + id + ".json") : null;
        if (book == null) throw new ContentServer.Failure("没有找到这套童谣。");
        return book.getAsJsonObject();
    }

    private static JsonObject unit(ContentServer server, String collection, int unitId) throws ContentServer.Failure {
        for (JsonElement unit : collection(server, collection).getAsJsonArray("units")) {
            if (unit.getAsJsonObject().get("id").getAsInt() == unitId) return unit.getAsJsonObject();
        }
        throw new ContentServer.Failure("没有找到这个单元。");
    }

    private static JsonObject rhyme(ContentServer server, int rhymeId) throws ContentServer.Failure {
        String[] files = new File(server.dataDir, "rhyme").list();
        if (files != null) {
            for (String file : files) {
                for (JsonElement unit : server.data("rhyme/" + file).getAsJsonObject().getAsJsonArray("units")) {
                    for (JsonElement rhyme : unit.getAsJsonObject().getAsJsonArray("rhymes")) {
                        if (rhyme.getAsJsonObject().get("id").getAsInt() == rhymeId) return rhyme.getAsJsonObject();
                    }
                }
            }
        }
        throw new ContentServer.Failure("没有找到这首童谣。");
    }
}
