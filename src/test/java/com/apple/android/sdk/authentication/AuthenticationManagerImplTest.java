/*
 * Drives the real AuthenticationManagerImpl under Robolectric: the sign-in intent it builds, how
 * it reads sign-in answers, and token refreshes whose outcome arrives through a listener and is
 * waited for through a future. Each refresh test fetches a developer token over HTTPS, as the app
 * does.
 */
package com.apple.android.sdk.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sign-in library as the app uses it, with the stand-in servers of stubs/ answering. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerImplTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own manager.
     */
    private final AuthenticationManager manager =
            new AuthenticationManagerImpl(RuntimeEnvironment.getApplication());

    @Test
    public void signInIntentCarriesTheDeveloperTokenToAppleMusic() {
        Intent intent = manager.createIntentBuilder("dev-1").build();
        // Package and extra name match AuthIntentBuilder's constants, so the intent is aimed at
        // the Apple Music app alone.
        assertEquals("com.apple.android.music", intent.getPackage());
        assertEquals("dev-1", intent.getStringExtra("developer_token"));
    }

    @Test
    public void handleTokenResultReadsTokenStorefrontsOrError() {
        TokenResult token = manager.handleTokenResult(new Intent().putExtra("music_user_token", "u1")
                .putExtra("music_storefront", "us").putExtra("apple_music_storefront", "143441"));
        assertFalse(token.isError());
        assertEquals("u1", token.getMusicUserToken());
        assertEquals("us", token.getMusicStorefront());
        assertEquals("143441", token.getAppleMusicStorefront());

        // Error codes map through TokenError.getErrorFromValue: 1 is NO_SUBSCRIPTION, an unmatched
        // 9999 falls back to UNKNOWN, and a null intent also gives UNKNOWN.
        TokenResult error = manager.handleTokenResult(new Intent().putExtra("music_user_token_error",
                TokenError.NO_SUBSCRIPTION.getErrorCode()));
        assertTrue(error.isError());
        assertEquals(TokenError.NO_SUBSCRIPTION, error.getError());
        assertEquals(TokenError.UNKNOWN, manager.handleTokenResult(new Intent()
                .putExtra("music_user_token_error", 9999)).getError());
        assertEquals(TokenError.UNKNOWN, manager.handleTokenResult(null).getError());

        // When an answer carries both a token and an error code, the token wins and isError is
        // false.
        TokenResult both = manager.handleTokenResult(new Intent().putExtra("music_user_token", "u2")
                .putExtra("music_user_token_error", 1));
        assertFalse(both.isError());
        assertEquals("u2", both.getMusicUserToken());
    }

    @Test
    public void refreshRenewsTheTokenOfASubscribedAccount() throws Exception {
        // An expired token of a subscribed account is exchanged for a new one with the same
        // prefix.
        Object outcome = refresh(developerToken(), "user-sora-expired");
        assertTrue(outcome instanceof String);
        assertTrue(((String) outcome).startsWith("user-sora-"));
        assertFalse(outcome.equals("user-sora-expired"));
    }

    @Test
    public void refreshWithoutSubscriptionGivesNoSubscription() throws Exception {
        // The stand-in refuses a renewal without subscription, which would give UNKNOWN.
        assertEquals(TokenError.NO_SUBSCRIPTION, refresh(developerToken(), "user-kai"));
    }

    @Test
    public void refusedRequestGivesUnknownThroughTheHandler() throws Exception {
        // An unknown user token and a developer token that was never issued each end as UNKNOWN.
        assertEquals(TokenError.UNKNOWN, refresh(developerToken(), "user-nobody"));
        assertEquals(TokenError.UNKNOWN, refresh("dev-not-minted", "user-sora"));
    }

    @Test
    public void emptyTokenGivesNoSubscriptionWithoutARequest() throws Exception {
        // A request with these tokens would be refused and give UNKNOWN.
        assertEquals(TokenError.NO_SUBSCRIPTION, refresh("dev-not-minted", ""));
        assertEquals(TokenError.NO_SUBSCRIPTION, refresh("", "user-sora"));
    }

    /**
     * Bridges the listener to a future; only the first callback to fire sets its value, a String
     * or a TokenError.
     */
    private Object refresh(String developer, String user) throws Exception {
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        manager.refreshTokenAsync(new TokenProvider() {
            @Override public String getDeveloperToken() { return developer; }
            @Override public String getUserToken() { return user; }
        }, new TokenRefreshListener() {
            @Override public void onTokenRefreshed(String token) { outcome.complete(token); }
            @Override public void onTokenError(TokenError error) { outcome.complete(error); }
        });
        // The 20-second bound turns a callback that never fires into a TimeoutException instead of
        // a hung test.
        return outcome.get(20, TimeUnit.SECONDS);
    }

    private static String developerToken() throws Exception {
        try (InputStream in = new URL("https://app.example/sona/developer-token").openStream()) {
            // Trimmed like MusicAccess's own fetch, so no trailing newline goes into the token.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }

}
