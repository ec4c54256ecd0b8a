package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's content server (its hosts are *.example in the code), which cannot be had
 * here. It runs on 127.0.0.1 and serves the sample books in stubs/data: every request is told apart
 * by its funcid and answered in the envelope [errno, msg, funcid, tag, data] that the app parses;
 * /files/... serves media, and /v3/score is the speech scoring service (Scoring). What the app
 * stores (levels, scores, word and wrong-answer books, payments) is kept while it runs.
 */
public final class ContentServer {
    /** One funcid's work: the reply's data, or a Failure whose message the app shows. */
    public interface Api {
        JsonElement handle(Call call) throws Failure;
    }

    public static final class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    /** A request's parameters. */
    public static final class Call {
        public final Map<String, String> params;

        Call(Map<String, String> params) {
            this.params = params;
        }

        public String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public int getInt(String key) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The n-th argument of a request sent with ApiRequest.send (1-based). */
        public String arg(int n) {
            return get("p" + n);
        }
    }

    public final File dataDir;
    public final Gson gson = new Gson();
    /** Books a test has marked paid (activated). */
    public final Set<Integer> paidBooks = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Api> apis = new HashMap<>();
    private final Map<String, JsonElement> cache = new ConcurrentHashMap<>();
    private HttpServer http;

    private ContentServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts a server on a free port of 127.0.0.1 with the data in stubs/data. */
    public static ContentServer start() throws IOException {
        ContentServer server = new ContentServer(new File("stubs/data"));
        Books.register(server);
        Market.register(server);
        Payments.register(server);
        Exercises.register(server);
        Huiben.register(server);
        Textbook.register(server);
        LettersPhonetics.register(server);
        Words.register(server);
        Abdc.register(server);
        Rhymes.register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(int funcid, Api api) {
        apis.put(funcid, api);
    }

    /** The parsed JSON file at stubs/data/<path>, or null when there is none. */
    public JsonElement data(String path) {
        File file = new File(dataDir, path);
        if (!file.isFile()) return null;
        return cache.computeIfAbsent(path, p -> {
            try {
                return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                File file = new File(dataDir, path.substring(1));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
                    reply(exchange, 404, new byte[0]);
                } else {
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (path.endsWith("/score")) {
                reply(exchange, 200, Scoring.score(query.get("text"), body).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                query.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                reply(exchange, 200, answer(new Call(query)).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, new byte[0]);
        }
    }

    private JsonArray answer(Call call) {
        int funcid = call.getInt("funcid");
        JsonArray reply = new JsonArray();
        Api api = apis.get(funcid);
        JsonElement data = JsonNull.INSTANCE;
        String msg = "OK";
        int errno = 0;
        if (api == null) {
            errno = 1;
            msg = "未知的请求：" + funcid;
        } else {
            try {
                data = api.handle(call);
            } catch (Failure failure) {
                errno = 1;
                msg = failure.getMessage();
            }
        }
        reply.add(errno);
        reply.add(msg);
        reply.add(funcid);
        reply.add(call.get("tag"));
        reply.add(data);
        return reply;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
