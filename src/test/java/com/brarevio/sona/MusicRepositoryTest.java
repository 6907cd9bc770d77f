/*
 * Exercises MusicRepository against an in-test Client whose answer, account and connected state
 * are plain fields that tests change between loads, and even during one. A load either returns a
 * Result (fresh, stale from a saved copy, or failed) or throws IOException. The tests show that a
 * saved copy serves only the account that saved it, and that clear() deletes the directory.
 * Account paths need a connected, non-empty account for the whole request, and catalog paths
 * reject library items. Each test uses its own temp directory, so saved answers don't carry
 * between tests.
 */
package com.brarevio.sona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** MusicRepository: the last good answer kept through MetadataCache, and its account check. */
public class MusicRepositoryTest {
    /**
     * A null answer makes get() throw, which the tests use as a failed request.
     */
    private JSONObject answer;
    private String account = "account-a";
    private boolean connected = true;
    /**
     * Runs inside get() before the answer returns, so a test can change the account mid-request.
     */
    private Runnable duringRequest = () -> { };

    private final MusicRepository.Client client = new MusicRepository.Client() {
        @Override public JSONObject get(String path) throws IOException {
            duringRequest.run();
            if (answer == null) throw new IOException("server down");
            return answer;
        }

        @Override public String account() { return account; }

        @Override public boolean connected() { return connected; }
    };

    @Test
    public void savedAnswerServesFailuresOfItsAccountUntilCleared() throws Exception {
        File directory = Files.createTempDirectory("metadata").toFile();
        MusicRepository repository = new MusicRepository(directory, client);
        String path = "/v1/me/library/albums?limit=25";
        answer = new JSONObject("{\"data\":[{\"type\":\"library-albums\",\"id\":\"l.a1\","
                + "\"attributes\":{\"name\":\"Saved Album\"}}]}");
        // A successful load is neither stale nor carries a notice, and it saves the answer for
        // later failures.
        MusicRepository.Result fresh = repository.load(path, MusicRepository.Format.PAGE);
        assertFalse(fresh.stale);
        assertNull(fresh.message);

        answer = null;
        // The request now fails, so the saved copy is served, marked stale rather than failed,
        // with a notice.
        MusicRepository.Result saved = repository.load(path, MusicRepository.Format.PAGE);
        assertTrue(saved.stale);
        assertFalse(saved.failed);
        assertEquals("Couldn’t refresh Apple Music. Showing saved metadata.", saved.message);
        assertEquals("Saved Album", saved.page.items.get(0).title);

        account = "account-b";
        // Under another account the saved copy is hidden. The failed request then yields a failed
        // Result rather than an exception.
        assertTrue(repository.load(path, MusicRepository.Format.PAGE).failed);
        assertNull(repository.cached(path, MusicRepository.Format.PAGE));

        account = "account-a";
        repository.clear();
        // After clear() nothing remains to fall back on, and the whole directory is deleted.
        assertTrue(repository.load(path, MusicRepository.Format.PAGE).failed);
        assertFalse(directory.exists());
    }

    @Test
    public void accountPathsNeedTheConnectedAccountThroughoutTheRequest() throws Exception {
        File directory = Files.createTempDirectory("metadata").toFile();
        MusicRepository repository = new MusicRepository(directory, client);
        answer = new JSONObject("{\"data\":[]}");
        connected = false;
        // An account path while disconnected throws instead of returning a Result.
        assertThrows(() -> repository.load("/v1/me/library/songs", MusicRepository.Format.PAGE));
        connected = true;
        account = "";
        // An empty account string is refused the same way.
        assertThrows(() -> repository.load("/v1/me/library/songs", MusicRepository.Format.PAGE));

        // An answer that arrives after the account changed is neither shown nor saved.
        account = "account-a";
        // The account flips while the request is in flight, and the load must throw.
        duringRequest = () -> account = "account-b";
        assertThrows(() -> repository.load("/v1/me/library/songs", MusicRepository.Format.PAGE));
        // Restores the original account so that cached() looks in its namespace and finds nothing
        // saved.
        account = "account-a";
        assertNull(repository.cached("/v1/me/library/songs", MusicRepository.Format.PAGE));

        // The public catalog namespace refuses private items.
        duringRequest = () -> { };
        answer = new JSONObject("{\"data\":[{\"type\":\"library-songs\",\"id\":\"i.1\","
                + "\"attributes\":{\"name\":\"Mine\"}}]}");
        // A catalog path whose answer holds a library-songs item fails and saves nothing.
        assertTrue(repository.load("/v1/catalog/jp/songs", MusicRepository.Format.PAGE).failed);
        assertNull(repository.cached("/v1/catalog/jp/songs", MusicRepository.Format.PAGE));
    }

    private interface Load {
        void run() throws Exception;
    }

    /**
     * Passes only on IOException. A normal return fails with "loaded", and any other exception
     * propagates to fail the test.
     */
    private static void assertThrows(Load load) throws Exception {
        try {
            load.run();
            throw new AssertionError("loaded");
        } catch (IOException expected) {
        }
    }
}
