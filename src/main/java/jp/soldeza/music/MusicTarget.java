/*
 * Parses and checks Apple Music links into a typed target (song, album, playlist or station with
 * an ID), and turns targets back into canonical catalog URLs. Every URL first goes through
 * withoutFragment and then safeUri, which accepts only plain HTTPS. fromUrl handles direct catalog
 * and embed links, externalUrl adds the home page and artist pages, and resolveTuneCore follows up
 * to four redirects from short-link URLs until fromUrl recognizes the destination. validId is the
 * single ID rule shared with the constructor and with the queue entries in the service.
 */
package jp.soldeza.music;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public final class MusicTarget {
    public final String type, id, title, subtitle, artworkUrl;
    public final boolean library;

    /**
     * The constructor throws unless validId accepts the type and ID. Text fields are never null
     * and are cut to 1000 or 4096 characters.
     */
    public MusicTarget(String type, String id, boolean library, String title,
                       String subtitle, String artworkUrl) {
        if (!validId(type, id, library)) throw new IllegalArgumentException("Unsupported Apple Music resource");
        this.type = type; this.id = id; this.library = library;
        this.title = clean(title, 1000); this.subtitle = clean(subtitle, 1000);
        this.artworkUrl = clean(artworkUrl, 4096);
    }

    public String catalogUrl() {
        if (library) return null;
        // Any non-library type other than songs, albums or playlists can only be stations, because
        // validId accepts no other type.
        String path = type.equals("songs") ? "song" : type.equals("albums") ? "album"
                : type.equals("playlists") ? "playlist" : "station";
        return "https://music.apple.com/" + path + "/" + id;
    }

    /**
     * Returns a canonical catalog URL or null. Recognized targets map through catalogUrl, and a
     * bare or storefront-only path maps to the home page. For artists, "/jp/artist/name/789/"
     * splits to ["", "jp", "artist", "name", "789"], because split drops trailing empty strings,
     * and yields the artist link ending in 789.
     */
    static String externalUrl(String url) {
        MusicTarget target = fromUrl(url);
        if (target != null) return target.catalogUrl();
        try {
            URI uri = safeUri(withoutFragment(url));
            if (!"music.apple.com".equalsIgnoreCase(uri.getHost())) return null;
            String path = uri.getPath();
            if (path.isEmpty() || path.equals("/") || path.matches("/[A-Za-z]{2}/?")) return "https://music.apple.com/";
            if (path.matches("/(?:[A-Za-z]{2}/)?artist/(?:[^/]+/)?[0-9]{1,30}/?")) {
                String[] segments = path.split("/");
                return "https://music.apple.com/artist/" + segments[segments.length - 1];
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    /**
     * Library IDs need an i., l. or p. prefix by type. Catalog songs and albums take 1 to 30
     * digits, and playlists and stations take the pl. and ra. prefixes. The 200-character cap is
     * checked before any regex runs.
     */
    static boolean validId(String type, String id, boolean library) {
        if (type == null || id == null || id.length() > 200) return false;
        if (library) return switch (type) {
            case "songs" -> id.matches("i\\.[A-Za-z0-9._-]{1,180}");
            case "albums" -> id.matches("l\\.[A-Za-z0-9._-]{1,180}");
            case "playlists" -> id.matches("p\\.[A-Za-z0-9._-]{1,180}");
            default -> false;
        };
        return switch (type) {
            case "songs", "albums" -> id.matches("[0-9]{1,30}");
            case "playlists" -> id.matches("pl\\.[A-Za-z0-9._-]{1,180}");
            case "stations" -> id.matches("ra\\.[A-Za-z0-9._-]{1,180}");
            default -> false;
        };
    }

    /**
     * Returns null for anything unrecognized, since every failure, including bad percent escapes,
     * is caught. Example: "/jp/album/name/123?i=456" drops "jp", leaving [album, name, 123]; with
     * the single i=456 it returns the catalog song 456 rather than album 123.
     */
    public static MusicTarget fromUrl(String url) {
        try {
            URI uri = safeUri(withoutFragment(url));
            if (!("music.apple.com".equalsIgnoreCase(uri.getHost())
                    || "embed.music.apple.com".equalsIgnoreCase(uri.getHost()))) return null;
            ArrayList<String> parts = new ArrayList<>();
            for (String part : uri.getPath().split("/")) if (!part.isEmpty()) parts.add(part);
            if (!parts.isEmpty() && parts.get(0).matches("[A-Za-z]{2}")) parts.remove(0);
            // Accepts a type plus an ID, with an optional slug in between; more or fewer segments
            // are rejected.
            if (parts.size() < 2 || parts.size() > 3 || !parts.get(0).matches("song|album|playlist|station")) return null;
            String type = parts.get(0) + "s", id = parts.get(parts.size() - 1), iParam = null;
            int iCount = 0;
            if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
                String[] item = pair.split("=", 2);
                if ("i".equals(URLDecoder.decode(item[0], StandardCharsets.UTF_8.name()))) {
                    iCount++;
                    iParam = item.length == 2 ? URLDecoder.decode(item[1], StandardCharsets.UTF_8.name()) : "";
                }
            }
            // An i parameter is allowed only once, and only on an album link where both IDs are
            // numeric.
            if (iCount > 1 || (iCount == 1 && !("albums".equals(type)
                    && id.matches("[0-9]{1,30}") && iParam.matches("[0-9]{1,30}")))) return null;
            // Here library only picks the song form taken from the i parameter; the constructor
            // always gets false, so the catalog rules apply.
            boolean library = iCount == 1;
            return new MusicTarget(library ? "songs" : type, library ? iParam : id,
                    false, "", "", "");
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String withoutFragment(String url) {
        if (url == null) throw new IllegalArgumentException();
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }

    /**
     * Direct links return at once. Otherwise each hop must be on one of the two short-link hosts
     * accepted by isTuneCore and must answer with a 3xx status carrying a Location header,
     * resolved against the current URL. The first destination that fromUrl recognizes is returned,
     * and a fifth hop throws. URL syntax errors become an IOException with a message asking for an
     * HTTPS link.
     */
    public static MusicTarget resolveTuneCore(String url) throws IOException {
        MusicTarget direct = fromUrl(url);
        if (direct != null) return direct;
        try {
            URI current = safeUri(withoutFragment(url));
            for (int redirects = 0; redirects < 4; redirects++) {
                if (!isTuneCore(current)) throw new IOException("対応するApple Musicリンクが必要です。");
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(current.toASCIIString()).openConnection();
                // Redirects are followed by hand so that every hop passes through safeUri and the
                // host check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "text/html");
                connection.setRequestProperty("Cookie", "");
                try {
                    int status = connection.getResponseCode();
                    if (status < 300 || status > 399) {
                        throw new IOException("Apple Musicの直接リンクを指定してください。");
                    }
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("リンクの転送先を確認できません。");
                    // Relative Location values resolve against the current hop; the fragment is
                    // stripped because safeUri rejects fragments.
                    current = safeUri(withoutFragment(current.resolve(location).toString()));
                    MusicTarget target = fromUrl(current.toString());
                    if (target != null) return target;
                } finally {
                    connection.disconnect();
                }
            }
            throw new IOException("リンクの転送回数が多すぎます。");
        } catch (IllegalArgumentException e) {
            throw new IOException("安全なHTTPSリンクが必要です。");
        }
    }

    /**
     * Allows only HTTPS with a host, no user info, the default or 443 port, no backslash, no
     * fragment and at most 4096 characters. Anything else throws IllegalArgumentException, which
     * callers catch.
     */
    static URI safeUri(String url) {
        if (url == null || url.length() > 4096 || url.indexOf('\\') >= 0) throw new IllegalArgumentException();
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawFragment() != null) throw new IllegalArgumentException();
        return uri;
    }

    /**
     * Matches the bare or www host, compared case-insensitively, with a numeric short-link path
     * and an optional trailing slash.
     */
    static boolean isTuneCore(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("tunecore.co.jp") || host.equals("www.tunecore.co.jp"))
                && uri.getPath().matches("/to/apple_music/[0-9]{1,30}/?");
    }

    static String clean(String value, int limit) {
        return value == null ? "" : value.substring(0, Math.min(limit, value.length()));
    }
}
