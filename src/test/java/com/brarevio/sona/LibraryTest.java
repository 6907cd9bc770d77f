/*
 * Drives the Library tab of an account signed in with a user token for the us storefront. Each
 * test launches a fresh activity through library(), waits for the first page's count text, then
 * clicks type, sort and order buttons and checks the flattened screen text. Paging is judged by
 * the count line and by a title that appears only after Load More. Order is judged by before(),
 * which compares where whole lines sit in the screen text. sort() opens the sort dialog, picks an
 * entry by index, and then settles so the reload can land.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.awaitText;
import static com.brarevio.sona.Ui.click;
import static com.brarevio.sona.Ui.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Library tab of a connected account: types, sorting, order, paging. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Test
    public void loadMoreFollowsTheServersNextPage() {
        MainActivity activity = library();
        // The first page holds 25 items. Load More appends the server's next page, bringing the
        // total to 32.
        awaitText(activity, "25 loaded items");
        assertFalse(shows(activity, "星空テープ"));
        click(activity, "Load More");
        awaitText(activity, "32 loaded items");
        assertTrue(shows(activity, "星空テープ"));
        // Once no further page remains, the button is gone.
        assertFalse(shows(activity, "Load More"));
    }

    @Test
    public void typeButtonLoadsThatType() {
        MainActivity activity = library();
        awaitText(activity, "25 loaded items");
        // A type button replaces the list rather than appending to it, so the count drops from 25
        // to 2.
        click(activity, "Artists");
        awaitText(activity, "2 loaded items");
        assertTrue(shows(activity, "Sora"));
        click(activity, "Playlists");
        // Playlists gives no count to wait on here, so a playlist title shows that the load
        // finished.
        awaitText(activity, "Drive ドライブ");
    }

    @Test
    public void sortsByNameAndArtistAndReverses() {
        MainActivity activity = library();
        awaitText(activity, "25 loaded items");
        // Source order starts with the library's first album.
        assertTrue(before(activity, "夜明けのプール", "Acoustic Sessions"));
        sort(activity, "Sort: source", 1);
        assertTrue(before(activity, "Acoustic Sessions", "Bedroom Tapes"));
        assertTrue(before(activity, "Bedroom Tapes", "夜明けのプール"));
        // The same name order, reversed.
        click(activity, "Descending");
        assertTrue(before(activity, "夜明けのプール", "Bedroom Tapes"));
        // The buttons tell the order in force.
        click(activity, "Ascending");
        assertTrue(before(activity, "Bedroom Tapes", "夜明けのプール"));
        // Entry 2 picks artist, and the button label follows the choice.
        sort(activity, "Sort: name", 2);
        assertTrue(shows(activity, "Sort: artist"));
        // Kite Club sorts before Mika Tide, which sorts before Sora.
        assertTrue(before(activity, "Demo Reel", "Harbor Lights"));
        assertTrue(before(activity, "Harbor Lights", "Home Recordings 宅録"));
    }

    /**
     * Each call starts from a fresh MusicAccess, signs in and opens the tab. Callers must still
     * wait for the first page.
     */
    private static MainActivity library() {
        MainActivity activity = Ui.launch().get();
        Ui.signIn(activity, Ui.token("user-sora", "us"));
        click(activity, "Library");
        return activity;
    }

    private static void sort(MainActivity activity, String button, int which) {
        click(activity, button);
        // getLatestAlertDialog is the dialog that the click just opened, so this must follow the
        // click directly. settle() then pumps the looper for about 700 ms while the list reorders.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Ui.settle();
    }

    private static boolean before(MainActivity activity, String first, String second) {
        String screen = Ui.screen(activity);
        // Newlines on both sides match only whole lines, so a title that is only part of a longer
        // text never counts. If second is missing its index is -1, so the result is false. A title
        // on the very first screen line has no leading newline and is never found.
        return screen.indexOf("\n" + first + "\n") >= 0
                && screen.indexOf("\n" + first + "\n") < screen.indexOf("\n" + second + "\n");
    }
}
