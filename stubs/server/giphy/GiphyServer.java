/*
 * Reads only the q, limit and offset query fields and ignores api_key and the rest, so calls
 * succeed without a key, unlike the real Giphy API, which rejects requests that lack a valid key.
 */
package giphy;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Giphy's servers (api.giphy.com, media3.giphy.com), run in the test JVM: serves
 * /v1/{gifs|stickers}/trending and /v1/gifs/search from stubs/giphy-catalogue.tsv (type, id,
 * title), paged by limit and offset, and /media/{id}/giphy.gif as a one-pixel GIF coloured by the
 * id. It listens on port 443 of the address that the JVM's hosts file gives api.giphy.com, with
 * the key that build-android.sh makes.
 */
public class GiphyServer implements HttpHandler {
    /** Every path requested, in order, so callers can tell whether a request was made. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private static HttpsServer server;
    private final List<String[]> catalogue = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/giphy.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.giphy.com"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        GiphyServer handler = new GiphyServer();
        for (String line : Files.readAllLines(Paths.get("stubs/giphy-catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                handler.catalogue.add(line.split("\t"));
            }
        }
        server.createContext("/", handler);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String[] parts = path.split("/");
        if (parts.length == 4 && parts[1].equals("media") && parts[3].equals("giphy.gif")) {
            // Always a one-pixel still image, not the media Giphy would serve for that id.
            send(exchange, 200, "image/gif", gif(parts[2].hashCode()));
        } else if (parts.length == 4 && parts[1].equals("v1") && (parts[3].equals("trending") || parts[3].equals("search"))) {
            String type = parts[2].equals("stickers") ? "sticker" : "gif";
            String term = parts[3].equals("search") ? query.get("q").toLowerCase(Locale.ROOT) : "";
            List<Map<String, String>> matches = new ArrayList<>();
            for (String[] row : catalogue) {
                // Matches on a case-insensitive substring of the title alone, whereas Giphy orders
                // search results by its own relevance rather than filtering titles.
                if (row[0].equals(type) && row[2].toLowerCase(Locale.ROOT).contains(term)) {
                    // Each result holds only type, id and title, without the images renditions and
                    // their URLs that Giphy result objects carry.
                    Map<String, String> media = new LinkedHashMap<>();
                    media.put("type", row[0]);
                    media.put("id", row[1]);
                    media.put("title", row[2]);
                    matches.add(media);
                }
            }
            int offset = Math.min(number(query.get("offset"), 0), matches.size());
            int end = Math.min(offset + number(query.get("limit"), 25), matches.size());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("data", matches.subList(offset, end));
            Map<String, Object> pagination = new LinkedHashMap<>();
            pagination.put("total_count", matches.size());
            pagination.put("count", end - offset);
            pagination.put("offset", offset);
            body.put("pagination", pagination);
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("status", 200);
            meta.put("msg", "OK");
            body.put("meta", meta);
            send(exchange, 200, "application/json", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static int number(String value, int fallback) {
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    /** A 1x1 GIF whose one pixel has the given colour. */
    public static byte[] gif(int rgb) {
        return new byte[]{'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb, 0, 0, 0,
                0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
