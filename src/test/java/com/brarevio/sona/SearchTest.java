/*
 * Runs search as a user types into the tagged query field. Suggestions and results appear after
 * waiting with Ui.await, which also advances virtual time. A term submitted from the keyboard is
 * kept as a recent search until cleared, and a failed search offers Retry Search. The first test
 * signs in so library results merge with catalog ones; the others run as guest. The failure test
 * swaps the developer token by reflection and puts it back before retrying.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.awaitText;
import static com.brarevio.sona.Ui.click;
import static com.brarevio.sona.Ui.field;
import static com.brarevio.sona.Ui.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import jp.soldeza.music.MusicAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search as a connected user types, filters, reuses and retries it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void typedTermShowsSuggestionsAndMergedResultsThatFiltersNarrow() {
        MainActivity activity = Ui.launch().get();
        Ui.signIn(activity, Ui.token("user-sora", "us"));
        click(activity, "Search");
        field(activity).setText("harbor");
        awaitText(activity, "Suggestions");
        // The same title is both a suggestion button and a song row; shows() needs only one
        // matching line.
        assertTrue(shows(activity, "Harbor Bells"));  // a suggestion button and a song row
        awaitText(activity, "Mika Tide · Album");
        String screen = Ui.screen(activity);
        // The library's album comes first, then the catalog's, which has the same name.
        int library = screen.indexOf("Mika Tide · Album");
        // Searching again from just past the first match finds a second album row with the same
        // subtitle, so both the library's and the catalog's album appear, library first.
        assertTrue(screen.indexOf("Mika Tide · Album", library + 1) > library);
        assertTrue(shows(activity, "Mika Tide · Song"));

        // The filter narrows the results already loaded without starting a new search.
        click(activity, "Albums");
        assertFalse(shows(activity, "Mika Tide · Song"));
        assertTrue(shows(activity, "Mika Tide · Album"));
        assertFalse(shows(activity, "Searching Apple Music…"));
    }

    @Test
    public void editorActionRemembersTheTermUntilCleared() {
        MainActivity activity = Ui.launch().get();
        click(activity, "Search");
        field(activity).setText("kites");
        // Submitting from the keyboard is what records the term as a recent search.
        field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitText(activity, "City of Kites");
        field(activity).setText("");
        // An empty field brings back the discover view, which lists the recent term.
        awaitText(activity, "Discover Music");
        assertTrue(shows(activity, "kites"));
        click(activity, "kites");
        // Tapping a recent term puts it back in the field.
        assertEquals("kites", field(activity).getText().toString());
        field(activity).setText("");
        // The field is emptied first so the recent list and its clear button show again.
        click(activity, "Clear Recent Searches");
        assertFalse(shows(activity, "kites"));
    }

    @Test
    public void failedSearchOffersRetry() {
        MainActivity activity = Ui.launch().get();
        MusicAccess access = MusicAccess.get(activity);
        // Waits until configured, so the swap replaces the loaded developer token.
        Ui.await(() -> access.status().configured);
        Object token = Ui.set(MusicAccess.class, access, "developerToken", "dev-revoked");
        click(activity, "Search");
        field(activity).setText("kites");
        awaitText(activity, "Retry Search");
        // With the token back in place, Retry Search succeeds and its button goes away.
        Ui.set(MusicAccess.class, access, "developerToken", token);
        click(activity, "Retry Search");
        awaitText(activity, "City of Kites");
        assertFalse(shows(activity, "Retry Search"));
    }
}
