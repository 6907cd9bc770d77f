/*
 * An Android service that holds a playback state snapshot and reports it to listeners, but never
 * plays anything in the app. Every transport call, and every start intent other than stop or
 * pause, ends in rejectPlayback, which publishes an empty snapshot carrying an error message and
 * then stops the service. State changes run on the main looper through runMain or main.post, so
 * listeners and destroyed are only touched on the main thread. current is volatile so snapshot()
 * can be read from any thread. The static liveService lets pause and clearNativeAccount reach the
 * running instance. Static helpers hand catalog links to the Apple Music app or a browser, and
 * wipe leftover account, queue and cache storage.
 */
package jp.soldeza.music;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MusicService extends Service {
    public static final String WILL_PLAY = "jp.soldeza.music.WILL_PLAY";
    private static final int OLD_NOTIFICATION = 4812;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer instance is never unset by an older one; null means no service is alive.
     */
    private static volatile MusicService liveService;

    /**
     * Immutable queue row whose links are built only from IDs that pass the catalog checks; an ID
     * that fails, including null, leaves the matching field null instead of throwing.
     */
    public static final class QueueEntry {
        public final long id; public final String title, subtitle, artworkUrl, albumUrl;
        public final String artistId, songUrl;
        QueueEntry(long id, String title, String subtitle, String artworkUrl, String storeId) { this(id, title, subtitle, artworkUrl, storeId, null, null); }
        QueueEntry(long id, String title, String subtitle, String artworkUrl, String storeId, String artistId, String songId) {
            this.id = id; this.title = title; this.subtitle = subtitle; this.artworkUrl = artworkUrl;
            this.albumUrl = MusicTarget.validId("albums", storeId, false)
                    ? "https://music.apple.com/album/" + storeId : null;
            // Only 1 to 30 ASCII digits are kept; for example "123" stays and "12a" becomes null.
            this.artistId = artistId == null || !artistId.matches("[0-9]{1,30}") ? null : artistId;
            this.songUrl = MusicTarget.validId("songs", songId, false)
                    ? "https://music.apple.com/song/" + songId : null;
        }
    }

    public static final class Snapshot {
        public final MusicTarget target;
        public final String title, subtitle, artworkUrl, error;
        public final boolean playing, loading, canSeek, canNext, canPrevious, shuffle;
        public final long positionMs, durationMs, currentEntryId;
        public final List<QueueEntry> queue; public final int repeat;
        Snapshot(MusicTarget target, String title, String subtitle, String artworkUrl,
                 boolean playing, boolean loading, long positionMs, long durationMs, String error,
                 List<QueueEntry> queue, boolean canSeek, boolean canNext, boolean canPrevious,
                 boolean shuffle, int repeat, long currentEntryId) {
            this.target = target; this.title = title; this.subtitle = subtitle;
            this.artworkUrl = artworkUrl; this.playing = playing; this.loading = loading;
            this.positionMs = positionMs; this.durationMs = durationMs; this.error = error;
            // The queue is copied and wrapped, so later changes to the caller's list do not reach
            // listeners; a null queue throws here.
            this.queue = Collections.unmodifiableList(new ArrayList<>(queue));
            this.canSeek = canSeek; this.canNext = canNext; this.canPrevious = canPrevious;
            this.shuffle = shuffle; this.repeat = repeat; this.currentEntryId = currentEntryId;
        }
        static Snapshot empty() {
            // An entry ID of -1 marks that no entry is current.
            return new Snapshot(null, "", "", "", false, false, 0, 0, "", Collections.emptyList(),
                    false, false, false, false, 0, -1);
        }
    }

    public interface Listener { void onPlaybackChanged(Snapshot snapshot); }

    public final class LocalBinder extends Binder {
        public MusicService service() { return MusicService.this; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final LocalBinder binder = new LocalBinder();
    private final List<Listener> listeners = new ArrayList<>();
    private volatile Snapshot current = Snapshot.empty();
    private int generation;
    private boolean destroyed;

    /**
     * Returns true once some activity accepted the view intent, trying the Apple Music app's
     * package first and then any handler for the link; URLs that externalUrl cannot map to a
     * catalog link return false without starting anything.
     */
    public static boolean openInAppleMusic(Context context, String url) {
        String catalogUrl = MusicTarget.externalUrl(url);
        if (catalogUrl == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(catalogUrl))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a non-Activity context needs a new task on Android, or
        // startActivity fails.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A copy is pinned to the package so the unpinned intent stays available for the
            // fallback below.
            context.startActivity(new Intent(intent).setPackage("com.apple.android.music"));
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    public static boolean nativePlaybackAvailable() { return false; }

    /**
     * Checks the target and a seed range of 0 to 100000, then starts the service with an action
     * that onStartCommand routes to rejectPlayback; the target itself is not sent along.
     */
    public static void play(Context context, MusicTarget target, int queueSeed) {
        if (target == null || queueSeed < 0 || queueSeed > 100000)
            throw new IllegalArgumentException("Invalid playback target");
        context.startService(new Intent(context, MusicService.class).setAction("jp.soldeza.music.PLAY"));
    }

    public static void enqueue(Context context, MusicTarget target, boolean start) {
        if (target == null) throw new IllegalArgumentException("Missing playback target");
        context.startService(new Intent(context, MusicService.class).setAction("jp.soldeza.music.ENQUEUE"));
    }

    /**
     * Does nothing when no instance is alive, so it never creates the service just to stop it.
     */
    public static void pause(Context context) {
        MusicService service = liveService;
        if (service != null) service.stop();
    }

    @Override public void onCreate() {
        super.onCreate();
        liveService = this;
        // Clears any notification with this ID on each start; publish and onDestroy do the same.
        getSystemService(NotificationManager.class).cancel(OLD_NOTIFICATION);
    }
    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * A null intent or the stop and pause actions reset to the empty snapshot; any other action,
     * including those sent by play and enqueue, publishes the rejection error. Both paths end in
     * stopSelf.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || "jp.soldeza.music.STOP".equals(intent.getAction())
                || "jp.soldeza.music.PAUSE".equals(intent.getAction())) stop();
        else rejectPlayback();
        return START_NOT_STICKY;
    }

    public Snapshot snapshot() { return current; }

    /**
     * Registration is posted to the main thread and then delivers the current snapshot at once, so
     * a new listener never waits for the next change. Duplicates are ignored, and nothing happens
     * once the service is destroyed.
     */
    public void addListener(Listener listener) {
        main.post(() -> {
            if (!destroyed) {
                if (!listeners.contains(listener)) listeners.add(listener);
                listener.onPlaybackChanged(current);
            }
        });
    }

    public void removeListener(Listener listener) {
        main.post(() -> listeners.remove(listener));
    }

    public void toggle() { rejectPlayback(); }
    public void next() { rejectPlayback(); }
    public void previous() { rejectPlayback(); }
    public void seek(long positionMs) { rejectPlayback(); }
    public void shuffle(boolean enabled) { rejectPlayback(); }
    /**
     * Only modes 0 to 2 are accepted; out-of-range values throw on the caller's thread before
     * anything is posted.
     */
    public void repeat(int mode) {
        if (mode < 0 || mode > 2) throw new IllegalArgumentException("Invalid repeat mode");
        rejectPlayback();
    }
    public void jump(long entryId) { rejectPlayback(); }
    public void remove(long entryId) { rejectPlayback(); }
    public void move(long entryId, long targetId) { rejectPlayback(); }

    /**
     * Runs through runMain so the snapshot swap, the callbacks and stopSelf happen together on the
     * main thread.
     */
    private void rejectPlayback() {
        runMain(() -> {
            generation++;
            current = new Snapshot(null, "", "", "", false, false, 0, 0,
                    "音楽はApple Musicアプリで再生できます。", Collections.emptyList(),
                    false, false, false, false, 0, -1);
            publish();
            stopSelf();
        });
    }

    public void stop() {
        runMain(() -> {
            generation++;
            current = Snapshot.empty();
            publish();
            stopSelf();
        });
    }

    /**
     * Skipped after destroy because listeners have been cleared by then. The loop runs over a
     * copy, so the list can change during callbacks without breaking the iteration.
     */
    private void publish() {
        if (destroyed) return;
        getSystemService(NotificationManager.class).cancel(OLD_NOTIFICATION);
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlaybackChanged(current);
    }

    /**
     * Runs inline when already on the main looper, so callers there see the new state as soon as
     * the call returns; from other threads the work is queued instead.
     */
    private void runMain(Runnable action) {
        if (Looper.myLooper() == main.getLooper()) action.run();
        else main.post(action);
    }

    static void clearNativeAccount(Context context) {
        clearLegacyAccountStorage(context);
        MusicService service = liveService;
        if (service != null) service.stop();
    }

    /**
     * Removes three token keys from one preferences file, clears a second file entirely, deletes
     * the queue database and then the queue cache folder. The preference edits use apply, so they
     * are written asynchronously.
     */
    static void clearLegacyAccountStorage(Context context) {
        context.getSharedPreferences("com.apple.android.music.auth_preferences", Context.MODE_PRIVATE)
                .edit().remove("developer-token").remove("user-token")
                .remove("apple-music-store-front-id").apply();
        context.getSharedPreferences("com.apple.android.music.playback_preferences", Context.MODE_PRIVATE)
                .edit().clear().apply();
        context.deleteDatabase("com.apple.android.music.playback_queue.sqlitedb");
        clearLegacyQueueCache(context.getCacheDir().toPath());
    }

    static void clearLegacyQueueCache(Path cacheRoot) {
        Path appCache = cacheRoot.resolve("com.apple.android.music");
        Path queueCache = appCache.resolve("playback_queue");
        // Never follow symbolic links while deleting cache data.
        try {
            // Cleanup is skipped when either folder is a link or not a real directory, so deletion
            // never starts from a path that resolves somewhere else.
            if (Files.isSymbolicLink(appCache) || Files.isSymbolicLink(queueCache)
                    || !Files.isDirectory(appCache, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isDirectory(queueCache, LinkOption.NOFOLLOW_LINKS)) return;
            Files.walkFileTree(queueCache, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult postVisitDirectory(Path dir, IOException failure)
                        throws IOException {
                    // A directory whose listing failed is not deleted; the failure ends the walk
                    // in the catch below.
                    if (failure != null) throw failure;
                    Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // Cleanup is best-effort.
        }
    }

    @Override public void onDestroy() {
        destroyed = true;
        // Drops posted work such as pending addListener or stop calls, so none of them runs
        // against a destroyed service.
        main.removeCallbacksAndMessages(null);
        listeners.clear();
        getSystemService(NotificationManager.class).cancel(OLD_NOTIFICATION);
        if (liveService == this) liveService = null;
        super.onDestroy();
    }
}
