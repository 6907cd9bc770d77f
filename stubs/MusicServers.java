/*
 * Stand-in for the music servers that can't be had here, for the tests and the start:
 * - api.music.apple.com: the Apple Music API (catalog and /v1/me account data),
 * - amp-api.music.apple.com: its account check and user-token renewal,
 * - app.example: SONA's developer-token server,
 * - is1-ssl.mzstatic.com: artwork, a solid PNG whose colour follows the path,
 * - tunecore.co.jp and www.tunecore.co.jp: TuneCore's redirects to Apple Music album links.
 * One HTTPS server on 127.0.0.1:443 answers all of them by Host header, computing every answer
 * from the data file and the request. It ends itself after ten minutes without a request.
 *
 * Run: java stubs/MusicServers.java KEYSTORE.p12 PASSWORD stubs/music-data.tsv
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MusicServers {
    static final String ARTWORK = "https://is1-ssl.mzstatic.com/image/thumb/";
    static final int PAGE = 25;

    /** A catalog or library record of the data file, by its kind and fields. */
    record Row(String kind, String[] f) {
        String get(int index) { return f[index]; }
    }

    static final Map<String, Row> catalog = new LinkedHashMap<>();   // "type:id"
    static final List<Row> rows = new ArrayList<>();
    static final Map<String, Boolean> subscribed = new HashMap<>();  // account -> subscription
    static final Map<String, String> storefronts = new HashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>();  // user token -> account
    static final Set<String> expired = new HashSet<>();
    static final Set<String> developerTokens = ConcurrentHashMap.newKeySet();
    static final SecureRandom random = new SecureRandom();
    static volatile long lastRequest = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        for (String line : Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Row row = new Row(f[0], f);
            rows.add(row);
            switch (f[0]) {
                case "artist", "album", "song", "playlist", "station" -> catalog.put(f[0] + "s:" + f[1], row);
                case "account" -> {
                    tokens.put(f[1], f[1]);
                    subscribed.put(f[1], f[2].equals("yes"));
                    storefronts.put(f[1], f[3]);
                }
                case "expired" -> {
                    tokens.put(f[1], f[2]);
                    expired.add(f[1]);
                }
                default -> { }
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, args[1].toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, args[1].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", MusicServers::handle);
        server.start();
        System.out.println("stubs: music servers answering on 127.0.0.1:443");
        while (System.currentTimeMillis() - lastRequest < 600_000) Thread.sleep(5_000);
        System.out.println("stubs: ten minutes without a request, stopping");
        System.exit(0);
    }

    static void handle(HttpExchange exchange) throws IOException {
        lastRequest = System.currentTimeMillis();
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            switch (host) {
                case "app.example" -> developerToken(exchange, path);
                case "api.music.apple.com" -> api(exchange, path, query);
                case "amp-api.music.apple.com" -> account(exchange, path);
                case "is1-ssl.mzstatic.com" -> artwork(exchange, path);
                case "tunecore.co.jp", "www.tunecore.co.jp" -> tunecore(exchange, path);
                default -> send(exchange, 404, "text/plain", "unknown host");
            }
        } catch (RuntimeException failure) {
            send(exchange, 500, "text/plain", String.valueOf(failure));
        }
    }

    static void developerToken(HttpExchange exchange, String path) throws IOException {
        if (!path.equals("/sona/developer-token")) { send(exchange, 404, "text/plain", "not found"); return; }
        String token = "dev-" + Long.toHexString(random.nextLong());
        developerTokens.add(token);
        send(exchange, 200, "text/plain", token + "\n");
    }

    /**
     * The Apple Music API checks a signed JWT developer token; here the only tokens that pass are
     * the ones this process's developer-token route handed out since it started, and anything else
     * gets 401.
     */
    static boolean minted(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") && developerTokens.contains(header.substring(7));
    }

    /** The amp-api account check and renewal; an expired token of a known account may renew. */
    static void account(HttpExchange exchange, String path) throws IOException {
        if (!minted(exchange)) { send(exchange, 401, "application/json", "{}"); return; }
        String account = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Music-User-Token")));
        if (account == null) { send(exchange, 403, "application/json", "{}"); return; }
        boolean active = subscribed.get(account);
        if (path.equals("/v1/me/account") && exchange.getRequestMethod().equals("GET")) {
            json(exchange, Map.of("meta", Map.of("subscription",
                    Map.of("active", active, "storefront", storefronts.get(account)))));
        } else if (path.equals("/v1/me/renew-music-user-token") && exchange.getRequestMethod().equals("POST")) {
            if (!active) { send(exchange, 403, "application/json", "{}"); return; }
            String renewed = account + "-" + Long.toHexString(random.nextLong());
            tokens.put(renewed, account);
            json(exchange, Map.of("music_user_token", renewed));
        } else {
            send(exchange, 404, "application/json", "{}");
        }
    }

    static void api(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (!minted(exchange)) { send(exchange, 401, "application/json", "{}"); return; }
        String[] p = path.substring(1).split("/");
        Object answer = null;
        if (p.length >= 3 && p[0].equals("v1") && p[1].equals("catalog")) {
            answer = catalogAnswer(p[2], Arrays.copyOfRange(p, 3, p.length), path, query);
        } else if (p.length >= 3 && p[0].equals("v1") && p[1].equals("me")) {
            String token = exchange.getRequestHeaders().getFirst("Music-User-Token");
            String account = tokens.get(String.valueOf(token));
            if (account == null || !subscribed.get(account)) { send(exchange, 403, "application/json", "{}"); return; }
            if (expired.contains(token)) { send(exchange, 401, "application/json", "{}"); return; }
            answer = accountAnswer(account, Arrays.copyOfRange(p, 2, p.length), path, query);
        }
        if (answer == null) send(exchange, 404, "application/json", "{}");
        else json(exchange, answer);
    }

    static Object catalogAnswer(String store, String[] p, String path, Map<String, String> query) {
        if (p.length == 1 && p[0].equals("charts")) {
            Map<String, Object> results = new LinkedHashMap<>();
            for (String type : query.getOrDefault("types", "").split(",")) {
                if (!List.of("songs", "albums", "playlists").contains(type)) continue;
                List<Object> data = new ArrayList<>();
                for (Row row : catalog.values()) if (type.equals(row.kind() + "s") && sells(row, store)) data.add(resource(row, store));
                int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
                results.put(type, List.of(Map.of("chart", "most-played", "name", "Top " + type,
                        "data", data.subList(0, Math.min(limit, data.size())))));
            }
            return Map.of("results", results);
        }
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        if (p.length == 1 && p[0].equals("search")) {
            Map<String, Object> results = new LinkedHashMap<>();
            for (String type : query.getOrDefault("types", "").split(",")) {
                List<Object> data = new ArrayList<>();
                for (Row row : catalog.values()) {
                    if (type.equals(row.kind() + "s") && sells(row, store) && matches(term, row.get(2), artistName(row))) {
                        data.add(resource(row, store));
                    }
                }
                if (!data.isEmpty()) results.put(type, Map.of("data", data));
            }
            return Map.of("results", results);
        }
        if (p.length == 2 && p[0].equals("search") && p[1].equals("suggestions")) {
            Set<String> names = new LinkedHashSet<>();
            for (Row row : catalog.values()) {
                if (!row.kind().equals("station") && sells(row, store) && matches(term, row.get(2), null)) names.add(row.get(2));
            }
            List<Object> suggestions = new ArrayList<>();
            int limit = Integer.parseInt(query.getOrDefault("limit", "8"));
            for (String name : names) {
                if (suggestions.size() < limit) suggestions.add(Map.of("kind", "terms", "searchTerm", name, "displayTerm", name));
            }
            return Map.of("results", Map.of("suggestions", suggestions));
        }
        if (p.length == 3) {
            Row parent = catalog.get(p[0] + ":" + p[1]);
            if (parent == null || !sells(parent, store)) return null;
            List<Object> data = new ArrayList<>();
            if (p[0].equals("albums") && p[2].equals("tracks")) {
                for (Row row : catalog.values()) if (row.kind().equals("song") && row.get(3).equals(p[1])) data.add(resource(row, store));
            } else if (p[0].equals("playlists") && p[2].equals("tracks")) {
                for (String id : parent.get(4).split(",")) data.add(resource(catalog.get("songs:" + id), store));
            } else if (p[0].equals("artists") && p[2].equals("albums")) {
                for (Row row : catalog.values()) {
                    if (row.kind().equals("album") && row.get(3).equals(p[1]) && sells(row, store)) data.add(resource(row, store));
                }
            } else {
                return null;
            }
            return page(data, path, query);
        }
        return null;
    }

    static Object accountAnswer(String account, String[] p, String path, Map<String, String> query) {
        String store = storefronts.get(account);
        String joined = String.join("/", p);
        if (joined.equals("recent/played") || joined.equals("history/heavy-rotation")) {
            List<Object> data = new ArrayList<>();
            for (Row row : rows) {
                if (row.kind().equals(joined.startsWith("recent") ? "recent" : "heavy") && row.get(1).equals(account)) {
                    for (String ref : row.get(2).split(",")) data.add(resource(catalog.get(ref), store));
                }
            }
            return page(data, path, query);
        }
        if (joined.equals("recommendations")) {
            List<Object> data = new ArrayList<>();
            for (Row row : rows) {
                if (!row.kind().equals("recommend") || !row.get(1).equals(account)) continue;
                List<Object> contents = new ArrayList<>();
                for (String ref : row.get(3).split(",")) contents.add(resource(catalog.get(ref), store));
                data.add(Map.of("id", "rec-" + data.size(), "type", "personal-recommendation",
                        "attributes", Map.of("title", Map.of("stringForDisplay", row.get(2))),
                        "relationships", Map.of("contents", Map.of("data", contents))));
            }
            return page(data, path, query);
        }
        if (p.length < 2 || !p[0].equals("library")) return null;
        String kind = "library-" + p[1].replaceFirst("s$", "");
        if (p.length == 2 && p[1].equals("search")) {
            String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
            Map<String, Object> results = new LinkedHashMap<>();
            for (String type : query.getOrDefault("types", "").split(",")) {
                List<Object> data = new ArrayList<>();
                for (Row row : rows) {
                    if (type.equals(row.kind() + "s") && row.get(1).equals(account)
                            && matches(term, row.get(3), type.matches("library-(albums|songs)") ? row.get(4) : null)) {
                        data.add(library(row));
                    }
                }
                if (!data.isEmpty()) results.put(type, Map.of("data", data));
            }
            return Map.of("results", results);
        }
        List<Object> data = new ArrayList<>();
        if (p.length == 2) {
            for (Row row : rows) if (row.kind().equals(kind) && row.get(1).equals(account)) data.add(library(row));
            return page(data, path, query);
        }
        Row parent = null;
        for (Row row : rows) if (row.kind().equals(kind) && row.get(1).equals(account) && row.get(2).equals(p[2])) parent = row;
        boolean tracks = p.length == 4 && p[3].equals("tracks") && (kind.equals("library-album") || kind.equals("library-playlist"));
        boolean albums = p.length == 4 && p[3].equals("albums") && kind.equals("library-artist");
        if (parent == null || !(tracks || albums)) return null;
        List<String> ids = kind.equals("library-playlist") ? List.of(parent.get(4).split(",")) : List.of();
        for (String id : ids) {
            for (Row row : rows) if (row.kind().equals("library-song") && row.get(1).equals(account) && row.get(2).equals(id)) data.add(library(row));
        }
        for (Row row : rows) {
            if (row.get(1).equals(account) && (kind.equals("library-album") && row.kind().equals("library-song") && row.get(5).equals(p[2])
                    || albums && row.kind().equals("library-album") && row.get(4).equals(parent.get(3)))) {
                data.add(library(row));
            }
        }
        return page(data, path, query);
    }

    /** At most 25 items an answer; next carries the offset of the rest. */
    static Map<String, Object> page(List<Object> items, String path, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Math.min(PAGE, Integer.parseInt(query.getOrDefault("limit", String.valueOf(PAGE))));
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("data", items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size())));
        if (offset + limit < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(query);
            next.put("offset", String.valueOf(offset + limit));
            StringBuilder link = new StringBuilder(path);
            char separator = '?';
            for (Map.Entry<String, String> entry : next.entrySet()) {
                link.append(separator).append(entry.getKey()).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
            page.put("next", link.toString());
        }
        return page;
    }

    static boolean sells(Row row, String store) {
        return Arrays.asList(row.get(row.f().length - 1).split(",")).contains(store);
    }

    /**
     * The real catalog search ranks its results by relevance. This one is a plain case-insensitive
     * substring test on the name or artist, returns matches in data-file order, and gives nothing
     * for an empty term.
     */
    static boolean matches(String term, String name, String artist) {
        return !term.isEmpty() && (name.toLowerCase(Locale.ROOT).contains(term)
                || artist != null && artist.toLowerCase(Locale.ROOT).contains(term));
    }

    static String artistName(Row row) {
        return switch (row.kind()) {
            case "album" -> catalog.get("artists:" + row.get(3)).get(2);
            case "song" -> artistName(catalog.get("albums:" + row.get(3)));
            default -> null;
        };
    }

    /** A catalog resource in the shape of the Apple Music API. */
    static Map<String, Object> resource(Row row, String store) {
        String type = row.kind() + "s", id = row.get(1);
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", row.get(2));
        // Every catalog item reports 1200 by 1200 artwork, whereas the real API gives each item
        // its own artwork dimensions.
        attributes.put("artwork", Map.of("url", ARTWORK + type + "/" + id + "/{w}x{h}bb.{f}", "width", 1200, "height", 1200));
        switch (row.kind()) {
            case "album" -> {
                Row artist = catalog.get("artists:" + row.get(3));
                int tracks = 0;
                for (Row song : catalog.values()) if (song.kind().equals("song") && song.get(3).equals(id)) tracks++;
                attributes.put("artistName", artist.get(2));
                attributes.put("releaseDate", row.get(4));
                attributes.put("trackCount", tracks);
                attributes.put("url", "https://music.apple.com/" + store + "/album/" + id);
                attributes.put("playParams", Map.of("id", id, "kind", "album"));
            }
            case "song" -> {
                Row album = catalog.get("albums:" + row.get(3));
                attributes.put("artistName", artistName(row));
                attributes.put("albumName", album.get(2));
                attributes.put("releaseDate", album.get(4));
                attributes.put("durationInMillis", Long.parseLong(row.get(4)));
                attributes.put("url", "https://music.apple.com/" + store + "/album/" + album.get(1) + "?i=" + id);
                attributes.put("playParams", Map.of("id", id, "kind", "song"));
            }
            case "playlist" -> {
                attributes.put("curatorName", row.get(3));
                attributes.put("url", "https://music.apple.com/" + store + "/playlist/" + id);
                attributes.put("playParams", Map.of("id", id, "kind", "playlist"));
            }
            case "station" -> {
                attributes.put("url", "https://music.apple.com/" + store + "/station/" + id);
                attributes.put("playParams", Map.of("id", id, "kind", "radioStation"));
            }
            default -> attributes.put("url", "https://music.apple.com/" + store + "/artist/" + id);
        }
        return Map.of("id", id, "type", type, "href", "/v1/catalog/" + store + "/" + type + "/" + id, "attributes", attributes);
    }

    /** A library resource; one with a catalog id plays that catalog item. */
    static Map<String, Object> library(Row row) {
        String id = row.get(2);
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("name", row.get(3));
        if (!row.kind().equals("library-artist")) {
            attributes.put("artwork", Map.of("url", ARTWORK + "library/" + id + "/{w}x{h}bb.{f}", "width", 600, "height", 600));
            Map<String, Object> play = new LinkedHashMap<>(Map.of("id", id, "isLibrary", true,
                    "kind", row.kind().substring(8)));
            String catalogId = row.kind().equals("library-album") ? row.get(5)
                    : row.kind().equals("library-song") ? row.get(6) : "-";
            if (!catalogId.equals("-")) play.put("catalogId", catalogId);
            attributes.put("playParams", play);
        }
        if (row.kind().equals("library-album") || row.kind().equals("library-song")) attributes.put("artistName", row.get(4));
        if (row.kind().equals("library-song")) attributes.put("durationInMillis", Long.parseLong(row.get(7)));
        return Map.of("id", id, "type", row.kind() + "s", "attributes", attributes);
    }

    /**
     * The real image host returns the item's artwork scaled to the size in the path. This one
     * ignores the {w}x{h} part and the requested format and always returns an 8 by 8 PNG of a
     * single colour taken from the path's hash.
     */
    static void artwork(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        int colour = path.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    static void tunecore(HttpExchange exchange, String path) throws IOException {
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("/to/apple_music/([0-9]+)/?").matcher(path);
        if (link.matches()) {
            for (Row row : rows) {
                if (row.kind().equals("tunecore") && row.get(1).equals(link.group(1))) {
                    exchange.getResponseHeaders().set("Location", "https://music.apple.com/jp/album/" + row.get(2));
                    send(exchange, 302, "text/html", "");
                    return;
                }
            }
        }
        send(exchange, 404, "text/html", "not found");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] item = pair.split("=", 2);
            query.put(URLDecoder.decode(item[0], StandardCharsets.UTF_8),
                    item.length == 2 ? URLDecoder.decode(item[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        StringBuilder out = new StringBuilder();
        write(out, value);
        send(exchange, 200, "application/json", out.toString());
    }

    static void write(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                write(out, String.valueOf(entry.getKey()));
                out.append(':');
                write(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(out, list.get(i));
            }
            out.append(']');
        } else if (value instanceof String text) {
            out.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
