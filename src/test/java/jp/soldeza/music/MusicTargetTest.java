/*
 * Checks three things about MusicTarget. fromUrl turns Apple Music web links into a type and id,
 * or into null for anything off the accepted shape. validId keeps library ids apart from catalog
 * ids. resolveTuneCore follows a redirect link to the album it lands on and throws IOException for
 * links it will not follow. The expected album ids in the last test come from the data the
 * redirect server answers with.
 */
package jp.soldeza.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/** Apple Music links to targets, and TuneCore links through the stand-in's redirects. */
public class MusicTargetTest {
    /**
     * Reduces a parsed target to "type:id" so each case is one string compare. A null target stays
     * null, which lets rejected links be checked with assertNull.
     */
    private static String target(String url) {
        MusicTarget target = MusicTarget.fromUrl(url);
        return target == null ? null : target.type + ":" + target.id;
    }

    @Test
    public void fromUrlReadsCatalogAndEmbedLinksWithStorefronts() {
        assertEquals("albums:123", target("https://music.apple.com/jp/album/name/123"));
        // Neither a storefront segment nor a name segment is required, and the fragment is
        // ignored.
        assertEquals("albums:123", target("https://music.apple.com/album/123#top"));
        assertEquals("playlists:pl.abc", target("https://embed.music.apple.com/us/playlist/pl.abc"));
        // The host is matched without regard to case.
        assertEquals("stations:ra.1", target("https://MUSIC.apple.com/station/name/ra.1"));
        // The i parameter turns an album link into the song it names: album 123 with i=456 gives
        // songs:456.
        assertEquals("songs:456", target("https://music.apple.com/jp/album/name/123?i=456"));
    }

    @Test
    public void fromUrlRejectsOtherLinks() {
        // In order, these have a repeated i, an i on a playlist, a non-numeric i, plain http, an
        // explicit port, user info, a longer host, an artist page, an extra path segment, a
        // library-style l. id, a backslash in the host part, and null.
        for (String url : new String[] {
            "https://music.apple.com/jp/album/name/123?i=456&i=789",
            "https://music.apple.com/jp/playlist/pl.abc?i=456",
            "https://music.apple.com/jp/album/name/123?i=abc",
            "http://music.apple.com/album/123",
            "https://music.apple.com:8443/album/123",
            "https://user@music.apple.com/album/123",
            "https://music.apple.com.example/album/123",
            "https://music.apple.com/jp/artist/name/123",
            "https://music.apple.com/jp/album/a/b/123",
            "https://music.apple.com/album/l.123",
            "https://music.apple.com\\@example.com/album/123",
            null}) {
            // The link is the assertion message, so a failure names it.
            assertNull(url, target(url));
        }
    }

    @Test
    public void validIdKeepsLibraryAndCatalogIdentitiesApart() {
        // With the library flag true, ids prefixed i., l. and p. pass for songs, albums and
        // playlists, while plain numbers and stations fail.
        assertTrue(MusicTarget.validId("songs", "i.abc", true));
        assertTrue(MusicTarget.validId("albums", "l.abc", true));
        assertTrue(MusicTarget.validId("playlists", "p.abc", true));
        assertFalse(MusicTarget.validId("songs", "123", true));
        assertFalse(MusicTarget.validId("stations", "ra.1", true));
        // With the flag false, those prefixed ids fail, artists fail, and a numeric song id fails
        // once it reaches 31 digits.
        assertFalse(MusicTarget.validId("songs", "i.abc", false));
        assertFalse(MusicTarget.validId("playlists", "p.abc", false));
        assertFalse(MusicTarget.validId("artists", "123", false));
        assertFalse(MusicTarget.validId("songs", "1".repeat(31), false));
        // The storefront and name segments are dropped: /jp/artist/name/42 becomes /artist/42.
        assertEquals("https://music.apple.com/artist/42",
                MusicTarget.externalUrl("https://music.apple.com/jp/artist/name/42"));
        // A library target has no catalog link, so catalogUrl gives null.
        assertNull(new MusicTarget("songs", "i.abc", true, null, null, null).catalogUrl());
    }

    @Test
    public void resolveTuneCoreFollowsTheRedirectToItsAlbum() throws IOException {
        MusicTarget album = MusicTarget.resolveTuneCore("https://www.tunecore.co.jp/to/apple_music/51234");
        assertEquals("albums", album.type);
        assertEquals("2001", album.id);
        // Both the bare host and a trailing slash are accepted.
        assertEquals("2003", MusicTarget.resolveTuneCore("https://tunecore.co.jp/to/apple_music/51235/").id);
        // In order: an id expected to have no redirect, a host that is not the redirect service,
        // plain http, and a path for a different service. Each must throw IOException.
        for (String url : new String[] {"https://www.tunecore.co.jp/to/apple_music/99999",
                "https://example.com/to/apple_music/51234", "http://www.tunecore.co.jp/to/apple_music/51234",
                "https://www.tunecore.co.jp/to/spotify/51234"}) {
            try {
                MusicTarget.resolveTuneCore(url);
                fail(url);
            } catch (IOException expected) {
            }
        }
    }
}
