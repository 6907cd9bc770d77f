/*
 * Checks how MusicAccess's status and account key follow the sign-in flow as MainActivity drives
 * it. A fresh launch starts as a guest, and Ui.signIn feeds back a result intent carrying a user
 * token and storefront, or an error extra. The tests then read status() fields (configured,
 * connected, busy, message, storefront) and the screen text. Connecting waits for configured
 * first. The last test also counts subfolders of sona-metadata in the no-backup directory, one per
 * cached namespace.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.await;
import static com.brarevio.sona.Ui.awaitText;
import static com.brarevio.sona.Ui.click;
import static com.brarevio.sona.Ui.shows;
import static com.brarevio.sona.Ui.signIn;
import static com.brarevio.sona.Ui.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import jp.soldeza.music.MusicAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MusicAccess as MainActivity joins it: guest start, sign-in, renewal, disconnect. */
@RunWith(RobolectricTestRunner.class)
public class MusicAccessTest {
    @Test
    public void guestStartShowsTheCatalogCharts() {
        MainActivity activity = Ui.launch().get();
        // Without sign-in, HOME shows chart content only; this chart title shows that the catalog
        // answer arrived.
        awaitText(activity, "朝焼けメロディ");
        assertTrue(shows(activity, "Apple Music Charts"));
        assertFalse(shows(activity, "Recently Played"));
    }

    @Test
    public void tokenConnectsAndHomeUsesTheAccountsStorefront() {
        MainActivity activity = Ui.launch().get();
        signIn(activity, token("user-sora", "us"));
        // signIn hands over the result at once, so the connected state can be read here without
        // waiting.
        assertTrue(MusicAccess.get(activity).status().connected);
        assertEquals("us", MusicAccess.get(activity).status().storefront);
        awaitText(activity, "Salt and Rain");
        for (String section : new String[] {"Recently Played", "Made for You", "Heavy Rotation",
                "Albums in Your Library", "Playlists", "Apple Music Charts"}) {
            // Each section is awaited in turn; their order on screen is not checked.
            awaitText(activity, section);
        }
        // The us catalog leaves out the jp-only album that the guest charts start with.
        assertFalse(shows(activity, "朝焼けメロディ"));

        // The next start connects the account again once the developer token is in.
        String key = MusicAccess.get(activity).accountKey();
        // Ui.launch clears the MusicAccess singleton. The same account key afterwards means the
        // account was restored from saved state, not carried over from the old instance.
        MainActivity next = Ui.launch().get();
        awaitText(next, "Recently Played");
        assertEquals(key, MusicAccess.get(next).accountKey());
    }

    @Test
    public void connectWithoutTheAppleMusicAppSaysSo() {
        MainActivity activity = Ui.launch().get();
        await(() -> MusicAccess.get(activity).status().configured);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // connect intent finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity, "Connect to Apple Music");
        // A failed launch must not leave the status busy.
        assertFalse(MusicAccess.get(activity).status().busy);
        assertEquals("Install the Apple Music app to connect your account.",
                MusicAccess.get(activity).status().message);
    }

    @Test
    public void errorAnswerStaysDisconnectedWithItsMessage() {
        MainActivity activity = Ui.launch().get();
        // An error extra in place of a token must leave the account disconnected and not busy,
        // with the message asserted below.
        signIn(activity, new Intent().putExtra("music_user_token_error", 1));
        MusicAccess.Status status = MusicAccess.get(activity).status();
        assertFalse(status.connected);
        assertFalse(status.busy);
        assertEquals("An Apple Music subscription is needed to connect.", status.message);
    }

    @Test
    public void expiredTokenIsRenewedAndTheSectionStillLoads() {
        MainActivity activity = Ui.launch().get();
        // The first requests with this token are expected to need renewal. The account key read
        // here must survive the renewal unchanged.
        signIn(activity, token("user-sora-expired", "us"));
        String key = MusicAccess.get(activity).accountKey();
        awaitText(activity, "Recently Played");
        awaitText(activity, "J-Pop Now ステーション");
        assertEquals(key, MusicAccess.get(activity).accountKey());
        assertTrue(MusicAccess.get(activity).status().connected);
    }

    @Test
    public void noSubscriptionDisconnectsWithAMessage() {
        MainActivity activity = Ui.launch().get();
        signIn(activity, token("user-kai", "jp"));
        // The subscription check ends after the sign-in returns, so the test waits for the
        // disconnect instead of asserting it at once.
        await(() -> !MusicAccess.get(activity).status().connected);
        assertEquals("An Apple Music subscription is needed. Your account was disconnected.",
                MusicAccess.get(activity).status().message);
    }

    @Test
    public void disconnectBringsBackTheConnectScreenAndClearsSavedData() {
        MainActivity activity = Ui.launch().get();
        // A preference seeded before sign-in; disconnecting has to remove it as well as the cache.
        activity.getSharedPreferences("com.apple.android.music.auth_preferences", Context.MODE_PRIVATE)
                .edit().putString("user-token", "legacy").commit();
        signIn(activity, token("user-sora", "us"));
        awaitText(activity, "Recently Played");
        File metadata = new File(activity.getNoBackupFilesDir(), "sona-metadata");
        // Two namespaces: the account's and the public catalog's, since HOME loads both once
        // connected.
        await(() -> namespaces(metadata) == 2);
        click(activity, "Settings");
        click(activity, "Disconnect and clear cached music");
        // Only the public catalog's namespace may come back, as the guest HOME reloads.
        await(() -> namespaces(metadata) <= 1);
        click(activity, "Library");
        // Library shows its connect prompt again instead of account content.
        awaitText(activity, "Your Apple Music Library");
        assertTrue(shows(activity, "Connect to Apple Music"));
        assertFalse(activity.getSharedPreferences("com.apple.android.music.auth_preferences",
                Context.MODE_PRIVATE).contains("user-token"));
    }

    /**
     * list() gives null when the folder doesn't exist, which counts as 0 namespaces.
     */
    private static int namespaces(File metadata) {
        String[] names = metadata.list();
        return names == null ? 0 : names.length;
    }
}
