package com.brarevio.sona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that turn API answers into items, pages, links and suggestions. */
public class MusicItemTest {
    private static MusicItem item(String json) throws JSONException {
        return MusicItem.parse(new JSONObject(json));
    }

    private static String resource(String type, String id, String attributes) {
        return "{\"type\":\"" + type + "\",\"id\":\"" + id + "\",\"attributes\":{" + attributes + "}}";
    }

    @Test
    public void parseReadsResourcesAndSkipsOrRefusesBadOnes() throws JSONException {
        MusicItem song = item(resource("songs", "1014", "\"name\":\" Windward \",\"artistName\":\"A\","
                + "\"artwork\":{\"url\":\"https://art.example/{w}x{h}bb.{f}\"},\"durationInMillis\":90000000,"
                + "\"url\":\"https://music.apple.com/jp/album/2002?i=1014\""));
        assertEquals("Windward", song.title);
        assertEquals("https://art.example/800x800bb.jpg", song.artworkUrl);
        assertEquals(0, song.durationMs);
        assertEquals("https://music.apple.com/song/1014", song.appleMusicUrl());

        MusicItem library = item(resource("library-albums", "l.1", "\"name\":\"Mine\","
                + "\"artwork\":{\"url\":\"http://art.example/a.jpg\"},\"playParams\":{\"catalogId\":\"2002\"},"
                + "\"url\":\"https://music.apple.com/album/999\""));
        assertTrue(library.library);
        assertEquals("Apple Music", library.subtitle);
        assertNull(library.artworkUrl);
        assertEquals("https://music.apple.com/album/2002", library.appleMusicUrl());
        assertEquals("/v1/me/library/albums/l.1", library.path("us"));
        assertEquals(library.key(), MusicItem.parse(library.state()).key());
        assertNull(item(resource("library-albums", "l.2", "\"name\":\"Own\"")).appleMusicUrl());
        assertEquals("Curator", item(resource("playlists", "pl.1", "\"name\":\"P\",\"curatorName\":\"Curator\"")).subtitle);

        assertNull(item(resource("music-videos", "1", "\"name\":\"V\"")));
        assertNull(item(resource("songs", "1", "\"name\":\"  \"")));
        for (String bad : new String[] {resource("songs", "1/2", "\"name\":\"S\""),
                resource("songs", "i.1", "\"name\":\"S\""), resource("library-stations", "ra.1", "\"name\":\"S\"")}) {
            try {
                item(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void nextPathKeepsApiPathsAndRefusesOthers() throws JSONException {
        assertEquals("/v1/me/library/albums?offset=25",
                MusicItem.nextPath("https://api.music.apple.com/v1/me/library/albums?offset=25"));
        assertEquals("/v1/catalog/jp/charts", MusicItem.nextPath("v1/catalog/jp/charts"));
        assertNull(MusicItem.nextPath(""));
        for (String bad : new String[] {"https://example.com/v1/me", "//example.com/v1/me", "/v2/me",
                "/v1/../secret", "/v1/%2E%2E/secret", "/v1/a%2fb", "http://api.music.apple.com/v1/me"}) {
            try {
                MusicItem.nextPath(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void suggestionsKeepEightDistinctTerms() throws JSONException {
        StringBuilder items = new StringBuilder("{\"kind\":\"topResults\",\"searchTerm\":\"x\",\"displayTerm\":\"x\"},"
                + "{\"kind\":\"terms\",\"searchTerm\":\"a\",\"displayTerm\":\"First\"},"
                + "{\"kind\":\"terms\",\"searchTerm\":\"a\",\"displayTerm\":\"Second\"},"
                + "{\"kind\":\"terms\",\"searchTerm\":\"b\\u0007c\",\"displayTerm\":\"Bell\"},"
                + "{\"kind\":\"terms\",\"searchTerm\":7,\"displayTerm\":\"Number\"}");
        for (int i = 0; i < 10; i++) items.append(",{\"kind\":\"terms\",\"searchTerm\":\"t").append(i)
                .append("\",\"displayTerm\":\"T\"}");
        List<MusicItem.Suggestion> suggestions = MusicItem.suggestions(
                new JSONObject("{\"results\":{\"suggestions\":[" + items + "]}}"));
        assertEquals(8, suggestions.size());
        assertEquals("First", suggestions.get(0).displayTerm);
        assertEquals("t6", suggestions.get(7).searchTerm);
    }

    @Test
    public void pagesMergeSearchAndAppendTracks() throws JSONException {
        MusicItem a = item(resource("songs", "1", "\"name\":\"A\""));
        MusicItem b = item(resource("songs", "2", "\"name\":\"B\""));
        MusicItem a2 = item(resource("songs", "1", "\"name\":\"A again\""));
        MusicItem.Page merged = MusicItem.Page.merge(Arrays.asList(a, b), Arrays.asList(a2), "/v1/next");
        assertEquals(2, merged.items.size());
        assertEquals("A again", merged.items.get(0).title);
        assertEquals("/v1/next", merged.next);

        MusicItem.Page search = MusicItem.Page.search(new JSONObject("{\"results\":{"
                + "\"library-songs\":{\"data\":[" + resource("library-songs", "i.1", "\"name\":\"L\"") + "]},"
                + "\"songs\":{\"data\":[" + resource("songs", "1", "\"name\":\"C\"") + "]}}}"));
        assertEquals("C", search.items.get(0).title);
        assertEquals("L", search.items.get(1).title);

        MusicItem.Page first = MusicItem.Page.parse(new JSONObject("{\"data\":[" + resource("songs", "1", "\"name\":\"A\"")
                + "," + resource("songs", "2", "\"name\":\"\"") + "],\"next\":\"/v1/more\"}"));
        assertEquals(2, first.rawCount);
        MusicItem.Page second = MusicItem.Page.parse(new JSONObject("{\"data\":[" + resource("songs", "2", "\"name\":\"X\"")
                + "," + resource("songs", "3", "\"name\":\"B\"") + "]}"));
        MusicItem.Page tracks = MusicItem.Page.appendTracks(first, second);
        assertEquals(3, tracks.items.size());
        assertEquals(3, tracks.items.get(2).queueIndex);
        assertNull(tracks.next);
        assertFalse(MusicItem.Page.charts(new JSONObject("{\"results\":{\"songs\":[{\"data\":["
                + resource("songs", "1", "\"name\":\"A\"") + "]},{\"data\":[" + resource("songs", "1", "\"name\":\"A\"")
                + "]}]}}")).items.size() > 1);
    }
}
