/*
 * Covers the Settings actions, the privacy policy link, Back handling and activity recreation
 * through Ui. Two tests swap MusicAccess's private developerToken by reflection to make the server
 * refuse, then restore the earlier value so later steps load normally. Back is expected to unwind
 * detail, then tab, then finish the activity. Recreation must keep the tab, the query text and the
 * open detail.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.awaitText;
import static com.brarevio.sona.Ui.click;
import static com.brarevio.sona.Ui.field;
import static com.brarevio.sona.Ui.shows;
import static com.brarevio.sona.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import jp.soldeza.music.MusicAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings, the privacy policy, Back and recreation. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Test
    public void settingsReloadsHomeAndClearsTheContentCache() {
        MainActivity activity = Ui.launch().get();
        awaitText(activity, "朝焼けメロディ");
        // With the server refusing, the reload shows the saved charts with a notice.
        Object token = Ui.set(MusicAccess.class, MusicAccess.get(activity), "developerToken", "dev-revoked");
        click(activity, "Settings");
        // The refused reload falls back to the charts saved by the first load, so both the notice
        // and the old title show.
        click(activity, "Reload Music Data");
        awaitText(activity, "Couldn’t refresh Apple Music. Showing saved metadata.");
        assertTrue(shows(activity, "朝焼けメロディ"));
        Ui.set(MusicAccess.class, MusicAccess.get(activity), "developerToken", token);

        File metadata = new File(activity.getNoBackupFilesDir(), "sona-metadata");
        // The folder exists because the first chart load was saved.
        assertTrue(metadata.exists());
        click(activity, "Clear Content Cache");
        // The toast may come after the click's idle, so the test waits for its text.
        Ui.await(() -> "Content cache cleared.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(metadata.exists());
    }

    @Test
    public void privacyPolicyOpensTheBrowserOrSaysWhereToFindIt() {
        MainActivity activity = Ui.launch().get();
        click(activity, "Privacy Policy");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/privacy/sona.html", browser.getDataString());

        // With no activity resolving the VIEW intent, the click falls back to a toast naming where
        // to find the page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, "Privacy Policy");
        assertEquals("The privacy policy couldn’t open. Visit app.example/privacy/sona.html in your browser.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesDetailThenTabThenFinishes() {
        MainActivity activity = Ui.launch().get();
        click(activity, "Search");
        field(activity).setText("lantern");
        // The row is found by its content description, "title, subtitle", and tapping it opens the
        // artist detail.
        tap(activity, "The Paper Lanterns, Apple Music");
        activity.onBackPressed();
        assertTrue(shows(activity, "Search"));
        // The first Back closes only the detail and stays on Search.
        assertFalse(shows(activity, "Artist"));
        activity.onBackPressed();
        // The second Back returns to HOME without finishing.
        assertTrue(shows(activity, "HOME"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabQueryAndDetailSurviveRecreation() {
        ActivityController<MainActivity> controller = Ui.launch();
        click(controller.get(), "Search");
        field(controller.get()).setText("lantern");
        tap(controller.get(), "The Paper Lanterns, Apple Music");
        // recreate() replaces the activity instance, so controller.get() must be read again
        // afterwards.
        controller.recreate();
        MainActivity activity = controller.get();
        assertTrue(shows(activity, "Artist"));
        awaitText(activity, "City of Kites");
        activity.onBackPressed();
        // Back from the restored detail shows the restored query, and its results load again.
        assertEquals("lantern", field(activity).getText().toString());
        awaitText(activity, "Lantern Street");
    }
}
