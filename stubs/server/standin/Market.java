package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in for the maker's app market list (funcid 34, app.service.example/v3/Ufiles/marketapp):
 * one row per app in stubs/data/market/apps.json, [package, label, "", "", file, download URL,
 * screenshot names, screenshot URLs] with lists joined by "##"; the screenshots are served from
 * stubs/data/files/market/.
 */
final class Market {
    private static final String FILES = "https://res.service.example/files/market/";

    private Market() {
    }

    static void register(ContentServer server) {
        server.on(34, call -> {
            JsonArray rows = new JsonArray();
            for (JsonElement element : server.data("market/apps.json").getAsJsonArray()) {
                JsonObject app = element.getAsJsonObject();
                StringBuilder names = new StringBuilder(), urls = new StringBuilder();
                for (JsonElement shot : app.getAsJsonArray("screenshots")) {
                    if (names.length() > 0) {
                        names.append("##");
                        urls.append("##");
                    }
                    names.append(shot.getAsString());
                    urls.append(FILES).append(shot.getAsString());
                }
                JsonArray row = new JsonArray();
                row.add(app.get("package"));
                row.add(app.get("label"));
                row.add("");
                row.add("");
                row.add(app.get("file"));
                row.add(FILES + app.get("file").getAsString());
                row.add(names.toString());
                row.add(urls.toString());
                rows.add(row);
            }
            return rows;
        });
    }
}
