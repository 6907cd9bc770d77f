/*
 * Keeps the tokens, storefront, account key, message and busy flag under the monitor of this, and
 * ends each change with changed(), which snapshots them into an immutable Status for status() and
 * the listeners. The developer token is fetched once on a daemon thread and a saved account is
 * restored when it arrives. get() sends both tokens as headers and, on 401 or 403, calls renew(),
 * which asks the sign-in library for a new user token and either stores it or disconnects. Locks
 * are always taken in the order renewing, notifying, this.
 */
package jp.soldeza.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.apple.android.sdk.authentication.AuthenticationManager;
import com.apple.android.sdk.authentication.AuthenticationManagerImpl;
import com.apple.android.sdk.authentication.TokenError;
import com.apple.android.sdk.authentication.TokenProvider;
import com.apple.android.sdk.authentication.TokenRefreshListener;
import com.apple.android.sdk.authentication.TokenResult;
import com.brarevio.sona.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link to the Apple Music API and its sign-in, one instance per process. It fetches the
 * developer token, keeps the connected account's user token in the app's private preferences,
 * renews a refused user token once per request, and tells its listeners of every change from
 * whatever thread made it.
 */
public final class MusicAccess {
    /**
     * configured: the developer token is in hand. storefront is null while not connected.
     */
    public static final class Status {
        /**
         * configured mirrors developerToken != null and connected mirrors userToken != null at the
         * moment changed() built the snapshot.
         */
        public final boolean configured, connected, busy;
        public final String message, storefront;

        Status(boolean configured, boolean connected, boolean busy, String message,
               String storefront) {
            this.configured = configured; this.connected = connected; this.busy = busy;
            this.message = message; this.storefront = storefront;
        }
    }

    public interface Listener { void onStatusChanged(Status status); }

    private static final String API = "https://api.music.apple.com";
    /**
     * Guarded by the class monitor through the static synchronized get.
     */
    private static MusicAccess instance;

    private final Context context;
    private final AuthenticationManager authentication;
    private final SharedPreferences preferences;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held while a Status is both built and delivered, so listeners get snapshots one at a time
     * and in the order they were made.
     */
    private final Object notifying = new Object();
    /**
     * Serializes renew() and stays held while it waits up to 30 seconds, which is why it is never
     * taken with this held.
     */
    private final Object renewing = new Object();
    /**
     * volatile so status() reads the newest snapshot without locking; only changed() writes it.
     */
    private volatile Status status = new Status(false, false, false, "", null);
    /**
     * This field and the ones below are read and written only while holding this.
     */
    private String developerToken;
    private String userToken;
    private String storefront;
    private String accountKey = "";
    private String message = "";
    private boolean busy;
    /**
     * True while a developer-token thread runs, so concurrent callers start at most one fetch.
     */
    private boolean fetching;

    /**
     * The first call starts fetching the developer token.
     */
    public static synchronized MusicAccess get(Context context) {
        if (instance == null) {
            // The application context keeps the process-wide instance from holding on to an
            // Activity.
            instance = new MusicAccess(context.getApplicationContext());
            instance.fetchDeveloperToken();
        }
        return instance;
    }

    private MusicAccess(Context context) {
        this.context = context;
        authentication = new AuthenticationManagerImpl(context);
        preferences = context.getSharedPreferences("jp.soldeza.music.access", Context.MODE_PRIVATE);
    }

    /**
     * Lock-free read; it can lag a change whose changed() call has not run yet.
     */
    public Status status() { return status; }

    /**
     * addIfAbsent keeps a listener that is added twice from being notified twice.
     */
    public void addListener(Listener listener) { listeners.addIfAbsent(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * "" while not connected; otherwise a random key fixed when the account connected, kept
     * across token renewals.
     */
    public synchronized String accountKey() { return userToken == null ? "" : accountKey; }

    /**
     * Starts the Apple Music app's sign-in; its answer comes back through handleAuthResult.
     */
    public void connect(Activity activity, int requestCode) {
        String developer;
        synchronized (this) {
            developer = developerToken;
            // busy is set only when a developer token is in hand; otherwise the user gets the
            // "being prepared" message and a new fetch starts instead.
            busy = developer != null;
            message = developer == null ? "The music connection is being prepared. Try again in a moment."
                    : "Continue in Apple Music to connect your account.";
        }
        // Listeners see the busy state before the Apple Music activity is launched.
        changed();
        if (developer == null) {
            fetchDeveloperToken();
            return;
        }
        try {
            activity.startActivityForResult(
                    authentication.createIntentBuilder(developer).build(), requestCode);
        } catch (ActivityNotFoundException | SecurityException missing) {
            // When no activity answers the sign-in intent or the launch is not permitted, busy is
            // cleared so the UI does not keep waiting.
            synchronized (this) {
                busy = false;
                message = "Install the Apple Music app to connect your account.";
            }
            changed();
        }
    }

    public void handleAuthResult(int resultCode, Intent data) {
        TokenResult result = authentication.handleTokenResult(data);
        String token = result.getMusicUserToken();
        synchronized (this) {
            busy = false;
            // A result without an error but with a null or empty token takes the failure branch;
            // with error null it gets the generic retry message.
            if (!result.isError() && token != null && !token.isEmpty()) {
                userToken = token;
                storefront = result.getMusicStorefront();
                // A fresh random key on each connection lets renew() notice that the account was
                // replaced while its refresh was in flight.
                accountKey = UUID.randomUUID().toString();
                message = "Connected to Apple Music.";
                preferences.edit().putString("user-token", token).putString("storefront", storefront)
                        .putString("account", accountKey).apply();
            } else {
                // NO_SUBSCRIPTION asks for a subscription; UNKNOWN and a tokenless result without
                // an error both get the retry message.
                message = result.getError() == TokenError.NO_SUBSCRIPTION
                        ? "An Apple Music subscription is needed to connect."
                        : "Apple Music didn’t connect. Try again.";
            }
        }
        changed();
    }

    /**
     * GET on the Apple Music API. A request that carried a user token and is refused with 401 or
     * 403 renews the token and is tried once more.
     */
    public JSONObject get(String path) throws IOException {
        String developer, user;
        synchronized (this) {
            developer = developerToken;
            user = userToken;
        }
        // Without a developer token the call fails at once but starts a fetch, so a later call can
        // succeed.
        if (developer == null) {
            fetchDeveloperToken();
            throw new IOException("The music connection isn’t ready yet.");
        }
        HttpsURLConnection connection = open(API + path, developer, user);
        try {
            int code = connection.getResponseCode();
            // Only a request that carried a user token is renewed, and only once: a 401 sent with
            // the developer token alone, or a second 401 after renewal, ends below as "Apple Music
            // answered 401".
            if (user != null && (code == 401 || code == 403)) {
                connection.disconnect();
                // The first connection is closed before renew() waits; renew() may return a token
                // another request already renewed, or throw after disconnecting.
                connection = open(API + path, developer, renew(developer, user));
                code = connection.getResponseCode();
            }
            if (code < 200 || code > 299) throw new IOException("Apple Music answered " + code);
            return new JSONObject(read(connection));
        } catch (JSONException notAnObject) {
            throw new IOException("Apple Music answered no JSON object", notAnObject);
        } finally {
            // After a renewal, connection refers to the retry, so the connection used last is the
            // one closed here.
            connection.disconnect();
        }
    }

    /**
     * Forgets the account and clears the legacy account storage.
     */
    public void disconnect() {
        disconnect("Disconnected from Apple Music.");
    }

    private void disconnect(String reason) {
        synchronized (this) {
            userToken = null;
            storefront = null;
            accountKey = "";
            busy = false;
            message = reason;
            // Clearing the preferences under this means a developer-token fetch running at the
            // same time cannot restore the account just forgotten.
            preferences.edit().clear().apply();
        }
        MusicService.clearNativeAccount(context);
        changed();
    }

    /**
     * One renewal at a time: a request refused with a token that another request already renewed
     * takes the renewed one.
     */
    private String renew(String developer, String refused) throws IOException {
        // Requests refused with the same token queue here; for example two requests refused with
        // T1: the first renews it to T2, the second then finds userToken T2, unequal to T1, and
        // returns T2 without a second refresh.
        synchronized (renewing) {
            String key;
            synchronized (this) {
                if (userToken == null) throw new IOException("Apple Music account disconnected");
                if (!userToken.equals(refused)) return userToken;
                // The account key is captured so the renewed token is stored only for the account
                // whose token was refused.
                key = accountKey;
            }
            CompletableFuture<Object> outcome = new CompletableFuture<>();
            // The provider hands over the refused token rather than the current field, so exactly
            // that token is renewed.
            authentication.refreshTokenAsync(new TokenProvider() {
                @Override public String getDeveloperToken() { return developer; }
                @Override public String getUserToken() { return refused; }
            }, new TokenRefreshListener() {
                // Either callback completes the future, and its value's type, String or
                // TokenError, tells which one fired.
                @Override public void onTokenRefreshed(String token) { outcome.complete(token); }
                @Override public void onTokenError(TokenError error) { outcome.complete(error); }
            });
            Object result;
            try {
                result = outcome.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored before the interruption becomes an IOException
                // subclass, so callers up the stack still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Music request cancelled");
            } catch (ExecutionException | TimeoutException failed) {
                // A timeout or failure counts as UNKNOWN and so ends in the expired-sign-in
                // disconnect below.
                result = TokenError.UNKNOWN;
            }
            if (result instanceof String) {
                synchronized (this) {
                    // A disconnect, or a new connect that replaced the account key, during the
                    // refresh discards the renewed token instead of giving it to another account.
                    if (userToken == null || !key.equals(accountKey)) {
                        throw new IOException("Apple Music account changed");
                    }
                    userToken = (String) result;
                    preferences.edit().putString("user-token", userToken).apply();
                    return userToken;
                }
            }
            // Every outcome other than a new token forgets the account; NO_SUBSCRIPTION only
            // changes the message.
            disconnect(result == TokenError.NO_SUBSCRIPTION
                    ? "An Apple Music subscription is needed. Your account was disconnected."
                    : "Your Apple Music sign-in expired. Connect again.");
            throw new IOException("Apple Music user token could not be renewed");
        }
    }

    /**
     * Off the main thread. A saved account connects again once the developer token is in.
     */
    private void fetchDeveloperToken() {
        synchronized (this) {
            if (developerToken != null || fetching) return;
            fetching = true;
        }
        Thread thread = new Thread(() -> {
            String token = null;
            try {
                // Both tokens passed to open are null, so this request carries no auth headers;
                // the URL comes from an app string resource.
                HttpsURLConnection connection = open(
                        context.getString(R.string.music_developer_token_url), null, null);
                try {
                    int code = connection.getResponseCode();
                    // Trimmed so a trailing newline in the body does not end up in the Bearer
                    // header; a code outside 2xx leaves token null.
                    if (code >= 200 && code <= 299) token = read(connection).trim();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException failed) {
                // The message below says so; connect or a request fetches again.
            }
            synchronized (this) {
                // fetching is reset on every outcome, so the next connect or get can try again
                // after a failure.
                fetching = false;
                if (token == null || token.isEmpty()) {
                    message = "The music connection couldn’t be prepared. Check your connection.";
                } else {
                    developerToken = token;
                    // A saved account is restored only when none is in memory, so a token already
                    // set by handleAuthResult wins; a save without an account key gets a new
                    // random one.
                    if (userToken == null && preferences.contains("user-token")) {
                        userToken = preferences.getString("user-token", null);
                        storefront = preferences.getString("storefront", null);
                        accountKey = preferences.getString("account", UUID.randomUUID().toString());
                        message = "Connected to Apple Music.";
                    }
                }
            }
            // Listeners are told even after a failure, so they see the error message.
            changed();
        }, "music-developer-token");
        // As a daemon thread, the fetch never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    private void changed() {
        synchronized (notifying) {
            synchronized (this) {
                status = new Status(developerToken != null, userToken != null, busy, message,
                        userToken == null ? null : storefront);
            }
            // Listeners run outside this, so they may call status() or accountKey() without
            // deadlock, and the copy-on-write list lets one remove itself during the loop.
            for (Listener listener : listeners) listener.onStatusChanged(status);
        }
    }

    private static HttpsURLConnection open(String url, String developer, String user)
            throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode().
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        if (developer != null) connection.setRequestProperty("Authorization", "Bearer " + developer);
        if (user != null) connection.setRequestProperty("Music-User-Token", user);
        return connection;
    }

    private static String read(HttpsURLConnection connection) throws IOException {
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects all bytes first and decodes once, so a multibyte UTF-8 character split
            // across two reads stays intact.
            for (int count; (count = input.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
