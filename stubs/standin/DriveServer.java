// Stand-in for Google Drive, which can't be had here: a small Drive v3 server on loopback that
// answers the requests DriveServiceHelper's client sends (list a folder's children, create,
// upload content, download content, rename, delete). Contents are real files in a folder;
// metadata (id, name, mimeType, parents, size, modifiedTime) is kept beside them in memory.
package standin;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");

    private final HttpServer server;
    private final File folder;
    private final Map<String, JsonObject> items = new LinkedHashMap<>();

    private DriveServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/v3/files", this::handle);
        server.createContext("/upload/drive/v3/files", this::handle);
        server.start();
    }

    /** Starts a server on a free loopback port that keeps its files in folder. */
    public static DriveServer start(File folder) throws IOException {
        folder.mkdirs();
        return new DriveServer(folder);
    }

    /** The root URL for the Drive client (the setting drive.rootUrl). */
    public String rootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No authorization is checked, where Drive answers 401 to a request without a valid token. Any
     * exception becomes a 400 reply.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();

            // A POST here accepts only a JSON metadata body, so a create with a media or multipart
            // upload fails with 400, where Drive accepts it. "root" is only a parent value and not
            // an item, so a GET of files/root gives 404, where Drive returns the root folder.
            if (id.isEmpty() && method.equals("GET")) {
                list(exchange, query.get("q"));
            } else if (id.isEmpty() && method.equals("POST")) {
                create(exchange, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if (!items.containsKey(id)) {
                send(exchange, 404, error(404, "File not found: " + id));
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                send(exchange, 200, Files.readAllBytes(content(id).toPath()));
            } else if (method.equals("GET")) {
                send(exchange, 200, items.get(id));
            } else if (method.equals("PATCH") && path.startsWith("/upload/")) {
                upload(exchange, id, body);
            } else if (method.equals("PATCH")) {
                JsonObject changes = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                // Only the name is applied; Drive would also change other writable fields, and
                // parents given through addParents or removeParents.
                if (changes.has("name")) items.get(id).add("name", changes.get("name"));
                send(exchange, 200, items.get(id));
            } else if (method.equals("DELETE")) {
                delete(id);
                send(exchange, 204, (byte[]) null);
            } else {
                send(exchange, 405, error(405, "Method not allowed"));
            }
        } catch (Exception e) {
            send(exchange, 400, error(400, String.valueOf(e)));
        }
    }

    /**
     * Only the first "'id' in parents" clause of q is applied. Other clauses, fields, spaces and
     * paging are ignored, so every child comes back in one page with full metadata.
     */
    private void list(HttpExchange exchange, String q) throws IOException {
        Matcher m = IN_PARENTS.matcher(q == null ? "" : q);
        if (!m.find()) {
            send(exchange, 400, error(400, "Invalid query: " + q));
            return;
        }
        JsonArray files = new JsonArray();
        for (JsonObject item : items.values()) {
            if (hasParent(item, m.group(1))) {
                files.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("files", files);
        send(exchange, 200, answer);
    }

    private void create(HttpExchange exchange, JsonObject item) throws IOException {
        if (!item.has("parents")) {
            JsonArray root = new JsonArray();
            root.add("root");
            item.add("parents", root);
        }
        for (int i = 0; i < item.getAsJsonArray("parents").size(); i++) {
            String parent = item.getAsJsonArray("parents").get(i).getAsString();
            if (!parent.equals("root") && !isFolder(parent)) {
                send(exchange, 404, error(404, "File not found: " + parent));
                return;
            }
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        item.addProperty("id", id);
        if (!item.has("mimeType")) item.addProperty("mimeType", "application/octet-stream");
        if (!isFolderItem(item)) {
            Files.write(content(id).toPath(), new byte[0]);
            item.addProperty("size", "0");
        }
        item.addProperty("modifiedTime", now());
        items.put(id, item);
        send(exchange, 200, item);
    }

    private void upload(HttpExchange exchange, String id, byte[] body) throws IOException {
        if (isFolder(id)) {
            send(exchange, 400, error(400, "A folder has no content: " + id));
            return;
        }
        Files.write(content(id).toPath(), body);
        items.get(id).addProperty("size", String.valueOf(body.length));
        items.get(id).addProperty("modifiedTime", now());
        send(exchange, 200, items.get(id));
    }

    private void delete(String id) {
        List<String> children = new ArrayList<>();
        for (JsonObject item : items.values()) {
            if (hasParent(item, id)) {
                children.add(item.get("id").getAsString());
            }
        }
        for (String child : children) delete(child);
        items.remove(id);
        content(id).delete();
    }

    private static boolean hasParent(JsonObject item, String parent) {
        return item.getAsJsonArray("parents").contains(new JsonPrimitive(parent));
    }

    private boolean isFolder(String id) {
        return items.containsKey(id) && isFolderItem(items.get(id));
    }

    private static boolean isFolderItem(JsonObject item) {
        return FOLDER_MIME_TYPE.equals(item.get("mimeType").getAsString());
    }

    private File content(String id) {
        return new File(folder, id);
    }

    private static String now() {
        return new DateTime(new Date(), TimeZone.getTimeZone("UTC")).toStringRfc3339();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
