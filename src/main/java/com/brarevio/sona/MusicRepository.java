/*
 * Fetches Apple Music API responses through a Client, parses them into pages by Format, and saves
 * the raw JSON in a MetadataCache per namespace for offline display. Catalog paths share one
 * public namespace, and all other paths are filed under the current account key. ensureAccess is
 * rechecked before reading, again under the lock before writing, and after a failure, so an
 * account switch mid-request ends in an IOException instead of mixing accounts. load falls back to
 * cached when a request fails, and results from the cache are marked stale.
 */
package com.brarevio.sona;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import jp.soldeza.music.MusicAccess;

import org.json.JSONException;
import org.json.JSONObject;

final class MusicRepository {
    /**
     * get returns the response for a relative path, account supplies the key used as a cache
     * namespace, and connected gates every private request.
     */
    interface Client {
        JSONObject get(String path) throws IOException;

        String account();

        boolean connected();
    }

    /**
     * Selects which MusicItem.Page factory parses a response; PAGE uses plain collection parsing.
     */
    enum Format {PAGE, SEARCH, CHARTS, RECOMMENDATIONS}

    /**
     * stale marks metadata read from the cache, and message is user-facing text or null. failed is
     * set only when neither the network nor the cache produced data, alongside an empty page.
     */
    static final class Result {
        final MusicItem.Page page;
        final boolean stale;
        final String message;
        final boolean failed;

        Result(MusicItem.Page page, boolean stale, String message) {
            this(page, stale, message, false);
        }

        Result(MusicItem.Page page, boolean stale, String message, boolean failed) {
            this.page = page;
            this.stale = stale;
            this.message = message;
            this.failed = failed;
        }
    }

    /**
     * Namespace for /v1/catalog/ paths, which need no account check.
     */
    private static final String PUBLIC = "public-catalog-v1";
    private final File directory;
    private final Client client;

    /**
     * Cache files live under getNoBackupFilesDir, which Android excludes from automatic backup.
     */
    MusicRepository(Context context, MusicAccess access) {
        this(new File(context.getNoBackupFilesDir(), "sona-metadata"),
                new Client() {
                    @Override
                    public JSONObject get(String path) throws IOException {
                        return access.get(path);
                    }

                    @Override
                    public String account() {
                        return access.accountKey();
                    }

                    @Override
                    public boolean connected() {
                        return access.status().connected;
                    }
                });
    }

    MusicRepository(File directory, Client client) {
        this.directory = directory;
        this.client = client;
    }

    /**
     * Returns saved metadata, or null on any IOException or JSONException, including an account
     * mismatch found after reading.
     */
    Result cached(String path, Format format) {
        try {
            // Normalizes through nextPath so the cache key matches the requestPath that load
            // writes.
            path = MusicItem.nextPath(path);
            if (path == null) {
                return null;
            }
            String namespace = namespace(path);
            MusicItem.Page page = parse(new MetadataCache(directory, namespace).read(path),
                    format);
            // Cached public data containing library items is rejected, as load does for fresh
            // responses.
            checkPublic(namespace, page);
            if (!PUBLIC.equals(namespace)) {
                ensureAccess(namespace);
            }
            return new Result(page, true, "Saved music metadata · refreshing…");
        } catch (IOException | JSONException unavailable) {
            return null;
        }
    }

    Result load(String path, Format format) throws IOException {
        // Cancellation is checked before any network work.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Music request cancelled");
        }
        String requestPath;
        try {
            requestPath = MusicItem.nextPath(path);
        } catch (JSONException invalidPath) {
            throw new IOException("Invalid Apple Music path", invalidPath);
        }
        if (requestPath == null) {
            throw new IOException("Empty Apple Music path");
        }
        String namespace = namespace(requestPath);
        if (!PUBLIC.equals(namespace)) {
            ensureAccess(namespace);
        }
        try {
            String response = client.get(requestPath).toString();
            // The limit counts UTF-8 bytes of the re-serialized JSON, so non-ASCII text reaches it
            // in fewer characters.
            if (response.getBytes(StandardCharsets.UTF_8).length > 2_000_000) {
                throw new IOException("Music metadata exceeds limit");
            }
            MusicItem.Page page = parse(response, format);
            checkPublic(namespace, page);
            String cacheMessage = null;
            // Synchronized with clear(), so a cache write and a clear never interleave.
            synchronized (this) {
                // Re-check so a response for a previous account is not cached.
                if (!PUBLIC.equals(namespace)) {
                    ensureAccess(namespace);
                }
                try {
                    new MetadataCache(directory, namespace).write(requestPath, response);
                } catch (IOException cacheUnavailable) {
                    cacheMessage =
                            "Music loaded, but its offline metadata could not be saved.";
                }
            }
            return new Result(page, false, cacheMessage);
        } catch (IOException | JSONException remoteFailure) {
            // If the account changed, that IOException propagates instead of falling back to
            // cache.
            if (!PUBLIC.equals(namespace)) {
                ensureAccess(namespace);
            }
            // A cancelled request throws instead of showing saved data.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Music request cancelled");
            }
            // cached catches its own IOException and JSONException, so this fallback only yields a
            // result or null, and the stale result gets a refresh-failure message.
            Result cached = cached(requestPath, format);
            if (cached != null) {
                return new Result(cached.page, true,
                        "Couldn’t refresh Apple Music. Showing saved metadata.");
            }
            return new Result(new MusicItem.Page(Collections.emptyList(), null), false,
                    "Couldn’t load Apple Music. Check your connection and try again.",
                    true);
        }
    }

    synchronized void clear() throws IOException {
        new MetadataCache(directory, "unused").clearAll();
    }

    /**
     * Catalog paths map to PUBLIC. Everything else uses the account key and throws IOException
     * when the client is disconnected or the key is empty.
     */
    private String namespace(String path) throws IOException {
        if (path != null && path.startsWith("/v1/catalog/")) {
            return PUBLIC;
        }
        String namespace = client.account();
        ensureAccess(namespace);
        return namespace;
    }

    private static void checkPublic(String namespace, MusicItem.Page page)
            throws JSONException {
        if (!PUBLIC.equals(namespace)) {
            return;
        }
        for (MusicItem item : page.items) {
            if (item.library) {
                throw new JSONException("Private item in public catalog response");
            }
        }
    }

    private void ensureAccess(String namespace) throws IOException {
        if (PUBLIC.equals(namespace)) {
            return;
        }
        // A disconnected client, an empty key, or a key differing from the current account all
        // fail.
        if (!client.connected() || namespace.isEmpty()
                || !namespace.equals(client.account())) {
            throw new IOException("Apple Music account changed");
        }
    }

    private static MusicItem.Page parse(String text, Format format)
            throws JSONException {
        JSONObject json = new JSONObject(text);
        switch (format) {
            case SEARCH: return MusicItem.Page.search(json);
            case CHARTS: return MusicItem.Page.charts(json);
            // Recommendation pages get no next path because walk reads no next links.
            case RECOMMENDATIONS: return new MusicItem.Page(
                    MusicItem.Page.recommendations(json), null);
            default: return MusicItem.Page.parse(json);
        }
    }
}
