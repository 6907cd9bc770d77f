/*
 * Checks, under Robolectric, how the playback service answers each command, whether it arrives as
 * a start intent or as a direct call on the bound instance. Each test first goes through bound,
 * which registers the list published as a listener and runs the main looper so the initial
 * snapshot has arrived; every later index into published counts from that first entry. Playing,
 * enqueueing and each player control must publish the fixed rejection text with no current entry,
 * while stop and pause must publish an empty error. A last test builds a throwaway cache tree with
 * symbolic links to check that clearing the old queue folder deletes that folder and nothing it
 * links to.
 */
package jp.soldeza.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playback service: every command ends in a published snapshot and stopSelf. */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private static final String REJECTION = "音楽はApple Musicアプリで再生できます。";
    /**
     * Collects every snapshot the service publishes. Index 0 is always the one a new listener
     * receives, so the result of the first command sits at index 1.
     */
    private final List<MusicService.Snapshot> published = new ArrayList<>();

    private MusicService bound(ServiceController<MusicService> controller) {
        // onBind is called straight on the controller's instance rather than through a service
        // connection, and the returned binder hands back the service object itself.
        MusicService service = ((MusicService.LocalBinder) controller.get().onBind(new Intent())).service();
        service.addListener(published::add);
        // Idling the main looper runs whatever is queued on it, so a delivery posted there has
        // reached published before the size check below.
        shadowOf(Looper.getMainLooper()).idle();
        // A new listener is sent the current, empty snapshot.
        assertEquals(1, published.size());
        assertEquals("", published.get(0).error);
        return service;
    }

    @Test
    public void playStartsTheServiceWhichPublishesTheRejectionAndStops() {
        MusicTarget album = new MusicTarget("albums", "2002", false, "City of Kites", "", "");
        // The static play helper is checked only for the intent it starts; shadowOf(application)
        // records started services instead of running them.
        MusicService.play(RuntimeEnvironment.getApplication(), album, 0);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("jp.soldeza.music.PLAY", start.getAction());
        // Each action gets a fresh controller, and published is cleared first, so index 1 is
        // always that round's command result.
        for (String action : new String[] {"jp.soldeza.music.PLAY", "jp.soldeza.music.ENQUEUE"}) {
            published.clear();
            ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class,
                    new Intent(action)).create();
            bound(controller);
            // Delivers the controller's intent to onStartCommand with flags 0 and start id 1.
            controller.startCommand(0, 1);
            assertEquals(REJECTION, published.get(1).error);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    @Test
    public void everyPlayerCommandPublishesTheRejection() {
        // No intent is needed here, because each command is a method called on the bound service.
        MusicService service = bound(Robolectric.buildService(MusicService.class).create());
        Runnable[] commands = {service::toggle, service::next, service::previous, () -> service.seek(5),
            () -> service.shuffle(true), () -> service.repeat(1), () -> service.jump(1),
            () -> service.remove(1), () -> service.move(1, 2)};
        for (Runnable command : commands) command.run();
        // Exactly one snapshot per command: nine commands plus the bind snapshot give 10 entries,
        // so a command that published twice or not at all fails here.
        assertEquals(1 + commands.length, published.size());
        for (MusicService.Snapshot snapshot : published.subList(1, published.size())) {
            assertEquals(REJECTION, snapshot.error);
            assertEquals(-1, snapshot.currentEntryId);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopAndPausePublishTheEmptySnapshot() {
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class,
                new Intent("jp.soldeza.music.STOP")).create();
        MusicService service = bound(controller);
        // On a fresh service, toggle publishes the rejection at index 1, which puts the STOP
        // command's snapshot at index 2.
        service.toggle();
        controller.startCommand(0, 1);
        assertEquals("", published.get(2).error);
        // The static pause takes the service instance and must add exactly one more snapshot, at
        // index 3.
        MusicService.pause(service);
        assertEquals(4, published.size());
        assertEquals("", published.get(3).error);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void clearLegacyQueueCacheRemovesOnlyTheQueueAndFollowsNoLink() throws Exception {
        // Builds root/outside/keep beside the app folder. Inside the app folder, playback_queue
        // holds a real file and a link pointing back at outside, and a sibling file named other
        // sits next to it.
        Path root = Files.createTempDirectory("cache");
        Path outside = Files.createDirectories(root.resolve("outside"));
        Files.write(outside.resolve("keep"), new byte[] {1});
        Path app = Files.createDirectories(root.resolve("com.apple.android.music"));
        Path queue = Files.createDirectories(app.resolve("playback_queue/items"));
        Files.write(queue.resolve("entry"), new byte[] {1});
        // If deletion followed this link, outside/keep would disappear and the check on it below
        // would fail.
        Files.createSymbolicLink(app.resolve("playback_queue/link"), outside);
        Files.write(app.resolve("other"), new byte[] {1});
        // Takes the cache root, not the app folder, and finds the queue under it.
        MusicService.clearLegacyQueueCache(root);
        assertFalse(Files.exists(app.resolve("playback_queue")));
        assertTrue(Files.exists(app.resolve("other")));
        assertTrue(Files.exists(outside.resolve("keep")));

        // A queue folder that is a link is left alone, with what it points at.
        Files.createSymbolicLink(app.resolve("playback_queue"), outside);
        MusicService.clearLegacyQueueCache(root);
        assertTrue(Files.exists(outside.resolve("keep")));
        // The link itself must survive, not just the folder it points at.
        assertTrue(Files.isSymbolicLink(app.resolve("playback_queue")));
    }
}
