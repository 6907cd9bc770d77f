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

/** MusicRepository.load keeping the last good answer through MetadataCache. */
public class MetadataCacheTest {
    private JSONObject answer;
    private String account = "account-a";

    private final MusicRepository.Client client = new MusicRepository.Client() {
        @Override public JSONObject get(String path) throws IOException {
            if (answer == null) throw new IOException("server down");
            return answer;
        }

        @Override public String account() { return account; }

        @Override public boolean connected() { return true; }
    };

    @Test
    public void savedAnswerServesFailuresOfItsAccountUntilCleared() throws Exception {
        File directory = Files.createTempDirectory("metadata").toFile();
        MusicRepository repository = new MusicRepository(directory, client);
        String path = "/v1/me/library/albums?limit=25";
        answer = new JSONObject("{\"data\":[{\"type\":\"library-albums\",\"id\":\"l.a1\","
                + "\"attributes\":{\"name\":\"Saved Album\"}}]}");
        MusicRepository.Result fresh = repository.load(path, MusicRepository.Format.PAGE);
        assertFalse(fresh.stale);
        assertNull(fresh.message);

        answer = null;
        MusicRepository.Result saved = repository.load(path, MusicRepository.Format.PAGE);
        assertTrue(saved.stale);
        assertFalse(saved.failed);
        assertEquals("Couldn’t refresh Apple Music. Showing saved metadata.", saved.message);
        assertEquals("Saved Album", saved.page.items.get(0).title);

        account = "account-b";
        assertTrue(repository.load(path, MusicRepository.Format.PAGE).failed);
        assertNull(repository.cached(path, MusicRepository.Format.PAGE));

        account = "account-a";
        repository.clear();
        assertTrue(repository.load(path, MusicRepository.Format.PAGE).failed);
        assertFalse(directory.exists());
    }
}
