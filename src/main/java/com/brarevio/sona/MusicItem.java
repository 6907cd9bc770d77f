/*
 * Turns Apple Music API JSON into immutable MusicItem values and pages of them, and checks the
 * URLs and paths those responses carry. parse validates one resource. It returns null for kinds or
 * shapes it skips and throws for bad identifiers. Page's factories run resources through
 * collection or walk and dedupe them by key(). collection stamps each item with its position in
 * the raw data array, and appendTracks shifts those positions by the earlier page's rawCount so
 * queue indexes stay continuous across pages. nextPath reduces a next link to a relative /v1/ path
 * and is also used to vet request paths, while state() writes an item back in the shape parse
 * reads.
 */
package com.brarevio.sona;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import jp.soldeza.music.MusicTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicItem {
    /**
     * Resource kind with any library- prefix removed; parse admits only songs, albums, artists,
     * playlists or stations.
     */
    final String type;
    final String id;
    /**
     * True when the raw type carried a library- prefix, so the id is a library id rather than a
     * catalog id.
     */
    final boolean library;
    final String title;
    final String subtitle;
    final String artworkUrl;
    final String releaseDate;
    final long durationMs;
    final int trackCount;
    /**
     * Catalog id from playParams, or an empty string when it is absent or fails the identifier
     * pattern; parse never stores null here.
     */
    final String catalogId;
    /**
     * Position in the raw response data array; parse sets -1 and collection or appendTracks
     * assigns the real value through atIndex.
     */
    final int queueIndex;
    /**
     * Canonical public link, kept by parse only when it names this same item.
     */
    private final String publicUrl;

    private MusicItem(String type, String id, boolean library, String title,
            String subtitle, String artworkUrl, String releaseDate, long durationMs,
            int trackCount, String catalogId, int queueIndex, String publicUrl) {
        this.type = type;
        this.id = id;
        this.library = library;
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
        this.releaseDate = releaseDate;
        this.durationMs = durationMs;
        this.trackCount = trackCount;
        this.catalogId = catalogId;
        this.queueIndex = queueIndex;
        this.publicUrl = publicUrl;
    }

    /**
     * Deduplication identity, so one id seen as a library item and as a catalog item gives two
     * keys, e.g. library:songs:i.abc and catalog:songs:i.abc.
     */
    String key() {
        return (library ? "library:" : "catalog:") + type + ":" + id;
    }

    /**
     * Fields are final, so a new queue position means a full copy that differs only in queueIndex.
     */
    private MusicItem atIndex(int queueIndex) {
        return new MusicItem(type, id, library, title, subtitle, artworkUrl,
                releaseDate, durationMs, trackCount, catalogId, queueIndex, publicUrl);
    }

    /**
     * Anything other than the four listed types maps to Station, which is the only fifth type
     * parse admits.
     */
    String label() {
        if (type.equals("songs")) {
            return "Song";
        }
        if (type.equals("albums")) {
            return "Album";
        }
        if (type.equals("artists")) {
            return "Artist";
        }
        if (type.equals("playlists")) {
            return "Playlist";
        }
        return "Station";
    }

    /**
     * Artists yield null. For the other types parse has already built the same MusicTarget without
     * an exception, so the constructor is not expected to throw here.
     */
    MusicTarget target() {
        if (type.equals("artists")) {
            return null;
        }
        return new MusicTarget(
                type, id, library, title, subtitle, artworkUrl);
    }

    /**
     * Prefers the validated publicUrl. Otherwise it builds a catalog URL, passing catalogId
     * instead of the library id for library items, and turns any IllegalArgumentException from
     * MusicTarget into null.
     */
    String appleMusicUrl() {
        if (publicUrl != null) {
            return publicUrl;
        }

        if (type.equals("artists")) {
            return null;
        }
        try {
            return new MusicTarget(
                            type, library ? catalogId : id, false, title,
                            subtitle, artworkUrl)
                    .catalogUrl();
        } catch (IllegalArgumentException invalidTarget) {
            return null;
        }
    }

    /**
     * Library paths ignore storefront; catalog paths embed it, e.g. storefront us and song 123
     * give /v1/catalog/us/songs/123.
     */
    String path(String storefront) {
        return (library ? "/v1/me/library/" : "/v1/catalog/" + storefront + "/")
                + type + "/" + id;
    }

    /**
     * Rebuilds a resource object that parse can read again. The type regains its library- prefix,
     * and artwork, url and playParams are written only when present.
     */
    JSONObject state() throws JSONException {
        JSONObject attributes = new JSONObject()
                .put("name", title)
                .put("artistName", subtitle)
                .put("releaseDate", releaseDate)
                .put("durationInMillis", durationMs)
                .put("trackCount", trackCount);
        if (artworkUrl != null) {
            attributes.put("artwork", new JSONObject().put("url", artworkUrl));
        }
        if (publicUrl != null) {
            attributes.put("url", publicUrl);
        }
        // catalogId is never null here, because parse stores an empty string instead and atIndex
        // copies it.
        if (!catalogId.isEmpty()) {
            attributes.put("playParams", new JSONObject().put("catalogId", catalogId));
        }
        return new JSONObject()
                .put("type", (library ? "library-" : "") + type)
                .put("id", id)
                .put("attributes", attributes);
    }

    /**
     * Unknown types, missing attributes and blank or overlong titles return null so the entry is
     * dropped. Malformed identifiers throw JSONException, which fails the whole response being
     * collected.
     */
    static MusicItem parse(JSONObject item) throws JSONException {
        String rawType = item.getString("type");
        // For example, library-songs gives type songs with library true, and songs gives library
        // false.
        String type = rawType.replaceFirst("^library-", "");
        boolean library = rawType.startsWith("library-");
        if (!type.matches("songs|albums|artists|playlists|stations")) {
            return null;
        }
        String id = item.getString("id");
        // Ids are 1–160 letters, digits, dots, underscores or hyphens, so they hold no slashes or
        // query characters when path() and key() join them.
        if (!id.matches("[A-Za-z0-9._-]{1,160}")) {
            throw new JSONException("Invalid music identifier");
        }
        JSONObject attributes = item.optJSONObject("attributes");
        if (attributes == null) {
            return null;
        }
        String title = attributes.optString("name", "").trim();
        if (title.isEmpty() || title.length() > 2000) {
            return null;
        }
        // Subtitle falls back through artistName, curatorName, stationProviderName and finally the
        // literal Apple Music. Unlike the title, it is truncated to 2000 characters rather than
        // rejected.
        String subtitle = attributes.optString(
                "artistName",
                attributes.optString("curatorName",
                        attributes.optString("stationProviderName", "Apple Music")));
        if (subtitle.length() > 2000) {
            subtitle = subtitle.substring(0, 2000);
        }
        JSONObject artwork = attributes.optJSONObject("artwork");
        String artworkTemplate = artwork == null ? null : artwork.optString("url", null);
        // Artwork URLs are templates with {w}, {h} and {f} filled in as 800, 800 and jpg, e.g.
        // .../{w}x{h}bb.{f} becomes .../800x800bb.jpg. safeUrl then nulls anything that is not
        // plain https.
        String artworkUrl = artworkTemplate == null ? null : safeUrl(
                artworkTemplate.replace("{w}", "800").replace("{h}", "800")
                        .replace("{f}", "jpg"));
        JSONObject playParams = attributes.optJSONObject("playParams");
        String catalogId = playParams == null ? "" :
                playParams.optString("catalogId", "");
        // An invalid catalogId is blanked rather than failing the item.
        if (!catalogId.matches("[A-Za-z0-9._-]{1,160}")) {
            catalogId = "";
        }
        long durationMs = attributes.optLong("durationInMillis", 0);
        // Durations outside 0 to 24 hours (86,400,000 ms) are treated as unknown and stored as 0.
        if (durationMs < 0 || durationMs > 86_400_000) {
            durationMs = 0;
        }
        // Clamped to 0–10,000, e.g. -5 becomes 0 and 25,000 becomes 10,000.
        int trackCount = Math.max(0, Math.min(10_000,
                attributes.optInt("trackCount", 0)));
        // The MusicTarget built here is discarded; it only checks that target() will succeed
        // later. Artists never become targets, so they skip the check.
        if (!type.equals("artists")) {
            try {
                new MusicTarget(type, id, library,
                        title, subtitle, artworkUrl);
            } catch (IllegalArgumentException invalidIdentity) {
                throw new JSONException("Invalid playable music identifier");
            }
        }
        // Library items compare the link's id with catalogId, and one without a catalogId keeps
        // any link of the same type. Catalog items compare it with id, and the stored value is the
        // link's catalogUrl, not the raw attribute.
        MusicTarget target = MusicTarget.fromUrl(
                attributes.optString("url", ""));
        // Only keep the public link when it points at this same item.
        String publicUrl = target == null
                || !target.type.equals(type)
                || (library ? !catalogId.isEmpty() && !target.id.equals(catalogId)
                : !target.id.equals(id))
                ? null
                : target.catalogUrl();
        // queueIndex starts at -1 and is replaced by collection with the data array position.
        return new MusicItem(type, id, library, title, subtitle, artworkUrl,
                attributes.optString("releaseDate", ""), durationMs, trackCount,
                catalogId, -1, publicUrl);
    }

    /**
     * Collects up to 8 suggestions keyed by trimmed searchTerm, so the first display text for a
     * term wins. More than 100 entries fails the whole response instead of being truncated.
     */
    static List<Suggestion> suggestions(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONObject("results").getJSONArray("suggestions");
        if (items.length() > 100) {
            throw new JSONException("Suggestion count exceeds limit");
        }
        LinkedHashMap<String, Suggestion> suggestions = new LinkedHashMap<>();
        for (int index = 0; index < items.length() && suggestions.size() < 8; ++index) {
            JSONObject item = items.optJSONObject(index);
            // Entries that are not objects, or whose kind is not terms, are skipped.
            if (item == null || !"terms".equals(item.optString("kind"))) {
                continue;
            }
            Object displayValue = item.opt("displayTerm");
            Object searchValue = item.opt("searchTerm");
            // opt plus an instanceof test skips numbers and other non-string values instead of
            // coercing them to text.
            if (!(displayValue instanceof String) || !(searchValue instanceof String)) {
                continue;
            }
            String displayTerm = ((String) displayValue).trim();
            String searchTerm = ((String) searchValue).trim();
            if (displayTerm.isEmpty() || searchTerm.isEmpty()
                    || displayTerm.length() > 300
                    || searchTerm.length() > 300
                    || hasControl(displayTerm) || hasControl(searchTerm)) {
                continue;
            }
            suggestions.putIfAbsent(searchTerm, new Suggestion(displayTerm, searchTerm));
        }
        return Collections.unmodifiableList(new ArrayList<>(suggestions.values()));
    }

    /**
     * Character.isISOControl covers U+0000–U+001F and U+007F–U+009F, so tabs and newlines also
     * count.
     */
    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); ++index) {
            if (Character.isISOControl(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }

    static String safeUrl(String raw) {
        if (raw == null || raw.length() > 4000) {
            return null;
        }
        try {
            URI uri = new URI(raw);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                return null;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!normalizedHost.contains(".") || normalizedHost.endsWith(".local")
                    || normalizedHost.matches("[0-9.]+") || normalizedHost.contains(":")) {
                return null;
            }
            // toASCIIString percent-encodes any non-ASCII characters in the returned URL.
            return uri.toASCIIString();
        } catch (URISyntaxException invalid) {
            return null;
        }
    }

    static String nextPath(String path) throws JSONException {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.length() > 4000) {
            throw new JSONException("Pagination URL too long");
        }
        try {
            URI uri = new URI(path);
            // Absolute links must use https to the API host on the default port; relative ones go
            // straight to the path checks.
            if (uri.isAbsolute()) {
                if (!"https".equals(uri.getScheme())
                        || !"api.music.apple.com".equals(uri.getHost())
                        || uri.getUserInfo() != null
                        || (uri.getPort() != -1 && uri.getPort() != 443)) {
                    throw new JSONException("Invalid pagination host");
                }
            }
            // Catches scheme-relative input such as //other.host/v1/x, which has an authority but
            // no scheme.
            if (uri.getRawAuthority() != null && !uri.isAbsolute()) {
                throw new JSONException("Invalid pagination origin");
            }
            String rawPath = uri.getRawPath();
            if (rawPath == null) {
                return null;
            }
            // A relative path like v1/me/library gets a leading slash before the prefix test.
            if (!rawPath.startsWith("/")) {
                rawPath = "/" + rawPath;
            }
            // Rejects dot segments, backslashes, and encoded dots or slashes in either letter
            // case, so the path stays under /v1/ after decoding.
            if (!rawPath.startsWith("/v1/") || rawPath.contains("..")
                    || rawPath.contains("\\")
                    || rawPath.toLowerCase(Locale.ROOT).contains("%2e")
                    || rawPath.toLowerCase(Locale.ROOT).contains("%2f")) {
                throw new JSONException("Invalid pagination path");
            }
            return rawPath
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException invalid) {
            throw new JSONException("Invalid pagination URL");
        }
    }

    /**
     * When built by suggestions, both terms are trimmed, non-empty, at most 300 characters and
     * free of control characters.
     */
    static final class Suggestion {
        final String displayTerm;
        final String searchTerm;

        Suggestion(String displayTerm, String searchTerm) {
            this.displayTerm = displayTerm;
            this.searchTerm = searchTerm;
        }
    }

    /**
     * items is an unmodifiable copy, and next is a nextPath result or null when no page follows.
     * rawCount is the raw data length, which exceeds items.size() when parse dropped entries.
     */
    static final class Page {
        final List<MusicItem> items;
        final String next;
        final int rawCount;

        /**
         * Defaults rawCount to items.size() for pages not taken from a single raw array.
         */
        Page(List<MusicItem> items, String next) {
            this(items, next, items.size());
        }

        Page(List<MusicItem> items, String next, int rawCount) {
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.next = next;
            this.rawCount = rawCount;
        }

        static Page parse(JSONObject json) throws JSONException {
            return collection(json, 0);
        }

        /**
         * Reads the named relationship of the first resource only, e.g. name tracks reads
         * data[0].relationships.tracks. It returns an empty page with no next when either is
         * missing.
         */
        static Page relationship(JSONObject json, String name) throws JSONException {
            JSONArray data = json.optJSONArray("data");
            if (data == null || data.length() == 0) {
                return new Page(Collections.emptyList(), null);
            }
            JSONObject relationships = data.getJSONObject(0)
                    .optJSONObject("relationships");
            JSONObject relationship = relationships == null
                    ? null : relationships.optJSONObject(name);
            return relationship == null
                    ? new Page(Collections.emptyList(), null)
                    : collection(relationship, 0);
        }

        /**
         * Gathers resources from data and, recursively, from every relationship of each resource.
         * A later duplicate key replaces the stored item, but LinkedHashMap keeps its first-seen
         * position.
         */
        static List<MusicItem> recommendations(JSONObject root) throws JSONException {
            LinkedHashMap<String, MusicItem> byKey = new LinkedHashMap<>();
            walk(root, byKey, 0);
            return new ArrayList<>(byKey.values());
        }

        private static void walk(JSONObject object,
                LinkedHashMap<String, MusicItem> byKey, int depth) throws JSONException {
            // The root is depth 0, so relationships are followed at most four levels down.
            if (depth > 4) {
                return;
            }
            JSONArray data = object.optJSONArray("data");
            if (data == null) {
                return;
            }
            if (data.length() > 1_000) {
                throw new JSONException("Music response count exceeds limit");
            }
            for (int index = 0; index < data.length(); ++index) {
                JSONObject child = data.getJSONObject(index);
                // Entries without a type are not parsed, but their relationships are still walked.
                MusicItem item = child.has("type") ? MusicItem.parse(child) : null;
                if (item != null) {
                    byKey.put(item.key(), item);
                }
                // Counts distinct items across the whole walk, not per array.
                if (byKey.size() > 1_000) {
                    throw new JSONException("Recommendation count exceeds limit");
                }
                JSONObject relationships = child.optJSONObject("relationships");
                if (relationships == null) {
                    continue;
                }
                Iterator<String> keys = relationships.keys();
                while (keys.hasNext()) {
                    JSONObject relationship = relationships.optJSONObject(keys.next());
                    if (relationship != null) {
                        walk(relationship, byKey, depth + 1);
                    }
                }
            }
        }

        /**
         * Merges the chart lists under songs, albums and playlists in that order, deduped by key.
         * Each chart's own next link is discarded, so the page has next null.
         */
        static Page charts(JSONObject json) throws JSONException {
            JSONObject results = json.getJSONObject("results");
            LinkedHashMap<String, MusicItem> byKey = new LinkedHashMap<>();
            for (String type : new String[] {"songs", "albums", "playlists"}) {
                JSONArray charts = results.optJSONArray(type);
                if (charts == null) {
                    continue;
                }
                if (charts.length() > 100) {
                    throw new JSONException("Chart count exceeds limit");
                }
                for (int chartIndex = 0; chartIndex < charts.length(); ++chartIndex) {
                    for (MusicItem item :
                            collection(charts.getJSONObject(chartIndex), 0).items) {
                        byKey.put(item.key(), item);
                    }
                }
            }
            return new Page(new ArrayList<>(byKey.values()), null);
        }

        /**
         * Concatenates sections in the fixed order, catalog before library, and lets merge dedupe
         * them. Library and catalog keys differ, so a song found in both appears twice.
         */
        static Page search(JSONObject json) throws JSONException {
            JSONObject results = json.getJSONObject("results");
            List<MusicItem> items = new ArrayList<>();
            for (String type : new String[] {"songs", "albums", "artists", "playlists",
                    "stations", "library-songs", "library-albums", "library-artists",
                    "library-playlists"}) {
                JSONObject section = results.optJSONObject(type);
                if (section != null) {
                    items.addAll(collection(section, 0).items);
                }
            }
            return merge(Collections.emptyList(), items, null);
        }

        /**
         * Items in after replace same-key items from before but keep the earlier position; the
         * 10,000 cap is checked after deduplication.
         */
        static Page merge(List<MusicItem> before, List<MusicItem> after, String next)
                throws JSONException {
            LinkedHashMap<String, MusicItem> combined = new LinkedHashMap<>();
            for (MusicItem item : before) {
                combined.put(item.key(), item);
            }
            for (MusicItem item : after) {
                combined.put(item.key(), item);
            }
            if (combined.size() > 10_000) {
                throw new JSONException("Displayed collection exceeds limit");
            }
            return new Page(new ArrayList<>(combined.values()), next);
        }

        /**
         * Appends the next page of tracks without deduplication and takes next from the later
         * page. Each new item's queueIndex is shifted by before.rawCount, e.g. a first page with
         * rawCount 100 and a second-page item at data index 3 give queueIndex 103.
         */
        static Page appendTracks(Page before, Page after) throws JSONException {
            if (before.items.size() + after.items.size() > 10_000
                    || before.rawCount + after.rawCount > 100_000) {
                throw new JSONException("Track collection exceeds limit");
            }
            List<MusicItem> items = new ArrayList<>(before.items);
            for (int index = 0; index < after.items.size(); ++index) {
                MusicItem item = after.items.get(index);
                // Items from collection already hold their data index; -1 falls back to the item's
                // position in the list.
                int queueIndex = item.queueIndex < 0 ? index : item.queueIndex;
                items.add(item.atIndex(before.rawCount + queueIndex));
            }
            return new Page(items, after.next, before.rawCount + after.rawCount);
        }

        /**
         * Keeps parsed items at their raw data index, so dropped entries leave gaps: if entry 1 is
         * skipped, the kept items hold 0 and 2, and rawCount still counts all entries.
         */
        private static Page collection(JSONObject json, int queueOffset) throws JSONException {
            // getJSONArray makes data required, so an object without it throws rather than
            // yielding an empty page.
            JSONArray data = json.getJSONArray("data");
            if (data.length() > 1_000) {
                throw new JSONException("Music response count exceeds limit");
            }
            List<MusicItem> items = new ArrayList<>();
            for (int index = 0; index < data.length(); ++index) {
                MusicItem item = MusicItem.parse(data.getJSONObject(index));
                if (item != null) {
                    items.add(item.atIndex(index));
                }
            }
            return new Page(items, MusicItem.nextPath(json.optString("next", null)),
                    data.length());
        }
    }
}
