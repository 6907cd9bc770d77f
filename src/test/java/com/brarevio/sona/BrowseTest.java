/*
 * Exercises the main screen under Robolectric through search, detail pages and item options,
 * checking both what is shown and the intents the app starts for Apple Music or a browser. Each
 * test starts from a fresh launch; the library test signs in with a user token first.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.awaitText;
import static com.brarevio.sona.Ui.click;
import static com.brarevio.sona.Ui.shows;
import static com.brarevio.sona.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Details, item options and opening music in Apple Music. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Test
    public void artistOpensWithAlbumsAndAlbumWithTracksThatOpenInAppleMusic() {
        MainActivity activity = search("lantern");
        // Artist, then album: each tap should open a detail page headed by the item's type.
        tap(activity, "The Paper Lanterns, Apple Music");
        assertTrue(shows(activity, "Artist"));
        tap(activity, "City of Kites, The Paper Lanterns");
        assertTrue(shows(activity, "Album"));
        // Waits until a track of the album is listed.
        awaitText(activity, "Home Again");

        click(activity, "Open in Apple Music");
        // getNextStartedActivity hands back the intent without starting anything, so the
        // assertions see exactly what the app asked for.
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("https://music.apple.com/album/2002", app.getDataString());
        // The package pins the link to the Apple Music app.
        assertEquals("com.apple.android.music", app.getPackage());

        // Without the Apple Music app, any browser opens the track's link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, only registered handlers resolve; this browser's filter accepts
        // any https VIEW link, while no Apple Music activity is registered.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, links);
        tap(activity, "Windward, The Paper Lanterns");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://music.apple.com/song/1014", web.getDataString());
        // A null package shows the app launched the link without aiming it at Apple Music.
        assertNull(web.getPackage());
    }

    @Test
    public void loadMoreTracksFollowsTheServersPages() {
        MainActivity activity = search("every");
        tap(activity, "Every Track 全曲, SONA Editors");
        awaitText(activity, "Load More Tracks");
        // The first page of the playlist ends before this track.
        assertFalse(shows(activity, "Low Tide"));
        click(activity, "Load More Tracks");
        awaitText(activity, "Low Tide");
        // Once the last page is in, the button is gone, while first-page tracks stay listed.
        assertFalse(shows(activity, "Load More Tracks"));
        assertTrue(shows(activity, "朝焼けメロディ"));
    }

    @Test
    public void optionsDetailsOpensTheItemsDetail() {
        MainActivity activity = search("windward");
        tap(activity, "Options for Windward");
        // Item 1 of the options dialog is expected to open the details.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(shows(activity, "Song"));
        assertTrue(shows(activity, "Windward"));
        // The details page shows the type, the title and the release date.
        assertTrue(shows(activity, "2019-09-20"));
    }

    @Test
    public void libraryItemWithoutPublicLinkAsksToOpenAppleMusic() {
        MainActivity activity = Ui.launch().get();
        // Signs in with a user token and storefront, as a sign-in answer would carry them.
        Ui.signIn(activity, Ui.token("user-sora", "us"));
        click(activity, "Library");
        tap(activity, "Options for Home Recordings 宅録");
        // Item 0 is the open action; since this library item has no public link, a message
        // explains instead of opening it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(shows(activity, "This library item has no public link. Open Apple Music and choose it from your library."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        // The positive button opens the Apple Music web root instead.
        assertEquals("https://music.apple.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Opens the Search tab and types the term; callers then act on the results by their labels.
     */
    private static MainActivity search(String term) {
        MainActivity activity = Ui.launch().get();
        click(activity, "Search");
        Ui.field(activity).setText(term);
        return activity;
    }
}
