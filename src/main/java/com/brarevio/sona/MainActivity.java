/*
 * Builds the whole interface in code inside one activity: home, search and library tabs, a detail
 * page per tab, a mini player bar and a full player screen, all rebuilt from fields by render()
 * whenever the state changes. Loads run on a three-thread pool and post their results back to the
 * main handler, which keeps a result only if its generation counter and captured account key are
 * still current. Account changes arrive through accessChanged, which clears, restores or reloads
 * per-account state, and playback snapshots from the bound MusicService update views in place
 * through updatePlayback. UI state is saved to the instance Bundle and restored in onCreate, and
 * library items are hidden unless their owning account is connected.
 */
package com.brarevio.sona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.soldeza.music.MusicAccess;
import jp.soldeza.music.MusicService;
import jp.soldeza.music.MusicTarget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and changed on the main thread. Worker tasks capture local copies of the key,
 * generation and term, and hand their results back only through main.post, where the current
 * counters decide whether each result is still wanted.
 */
public final class MainActivity extends Activity {
    /**
     * Request code passed to access.connect; onActivityResult forwards only results carrying this
     * code to access.handleAuthResult.
     */
    private static final int AUTH_REQUEST = 41;
    /**
     * Fully opaque ARGB colours (alpha 0xFF) for the page background, button and bar surfaces, the
     * selected tab and emphasis text, and secondary text.
     */
    private static final int BACKGROUND = 0xFF0A1014;
    private static final int SURFACE = 0xFF172229;
    private static final int ACCENT = 0xFF74E1D7;
    private static final int MUTED = 0xFFA6B9C5;

    /**
     * Every worker result and listener callback is posted here, so state fields and views are only
     * touched on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three workers, so several home sections, a search and its suggestions can load at the same
     * time; shutdownNow in onDestroy drops queued tasks and interrupts running ones.
     */
    private final ExecutorService requests = Executors.newFixedThreadPool(3);
    private final ArtworkLoader artwork = new ArtworkLoader();
    /**
     * Status callbacks are re-posted to the main thread first, because accessChanged changes
     * fields and views.
     */
    private final MusicAccess.Listener accessListener = status -> main.post(() -> accessChanged(status));
    /**
     * A new snapshot only refreshes the existing player views through updatePlayback instead of
     * rebuilding the whole screen; the destroyed check drops snapshots that arrive after
     * onDestroy.
     */
    private final MusicService.Listener playerListener = snapshot -> main.post(() -> {
        if (!MainActivity.this.destroyed) {
            playback = snapshot;
            updatePlayback();
        }
    });
    /**
     * On connect the listener is registered and playback is seeded with the current snapshot, so
     * the mini player shows before the first change arrives. On disconnect both are dropped and
     * the screen is rebuilt without player views.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            player = ((MusicService.LocalBinder) service).service();
            player.addListener(playerListener);
            playback = player.snapshot();
            render();
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            player = null;
            playback = null;
            render();
        }
    };
    private MusicAccess access;
    private MusicRepository repository;
    private MusicService player;
    private MusicService.Snapshot playback;
    /**
     * Holds bindService's return value, so unbindService in onDestroy runs only after a successful
     * bind.
     */
    private boolean bound;
    private boolean destroyed;
    /**
     * Remembers whether a configured status was already seen, so the public catalog reloads once
     * when configuration first becomes ready rather than on every status update.
     */
    private boolean catalogReady;
    /**
     * Keeps registerOnBackInvokedCallback and unregisterOnBackInvokedCallback paired across
     * onResume and onPause.
     */
    private boolean backRegistered;
    private OnBackInvokedCallback backCallback;

    // Each counter is bumped to invalidate responses from requests started earlier.
    private long homeGeneration;
    private long searchGeneration;
    private long libraryGeneration;
    private long detailGeneration;
    private long suggestionGeneration;
    /**
     * Kept so cancelSearchRequests can interrupt a running search or suggestion task.
     */
    private Future<?> searchRequest;
    private Future<?> suggestionRequest;
    /**
     * These flags only decide whether drawSearch adds the "Retry Suggestions" and "Retry Search"
     * buttons.
     */
    private boolean suggestionsFailed;
    private boolean searchRetry;
    /**
     * Key of the connected account, empty for a guest; valid() compares each request's captured
     * key against it.
     */
    private String account = "";
    /**
     * Account whose private state (query, library details) the saved state belongs to; empty for a
     * guest.
     */
    private String stateOwner = "";
    private String tab = "home";
    private String query = "";
    /**
     * Non-null only while a saved query waits for its owner to reconnect; onSaveInstanceState
     * saves it in place of query so it survives another recreation.
     */
    private String pendingQuery;
    private String searchFilter = "all";
    private String libraryType = "albums";
    /**
     * One of "source", "name" or "artist"; reverse is applied after sorting.
     */
    private String sort = "source";
    private boolean reverse;
    private boolean fullPlayer;
    /**
     * One open detail per tab; code goes through detail() and setDetail() so the current tab picks
     * the field.
     */
    private MusicItem homeDetail;
    private MusicItem searchDetail;
    private MusicItem libraryDetail;

    /**
     * Maps a section title to its latest result; drawHome walks a fixed list of titles, so arrival
     * order doesn't affect what is shown.
     */
    private final Map<String, MusicRepository.Result> home = new LinkedHashMap<>();
    private List<MusicItem> searchItems = new ArrayList<>();
    private List<MusicItem.Suggestion> searchSuggestions = Collections.emptyList();
    private MusicItem.Page libraryPage = emptyPage();
    private MusicItem.Page detailPage = emptyPage();
    /**
     * Zero-based page of 100 loaded items currently drawn for the library list and for the detail
     * track list.
     */
    private int libraryWindow;
    private int detailWindow;
    /**
     * Key of the item that detailPage belongs to; drawDetail shows "Loading…" until it equals the
     * open item's key.
     */
    private String detailPageKey = "";
    private String libraryMessage = "";
    private String detailMessage = "";
    private String searchMessage = "";

    /**
     * These view fields are replaced on every render. The row containers are nulled there, so draw
     * methods skip work when their screen isn't showing.
     */
    private LinearLayout root;
    private LinearLayout content;
    private LinearLayout mini;
    private LinearLayout homeRows;
    private LinearLayout searchRows;
    private LinearLayout libraryRows;
    private LinearLayout detailRows;
    private LinearLayout queueRows;

    private TextView playerTitle;
    private TextView playerSubtitle;
    private TextView playerTime;
    private TextView playerError;
    private TextView miniTitle;
    private TextView miniSubtitle;
    private ImageView playerArtwork;
    private ImageView miniArtwork;
    /**
     * While seeking is true the user is dragging, and updatePlayback leaves the progress alone so
     * it doesn't jump under the finger.
     */
    private SeekBar playerSeek;
    private Button miniToggle;
    private Button playerToggle;
    private boolean seeking;
    /**
     * Fingerprints of the last drawn queue and artwork URL, so updatePlayback rebuilds the queue
     * rows and reloads the image only when they change.
     */
    private String drawnQueue = "";
    private String drawnArtwork = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The repository is built on the same access object, so catalog and account requests share
        // its connection state.
        access = MusicAccess.get(this);
        repository = new MusicRepository(this, access);
        // Restored keys fall back to defaults on a fresh start; details that fail to parse come
        // back as null.
        if (state != null) {
            stateOwner = state.getString("owner", "");
            tab = state.getString("tab", "home");
            query = state.getString("query", "");
            searchFilter = state.getString("searchFilter", "all");
            libraryType = state.getString("libraryType", "albums");
            sort = state.getString("sort", "source");
            reverse = state.getBoolean("reverse");
            fullPlayer = state.getBoolean("fullPlayer");
            homeDetail = restore(state.getString("homeDetail"));
            searchDetail = restore(state.getString("searchDetail"));
            libraryDetail = restore(state.getString("libraryDetail"));
        }
        // Only the three known tab names are accepted; anything else goes back to home.
        if (!Arrays.asList("home", "search", "library").contains(tab)) tab = "home";
        // Keeps a restored query within the 300-character limit of the search field's input
        // filter.
        if (query.length() > 300) query = query.substring(0, 300);
        // Hold back a saved query until the owning account reconnects.
        if (!access.status().connected && !stateOwner.isEmpty()) {
            pendingQuery = query;
            query = "";
        }
        // The predictive-back callback exists only on API 33 and up; onResume registers it there,
        // and older releases use onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) backCallback = this::navigateBack;
        // render runs before the listener is attached, so the first status callback always finds a
        // built screen.
        render();
        access.addListener(accessListener);
        // A connected start leaves all loading to accessChanged, which compares the account key
        // against the still-empty account field.
        if (access.status().connected) {
            accessChanged(access.status());
        } else {
            loadHome();
            // A restored guest query and detail load again, as accessChanged does for an account.
            if (!query.trim().isEmpty()) search();
            if (detail() != null) loadDetail(false);
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("owner", stateOwner);
        state.putString("tab", tab);
        // A held pendingQuery is saved instead of the cleared query, so the owner's text survives
        // even if the activity is recreated before reconnecting.
        state.putString("query", pendingQuery == null ? query : pendingQuery);
        state.putString("searchFilter", searchFilter);
        state.putString("libraryType", libraryType);
        state.putString("sort", sort);
        state.putBoolean("reverse", reverse);
        state.putBoolean("fullPlayer", fullPlayer);
        saveItem(state, "homeDetail", homeDetail);
        saveItem(state, "searchDetail", searchDetail);
        saveItem(state, "libraryDetail", libraryDetail);
        super.onSaveInstanceState(state);
    }

    /**
     * A null item writes no key, so restore later reads null. A JSON failure silently drops only
     * that detail.
     */
    private void saveItem(Bundle state, String key, MusicItem item) {
        if (item == null) return;
        try {
            state.putString(key, item.state().toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Missing or malformed JSON yields null, which just means no detail is open on that tab.
     */
    private MusicItem restore(String json) {
        if (json == null) return null;
        try {
            return MusicItem.parse(new JSONObject(json));
        } catch (JSONException ignored) {
            return null;
        }
    }

    @Override protected void onDestroy() {
        // Marked first so render, accessChanged, message and every posted result become no-ops;
        // the generation bumps below also invalidate results that are already in flight.
        destroyed = true;
        homeGeneration++;
        searchGeneration++;
        libraryGeneration++;
        detailGeneration++;
        access.removeListener(accessListener);
        if (player != null) player.removeListener(playerListener);
        if (bound) unbindService(connection);
        requests.shutdownNow();
        artwork.close();
        // Removes every pending post, including a debounced search and results that were not yet
        // delivered.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the connect flow's result is forwarded; other request codes are ignored.
        if (request == AUTH_REQUEST) access.handleAuthResult(result, data);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered on resume and removed on pause, so back gestures reach this callback only
        // while the activity is in front.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !backRegistered) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
            backRegistered = true;
        }
    }

    @Override protected void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backRegistered) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backRegistered = false;
        }
        super.onPause();
    }

    @Override public void onBackPressed() {
        // Also called by the header's Back button, so taps and system back follow the same steps.
        navigateBack();
    }

    /**
     * Steps back one level per call: full player, then the open detail, then a non-home tab back
     * to home, and only then finish. On search with a detail open, three presses close the detail,
     * switch to home, and exit.
     */
    private void navigateBack() {
        if (fullPlayer) {
            fullPlayer = false;
        } else if (detail() != null) {
            setDetail(null);
            // Bumping the counter makes any in-flight track load for the closed detail drop its
            // result.
            detailGeneration++;
            detailPage = emptyPage();
        } else if (!tab.equals("home")) {
            tab = "home";
        } else {
            finish();
            return;
        }
        render();
    }

    /**
     * Handles each status change from MusicAccess: a disconnect wipes private state, an unchanged
     * account only re-renders, and a new account resets per-account data and reloads.
     */
    private void accessChanged(MusicAccess.Status status) {
        if (destroyed) return;
        if (!status.connected) {
            playback = null;
            // Private state exists only if an account was connected before; a guest who is still a
            // guest keeps its query and catalog details.
            boolean hadPrivateState = !account.isEmpty();
            if (hadPrivateState) {
                cancelSearchRequests();
                searchSuggestions = Collections.emptyList();
                homeGeneration++;
                searchGeneration++;
                libraryGeneration++;
                detailGeneration++;
                account = "";
                stateOwner = "";
                pendingQuery = null;
                query = "";
                home.clear();
                searchItems = Collections.emptyList();
                libraryPage = detailPage = emptyPage();
                clearPrivateDetails();
                fullPlayer = false;
                if (player != null) player.stop();
            }
            // True only on the first configured status while catalogReady is false. For example
            // configured=true first loads home, and a later status with configured=true finds
            // catalogReady set and skips the reload.
            boolean loadCatalog = status.configured && !catalogReady;
            catalogReady = status.configured;
            render();
            // Reloading after a sign-out replaces the private rows with public catalog sections.
            if (hadPrivateState || loadCatalog) {
                loadHome();
                if (!query.trim().isEmpty()) search();
            }
            return;
        }
        String next = access.accountKey();
        boolean sameAccount = next.equals(account);
        account = next;
        // The service is bound once, and only when native playback exists; bound stays true
        // afterwards, so later status changes don't bind again.
        if (MusicService.nativePlaybackAvailable() && !bound) {
            bound = bindService(new Intent(this, MusicService.class), connection, BIND_AUTO_CREATE);
        }
        // Same account as before: nothing private changed, so the screen is redrawn without a
        // reload.
        if (sameAccount) {
            render();
            return;
        }
        cancelSearchRequests();
        searchSuggestions = Collections.emptyList();
        // A different owner loses library details, the query and the filter, while the returning
        // owner gets back the query held in pendingQuery.
        if (!next.equals(stateOwner)) {
            clearPrivateDetails();
            query = "";
            searchFilter = "all";
            fullPlayer = false;
        } else if (pendingQuery != null) {
            query = pendingQuery;
        }
        pendingQuery = null;
        stateOwner = next;
        // Cached home, search and page data are cleared before the loads below, so nothing from a
        // previous account shows under the new one.
        home.clear();
        searchItems = Collections.emptyList();
        libraryPage = detailPage = emptyPage();
        render();
        loadHome();
        if (tab.equals("library")) loadLibrary(false);
        if (!query.trim().isEmpty()) search();
        if (detail() != null) loadDetail(false);
    }

    /**
     * Rebuilds the whole view tree from fields on every call; views from the previous tree are
     * discarded, so view fields are reassigned here.
     */
    private void render() {
        if (destroyed) return;
        if (!MusicService.nativePlaybackAvailable()) fullPlayer = false;
        // Read before setContentView replaces the search field, so focus can be moved to the new
        // field afterwards.
        boolean keepSearchFocus = getCurrentFocus() != null
            && "search.query".equals(getCurrentFocus().getTag());
        root = column();
        root.setBackgroundColor(BACKGROUND);
        setContentView(root);
        // From API 30 the bottom padding is the larger of the system bars and the keyboard, so the
        // tab bar stays above an open keyboard; older releases use the system window insets.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                    Math.max(bars.bottom, keyboard.bottom));
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        LinearLayout header = row();
        header.setPadding(dp(20), dp(14), dp(20), dp(8));
        if (fullPlayer || detail() != null) header.addView(button("Back", this::onBackPressed));
        TextView title = text(fullPlayer ? "Now Playing"
            : detail() != null ? detail().label() : tab.equals("home") ? "HOME"
            : tab.equals("search") ? "Search" : "Library", 28, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button("Settings", this::settings));
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(30));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Screens that aren't built below leave these null, which makes drawHome, drawSearch,
        // drawLibrary, drawDetail and the queue update skip.
        homeRows = searchRows = libraryRows = detailRows = queueRows = null;
        playerTitle = miniTitle = null;

        // Chooses the screen in a fixed order: full player, then detail, then home or search; the
        // library tab shows the connect screen while no account is connected.
        if (fullPlayer) playerScreen();
        else if (detail() != null) detailScreen();
        else if (tab.equals("home")) homeScreen();
        else if (tab.equals("search")) searchScreen();
        else if (!access.status().connected) accessScreen();
        else libraryScreen();

        mini = column();
        root.addView(mini);
        if (!fullPlayer) miniPlayer();

        LinearLayout tabs = row();
        tabs.setPadding(dp(12), dp(6), dp(12), dp(8));
        // Each tab button switches tabs and leaves the full player before loading what the new tab
        // needs.
        for (String item : new String[]{"home", "search", "library"}) {
            String label = item.equals("home") ? "HOME" : item.equals("search") ? "Search"
                : "Library";
            Button button = button(label, () -> {
                tab = item;
                fullPlayer = false;
                render();
                // The library loads only when its page is empty, so switching back to the tab
                // keeps what was already loaded.
                if (item.equals("library") && libraryPage.items.isEmpty()) loadLibrary(false);
                if (item.equals("search") && !query.trim().isEmpty()) search();
                // Reloads the detail kept for the tab being entered, since its tracks may have
                // been dropped by detailGeneration bumps elsewhere.
                if (detail() != null) loadDetail(false);
            });
            button.setTextColor(tab.equals(item) ? BACKGROUND : MUTED);
            button.setBackgroundTintList(ColorStateList.valueOf(tab.equals(item) ? ACCENT : SURFACE));
            button.setTag("tab." + item);
            tabs.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        root.addView(tabs);
        // Fills the freshly built player views with the current snapshot right away instead of
        // waiting for the next one.
        updatePlayback();
        if (keepSearchFocus && tab.equals("search") && detail() == null) {
            View field = root.findViewWithTag("search.query");
            if (field != null) field.requestFocus();
        }
    }

    /**
     * Shown in place of the library while no account is connected; the button is disabled while a
     * connection is busy.
     */
    private void accessScreen() {
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.app_icon);
        logo.setContentDescription("SONA");
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(120), dp(120));
        logoLayout.gravity = Gravity.CENTER_HORIZONTAL;
        logoLayout.setMargins(0, dp(28), 0, dp(20));
        content.addView(logo, logoLayout);
        content.addView(text("Your Apple Music Library", 28, Color.WHITE));
        content.addView(text("Connect to view your personal library, history and recommendations. "
            + "You can browse and search the public catalog without connecting.", 16, MUTED));
        content.addView(text(access.status().message, 14, MUTED));
        Button connect = button(access.status().busy ? "Connecting\u2026" : "Connect to Apple Music",
            () -> access.connect(this, AUTH_REQUEST));
        connect.setEnabled(!access.status().busy);
        connect.setTag("music.connect");
        content.addView(connect);
        content.addView(text("Apple Music access and an eligible subscription are required for "
            + "full playback. Your account is connected only after you choose Connect.", 13, MUTED));
        content.addView(text("Playback opens in Apple Music in this version.", 14, MUTED));
        if (!access.status().configured) {
            content.addView(text("The music connection is being prepared. Try again later.",
                14, ACCENT));
        }
        Button privacy = button("Privacy Policy", this::privacyPolicy);
        privacy.setTag("privacy.policy");
        content.addView(privacy);
    }

    private void homeScreen() {
        content.addView(text("Your music, beautifully fluid", 14, MUTED));
        if (!access.status().connected) {
            content.addView(text("Browse Apple Music here. Connect in Library for your "
                + "own albums, playlists and recommendations.", 15, MUTED));
            Button connect = button("Connect to Apple Music", () -> access.connect(this, AUTH_REQUEST));
            connect.setTag("music.connect");
            content.addView(connect);
        }
        content.addView(button("Refresh Music", this::loadHome));
        homeRows = column();
        content.addView(homeRows);
        Button policy = button("Privacy Policy", this::privacyPolicy);
        policy.setTag("privacy.policy");
        content.addView(policy);
        drawHome();
    }

    /**
     * The guard skips redraws posted by home workers while home rows aren't on screen. Sections
     * without a result are skipped, and the fixed list sets their order.
     */
    private void drawHome() {
        if (homeRows == null || !tab.equals("home") || detail() != null) return;
        homeRows.removeAllViews();
        for (String name : Arrays.asList("Recently Played", "Made for You", "Heavy Rotation",
                "Albums in Your Library", "Playlists", "Apple Music Charts")) {
            MusicRepository.Result result = home.get(name);
            if (result == null) continue;
            homeRows.addView(heading(name));
            if (result.message != null) homeRows.addView(text(result.message, 12, MUTED));
            // The check count++ >= limit lets exactly limit rows through: with limit 6, indexes 0
            // to 5 are added and the seventh item breaks out.
            int limit = name.equals("Recently Played") ? 6 : 12;
            int count = 0;
            for (MusicItem item : result.page.items) {
                if (count++ >= limit) break;
                homeRows.addView(itemRow(item, () -> {
                    // Recently played songs, albums and playlists start playing directly; artists
                    // and other sections open a detail page.
                    if (name.equals("Recently Played") && !item.type.equals("artists")) {
                        play(item, 0);
                    } else {
                        open(item);
                    }
                }));
            }
            // An empty section that failed shows only its message; one that succeeded but has no
            // items gets the placeholder.
            if (result.page.items.isEmpty() && !result.failed) {
                homeRows.addView(text("No items are available here yet.", 14, MUTED));
            }
        }
        // The loading line only appears until the first section arrives.
        if (home.isEmpty()) homeRows.addView(text("Loading your Apple Music\u2026", 15, MUTED));
    }

    /**
     * Starts one worker per section; each captures the generation and account key, so results from
     * an earlier load or account are dropped.
     */
    private void loadHome() {
        long generation = ++homeGeneration;
        String key = account;
        String storefront = storefront();
        // Each row holds the section title, the request path and the name of the
        // MusicRepository.Format used to parse it.
        String[][] sources = {
            {"Recently Played", "/v1/me/recent/played?limit=30&l=ja-JP", "PAGE"},
            {"Made for You", "/v1/me/recommendations?limit=10&l=ja-JP", "RECOMMENDATIONS"},
            {"Heavy Rotation", "/v1/me/history/heavy-rotation?limit=30&l=ja-JP", "PAGE"},
            {"Albums in Your Library", "/v1/me/library/albums?limit=25&l=ja-JP", "PAGE"},
            {"Playlists", "/v1/me/library/playlists?limit=25&l=ja-JP", "PAGE"},
            {"Apple Music Charts", "/v1/catalog/" + storefront + "/charts?types=songs,albums,playlists"
                + "&limit=20&l=ja-JP", "CHARTS"}
        };
        for (String[] source : sources) {
            // Paths under /v1/me/ need an account, so a guest only gets the catalog charts.
            if (source[1].startsWith("/v1/me/") && !access.status().connected) continue;
            requests.execute(() -> {
                MusicRepository.Format format = MusicRepository.Format.valueOf(source[2]);
                // Show cached data first, then replace it with the fresh response.
                MusicRepository.Result cached = repository.cached(source[1], format);
                if (cached != null) {
                    main.post(() -> {
                        // Each post checks validity again on the main thread, because the account
                        // or generation may change between the worker posting and the post
                        // running.
                        if (valid(key) && generation == homeGeneration) {
                            home.put(source[0], cached);
                            drawHome();
                        }
                    });
                }
                try {
                    MusicRepository.Result fresh = repository.load(source[1], format);
                    main.post(() -> {
                        if (valid(key) && generation == homeGeneration) {
                            home.put(source[0], fresh);
                            drawHome();
                        }
                    });
                } catch (IOException ignored) {
                }
            });
        }
        // Drawn at once so the loading line or the kept sections show while workers run.
        drawHome();
    }

    private void searchScreen() {
        EditText field = new EditText(this);
        field.setSingleLine();
        // Same 300-character limit that onCreate and rememberQuery enforce.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(MUTED);
        field.setHint("Songs, artists, albums, playlists");
        field.setContentDescription("Search Apple Music");
        // The text is set before the watcher is attached at the end of this method, so restoring
        // the query on each render doesn't start a new search.
        field.setText(query);
        field.setSelection(field.length());
        field.setMinHeight(dp(52));
        field.setTag("search.query");
        content.addView(field);

        LinearLayout filters = row();
        // "all" is labelled "Top"; other labels capitalise the first letter, so "songs" becomes
        // "Songs". A filter tap only redraws the loaded results.
        for (String item : Arrays.asList("all", "songs", "albums", "artists", "playlists", "stations")) {
            String title = item.equals("all") ? "Top"
                : item.substring(0, 1).toUpperCase(Locale.ROOT) + item.substring(1);
            filters.addView(button(title, () -> {
                searchFilter = item;
                drawSearch();
            }));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(filters);
        content.addView(scroller);
        searchRows = column();
        content.addView(searchRows);
        drawSearch();

        // Every edit drops the old results and requests, bumps the search generation and schedules
        // a delayed search.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text.toString();
                pendingQuery = null;
                if (account.isEmpty()) stateOwner = "";
                searchFilter = "all";
                cancelSearchRequests();
                searchItems = Collections.emptyList();
                searchSuggestions = Collections.emptyList();
                suggestionsFailed = false;
                searchRetry = false;
                searchMessage = query.trim().isEmpty() ? "" : "Searching Apple Music\u2026";
                // Typing "a" then "b" quickly posts two delayed searches with generations n and
                // n+1; the first finds searchGeneration at n+1 and skips, so only the second runs.
                long generation = ++searchGeneration;
                drawSearch();
                // Debounce: search only if no further edit arrives in the meantime.
                main.postDelayed(() -> {
                    if (!destroyed && generation == searchGeneration) search();
                }, 420);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Only an explicit submit stores the query in recent searches; returning false lets the
        // field's default editor action still run.
        field.setOnEditorActionListener((view, action, event) -> {
            rememberQuery();
            search();
            return false;
        });
    }

    /**
     * With an empty query it shows recent searches and the chart items already loaded for home;
     * otherwise suggestions, status, retry buttons and filtered results.
     */
    private void drawSearch() {
        if (searchRows == null || !tab.equals("search") || detail() != null) return;
        searchRows.removeAllViews();
        if (query.trim().isEmpty()) {
            searchRows.addView(heading("Discover Music"));
            List<String> recent = recentQueries();
            for (String item : recent) {
                searchRows.addView(button(item, () -> applySearchTerm(item)));
            }
            if (!recent.isEmpty()) {
                searchRows.addView(button("Clear Recent Searches", () -> {
                    // Clears only the key for the current account or guest, then redraws without
                    // the list.
                    getPreferences(MODE_PRIVATE).edit().remove(historyKey()).apply();
                    drawSearch();
                }));
            }
            MusicRepository.Result charts = home.get("Apple Music Charts");
            if (charts != null) {
                for (MusicItem item : charts.page.items) {
                    searchRows.addView(itemRow(item, () -> open(item)));
                }
            }
            return;
        }
        if (!searchSuggestions.isEmpty()) {
            searchRows.addView(heading("Suggestions"));
            for (MusicItem.Suggestion suggestion : searchSuggestions) {
                searchRows.addView(button(suggestion.displayTerm,
                        () -> applySearchTerm(suggestion.searchTerm)));
            }
        }
        if (suggestionsFailed) {
            searchRows.addView(text("Suggestions couldn\u2019t load. You can still search for music.",
                13, MUTED));
            searchRows.addView(button("Retry Suggestions", () -> loadSuggestions(
                    query.trim(), account, searchGeneration, storefront())));
        }
        if (!searchMessage.isEmpty()) searchRows.addView(text(searchMessage, 13, MUTED));
        if (searchRetry) searchRows.addView(button("Retry Search", this::search));
        for (MusicItem item : searchItems) {
            // With "all" every item shows; otherwise only items whose type matches the selected
            // filter, such as "albums".
            if (!searchFilter.equals("all") && !searchFilter.equals(item.type)) continue;
            searchRows.addView(itemRow(item, () -> open(item)));
        }
        // The no-results text appears only when there is no status message, so it never sits under
        // "Searching…" or an error.
        if (searchItems.isEmpty() && searchMessage.isEmpty()) {
            searchRows.addView(text("No results. Try another search.", 15, MUTED));
        }
    }

    /**
     * Each call bumps the generation and cancels earlier requests, so only the latest term's
     * response can update the screen.
     */
    private void search() {
        long generation = ++searchGeneration;
        String term = query.trim();
        String key = account;
        cancelSearchRequests();
        searchSuggestions = Collections.emptyList();
        suggestionsFailed = false;
        searchRetry = false;
        if (term.isEmpty()) {
            searchItems = Collections.emptyList();
            searchMessage = "";
            drawSearch();
            return;
        }
        // Suggestions are requested alongside the main search and are drawn as soon as they
        // arrive.
        searchItems = new ArrayList<>();
        searchMessage = "Searching Apple Music\u2026";
        drawSearch();
        String storefront = storefront();
        loadSuggestions(term, key, generation, storefront);
        searchRequest = requests.submit(() -> {
            try {
                MusicRepository.Result catalog = repository.load("/v1/catalog/" + storefront
                    + "/search?term=" + encode(term)
                    + "&types=songs,albums,artists,playlists,stations&limit=20&l=ja-JP",
                    MusicRepository.Format.SEARCH);
                // A guest has no library to search, so an empty result that didn't fail stands in
                // and the merge sees only catalog items.
                MusicRepository.Result library = key.isEmpty() ? new MusicRepository.Result(emptyPage(), false, null)
                    : repository.load("/v1/me/library/search?term=" + encode(term)
                        + "&types=library-songs,library-albums,library-artists,library-playlists"
                        + "&limit=20&l=ja-JP", MusicRepository.Format.SEARCH);
                // Library matches come first in the merged list, followed by catalog matches; the
                // null argument leaves the merged page without a next link.
                MusicItem.Page page = MusicItem.Page.merge(library.page.items, catalog.page.items, null);
                main.post(() -> {
                    // searchMatches also compares the term, so a response for "ab" is dropped once
                    // the field reads "abc".
                    if (searchMatches(key, term, generation)) completeSearch(page, catalog, library);
                });
            } catch (IOException | JSONException failure) {
                main.post(() -> {
                    if (searchMatches(key, term, generation)) {
                        searchMessage = "Search couldn\u2019t finish. Try again.";
                        searchRetry = true;
                        drawSearch();
                    }
                });
            }
        });
    }

    private void completeSearch(MusicItem.Page page, MusicRepository.Result catalog,
            MusicRepository.Result library) {
        searchItems = page.items;
        // The catalog's message wins when both results carry one; with neither the message is
        // empty and the no-results check can apply.
        searchMessage = Objects.toString(catalog.message == null ? library.message
            : catalog.message, "");
        // A stale or failed part on either side offers "Retry Search" even when items were shown.
        searchRetry = catalog.failed || library.failed || catalog.stale || library.stale;
        drawSearch();
    }

    /**
     * Suggestion responses must pass both their own token and the search check, so an older
     * suggestion request or a changed term discards the result.
     */
    private void loadSuggestions(String term, String key, long generation, String storefront) {
        if (term.isEmpty() || !searchMatches(key, term, generation)) return;
        long token = ++suggestionGeneration;
        if (suggestionRequest != null) suggestionRequest.cancel(true);
        suggestionsFailed = false;
        drawSearch();
        suggestionRequest = requests.submit(() -> {
            try {
                List<MusicItem.Suggestion> suggestions = MusicItem.suggestions(access.get("/v1/catalog/"
                    + storefront + "/search/suggestions?term=" + encode(term)
                    + "&kinds=terms&limit=8&l=ja-JP"));
                main.post(() -> {
                    if (token == suggestionGeneration && searchMatches(key, term, generation)) {
                        searchSuggestions = suggestions;
                        suggestionsFailed = false;
                        drawSearch();
                    }
                });
            } catch (IOException | JSONException ignored) {
                main.post(() -> {
                    if (token == suggestionGeneration && searchMatches(key, term, generation)) {
                        suggestionsFailed = true;
                        drawSearch();
                    }
                });
            }
        });
    }

    private void cancelSearchRequests() {
        // The bump invalidates suggestion results already posted to the handler, which cancel()
        // can no longer stop.
        suggestionGeneration++;
        if (searchRequest != null) searchRequest.cancel(true);
        if (suggestionRequest != null) suggestionRequest.cancel(true);
    }

    /**
     * A response counts only if its account is still valid, no newer search started, and the field
     * still holds the same trimmed term.
     */
    private boolean searchMatches(String key, String term, long generation) {
        return valid(key) && generation == searchGeneration && term.equals(query.trim());
    }

    /**
     * render rebuilds the field with the new text before its watcher is attached, so no debounced
     * search runs; the search starts right away instead.
     */
    private void applySearchTerm(String term) {
        query = term;
        pendingQuery = null;
        if (account.isEmpty()) stateOwner = "";
        searchFilter = "all";
        render();
        rememberQuery();
        search();
    }

    /**
     * Picking a type clears the page and window before loading from the first page. Sort and order
     * only redraw the loaded items.
     */
    private void libraryScreen() {
        LinearLayout types = row();
        for (String item : Arrays.asList("albums", "artists", "playlists", "songs")) {
            types.addView(button(item.substring(0, 1).toUpperCase(Locale.ROOT) + item.substring(1),
                () -> {
                    libraryType = item;
                    libraryPage = emptyPage();
                    libraryWindow = 0;
                    render();
                    loadLibrary(false);
                }));
        }
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(types);
        content.addView(scroller);

        LinearLayout tools = row();
        tools.addView(button("Sort: " + sort, () -> new AlertDialog.Builder(this)
            .setTitle("Sort Library")
            .setItems(new String[]{"Source order", "Name", "Artist"}, (dialog, which) -> {
                // Dialog positions 0, 1 and 2 map to "source", "name" and "artist".
                sort = which == 0 ? "source" : which == 1 ? "name" : "artist";
                render();
            }).show()));
        tools.addView(button(reverse ? "Ascending" : "Descending", () -> {
            reverse = !reverse;
            render();
        }));
        // Refresh loads the first page again, and the result replaces anything loaded through Load
        // More.
        tools.addView(button("Refresh", () -> loadLibrary(false)));
        content.addView(tools);
        libraryRows = column();
        content.addView(libraryRows);
        drawLibrary();
    }

    /**
     * Sorts and reverses a copy, so libraryPage keeps source order and the next load merges
     * against that order.
     */
    private void drawLibrary() {
        if (libraryRows == null || !tab.equals("library") || detail() != null) return;
        libraryRows.removeAllViews();
        libraryRows.addView(text(libraryMessage.isEmpty()
            ? libraryPage.items.size() + " loaded items" : libraryMessage, 13, MUTED));
        List<MusicItem> items = new ArrayList<>(libraryPage.items);
        if (sort.equals("name")) items.sort(Comparator.comparing(item -> item.title,
            String.CASE_INSENSITIVE_ORDER));
        else if (sort.equals("artist")) items.sort(Comparator.comparing(item -> item.subtitle,
            String.CASE_INSENSITIVE_ORDER));
        if (reverse) Collections.reverse(items);
        // Only a window of 100 loaded items is drawn at a time.
        int from = Math.min(libraryWindow * 100, Math.max(0, items.size() - 1));
        int to = Math.min(items.size(), from + 100);
        for (int index = from; index < to; index++) {
            MusicItem item = items.get(index);
            libraryRows.addView(itemRow(item, () -> open(item)));
        }
        if (from > 0) {
            libraryRows.addView(button("Previous 100 Loaded Items",
                () -> { libraryWindow = Math.max(0, libraryWindow - 1); drawLibrary(); }));
        }
        if (to < items.size()) {
            libraryRows.addView(button("Next 100 Loaded Items",
                () -> { libraryWindow++; drawLibrary(); }));
        }
        // Load More appears whenever the server gave a next link, separate from local paging
        // through loaded items.
        if (libraryPage.next != null) libraryRows.addView(button("Load More", () -> loadLibrary(true)));
        if (libraryPage.items.isEmpty() && libraryMessage.isEmpty()) {
            libraryRows.addView(text("Your library has no items in this category.", 15, MUTED));
        }
    }

    /**
     * With more=true the page's next link is fetched and appended to a copy of the loaded items;
     * without it the first 100 items of the chosen type are requested.
     */
    private void loadLibrary(boolean more) {
        if (!access.status().connected) return;
        String path = more ? libraryPage.next
            : "/v1/me/library/" + libraryType + "?limit=100&l=ja-JP";
        if (path == null) return;
        long generation = ++libraryGeneration;
        String key = account;
        List<MusicItem> previous = more ? new ArrayList<>(libraryPage.items) : Collections.emptyList();
        libraryMessage = "Loading your library\u2026";
        drawLibrary();
        requests.execute(() -> {
            try {
                MusicRepository.Result result = repository.load(path, MusicRepository.Format.PAGE);
                MusicItem.Page page = MusicItem.Page.merge(previous, result.page.items,
                    result.page.next);
                main.post(() -> {
                    if (valid(key) && generation == libraryGeneration) {
                        // A failed result keeps the existing page and window and only shows its
                        // message.
                        if (!result.failed) {
                            libraryPage = page;
                            if (!more) libraryWindow = 0;
                        }
                        libraryMessage = result.message == null
                            ? page.items.size() + " loaded items" : result.message;
                        drawLibrary();
                    }
                });
            } catch (IOException | JSONException failure) {
                main.post(() -> {
                    if (valid(key) && generation == libraryGeneration) {
                        libraryMessage = "Couldn\u2019t refresh your library. Existing items remain available.";
                        drawLibrary();
                    }
                });
            }
        });
    }

    /**
     * Songs and stations start playing; other types open a detail page on the current tab and load
     * its tracks or albums.
     */
    private void open(MusicItem item) {
        if (item.type.equals("songs") || item.type.equals("stations")) {
            play(item, 0);
            return;
        }
        setDetail(item);
        detailPage = emptyPage();
        detailMessage = "";
        render();
        loadDetail(false);
    }

    /**
     * Songs and stations show only their duration and release date; detailRows stays null for
     * them, so drawDetail does nothing.
     */
    private void detailScreen() {
        MusicItem item = detail();
        LinearLayout header = column();
        ImageView art = image(item.artworkUrl, 200);
        LinearLayout.LayoutParams artLayout = new LinearLayout.LayoutParams(dp(220), dp(220));
        artLayout.gravity = Gravity.CENTER_HORIZONTAL;
        header.addView(art, artLayout);
        header.addView(text(item.title, 28, Color.WHITE));
        header.addView(text(item.subtitle, 16, MUTED));
        if (!item.type.equals("artists")) {
            // Without native playback the Play button opens the item in the external app; queue
            // buttons need native playback and never appear for stations.
            header.addView(button(MusicService.nativePlaybackAvailable()
                ? "Play" : "Open in Apple Music", () -> play(item, 0)));
            if (MusicService.nativePlaybackAvailable() && !item.type.equals("stations")) {
                header.addView(button("Play Next", () -> enqueue(item, true)));
                header.addView(button("Play Later", () -> enqueue(item, false)));
            }
        }
        content.addView(header);
        if (item.type.equals("songs") || item.type.equals("stations")) {
            if (item.durationMs > 0) content.addView(text(clock(item.durationMs), 15, MUTED));
            if (!item.releaseDate.isEmpty()) content.addView(text(item.releaseDate, 14, MUTED));
            return;
        }
        detailRows = column();
        content.addView(detailRows);
        drawDetail();
    }

    /**
     * Shows "Loading…" until a page for this item's key has arrived, so tracks from another item
     * never show under it.
     */
    private void drawDetail() {
        if (detailRows == null || detail() == null) return;
        detailRows.removeAllViews();
        if (!detailMessage.isEmpty()) detailRows.addView(text(detailMessage, 13, MUTED));
        MusicItem item = detail();
        if (!item.key().equals(detailPageKey)) {
            detailRows.addView(text("Loading\u2026", 14, MUTED));
            return;
        }
        // Uses the same 100-item windowing as drawLibrary: with 130 tracks, window 1 shows indexes
        // 100 to 129.
        int from = Math.min(detailWindow * 100, Math.max(0, detailPage.items.size() - 1));
        int to = Math.min(detailPage.items.size(), from + 100);
        for (int index = from; index < to; index++) {
            MusicItem track = detailPage.items.get(index);
            detailRows.addView(itemRow(track, () -> {
                // An artist's rows are albums and open their own detail; with native playback a
                // track plays its parent item from track.queueIndex, otherwise the track itself
                // opens externally.
                if (item.type.equals("artists")) open(track);
                else if (MusicService.nativePlaybackAvailable()) play(item, track.queueIndex);
                else play(track, 0);
            }));
        }
        if (from > 0) {
            detailRows.addView(button("Previous 100 Loaded Tracks",
                () -> { detailWindow = Math.max(0, detailWindow - 1); drawDetail(); }));
        }
        if (to < detailPage.items.size()) {
            detailRows.addView(button("Next 100 Loaded Tracks",
                () -> { detailWindow++; drawDetail(); }));
        }
        if (detailPage.next != null) {
            detailRows.addView(button("Load More Tracks", () -> loadDetail(true)));
        }
    }

    /**
     * Skips songs and stations, which have no track list, and library items while no account is
     * connected.
     */
    private void loadDetail(boolean more) {
        MusicItem item = detail();
        if (item == null || item.type.equals("songs") || item.type.equals("stations")
                || item.library && !access.status().connected) {
            return;
        }
        // Artists list their albums and other items their tracks, each 100 at a time; with
        // more=true the page's next link is used.
        String path = more ? detailPage.next
            : item.path(storefront()) + (item.type.equals("artists")
                ? "/albums" : "/tracks") + "?limit=100&l=ja-JP";
        if (path == null) return;
        long generation = ++detailGeneration;
        String key = account;
        String target = item.key();
        // Earlier tracks are kept only when appending to the same item; a first load or another
        // item starts from an empty page.
        MusicItem.Page previous = more && detailPageKey.equals(target) ? detailPage : emptyPage();
        if (!more) detailWindow = 0;
        if (!detailPageKey.equals(target)) detailPage = emptyPage();
        detailPageKey = target;
        detailMessage = "Loading\u2026";
        drawDetail();
        requests.execute(() -> {
            try {
                MusicRepository.Result result = repository.load(path, MusicRepository.Format.PAGE);
                MusicItem.Page page = MusicItem.Page.appendTracks(previous, result.page);
                main.post(() -> {
                    // On success the result is applied only if the same item is still open under
                    // the same account and generation.
                    if (valid(key) && generation == detailGeneration && detail() != null
                            && detail().key().equals(target)) {
                        if (!result.failed) detailPage = page;
                        detailMessage = result.message == null ? "" : result.message;
                        drawDetail();
                    }
                });
            } catch (IOException | JSONException failure) {
                main.post(() -> {
                    if (valid(key) && generation == detailGeneration) {
                        detailMessage = "Couldn\u2019t load these tracks. Try again from the library or search.";
                        drawDetail();
                    }
                });
            }
        });
    }

    /**
     * Built only with native playback, a connected account and a snapshot that has a target;
     * tapping the labels opens the full player.
     */
    private void miniPlayer() {
        if (!MusicService.nativePlaybackAvailable() || !access.status().connected
                || playback == null || playback.target == null) return;
        LinearLayout bar = row();
        bar.setPadding(dp(12), dp(6), dp(12), dp(6));
        bar.setBackgroundColor(SURFACE);
        miniArtwork = image(playback.artworkUrl, 52);
        bar.addView(miniArtwork, new LinearLayout.LayoutParams(dp(52), dp(52)));
        LinearLayout labels = column();
        miniTitle = text(playback.title, 15, Color.WHITE);
        miniSubtitle = text(playback.subtitle, 12, MUTED);
        labels.addView(miniTitle);
        labels.addView(miniSubtitle);
        labels.setOnClickListener(view -> {
            fullPlayer = true;
            render();
        });
        labels.setContentDescription("Open Now Playing");
        labels.setFocusable(true);
        bar.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        miniToggle = button(playback.playing ? "Pause" : "Play", () -> {
            if (player != null) player.toggle();
        });
        bar.addView(miniToggle);
        mini.addView(bar);
    }

    private void playerScreen() {
        if (!MusicService.nativePlaybackAvailable()) {
            content.addView(text("Playback opens in Apple Music in this version.", 16, MUTED));
            return;
        }
        // These sentinels differ from any real queue fingerprint, which always contains
        // "current:", so the first updatePlayback rebuilds the queue and reloads the artwork.
        drawnQueue = "new-view";
        drawnArtwork = "new-view";
        LinearLayout playerArea = column();
        LinearLayout queueArea = column();
        Configuration configuration = getResources().getConfiguration();
        // Wide landscape screens show the queue beside the player.
        if (configuration.screenWidthDp >= 800 && configuration.screenWidthDp > configuration.screenHeightDp
                && configuration.fontScale < 1.4) {
            LinearLayout split = row();
            split.setGravity(Gravity.TOP);
            split.addView(playerArea, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            split.addView(queueArea, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            content.addView(split);
        } else {
            content.addView(playerArea);
            content.addView(queueArea);
        }
        playerArtwork = image(playback == null ? null : playback.artworkUrl, 300);
        playerArea.addView(playerArtwork, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)));
        playerTitle = text("Nothing Playing", 28, Color.WHITE);
        playerSubtitle = text("Choose music in SONA", 16, MUTED);
        playerArea.addView(playerTitle);
        playerArea.addView(playerSubtitle);
        playerSeek = new SeekBar(this);
        // Progress runs from 0 to 10000, so each step is a hundredth of a percent of the duration.
        playerSeek.setMax(10000);
        playerSeek.setContentDescription("Playback position");
        playerSeek.setMinimumHeight(dp(48));
        playerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (player != null && playback != null) {
                    // Converts progress back to milliseconds: progress 2500 of a 200000 ms track
                    // seeks to 50000 ms.
                    player.seek((long) (playback.durationMs * seekBar.getProgress() / 10000.0));
                }
                seeking = false;
            }
        });
        playerArea.addView(playerSeek);
        playerTime = text("", 13, MUTED);
        playerArea.addView(playerTime);
        LinearLayout controls = row();
        controls.addView(button("Previous", () -> { if (player != null) player.previous(); }),
            new LinearLayout.LayoutParams(0, dp(52), 1));
        playerToggle = button("Play", () -> { if (player != null) player.toggle(); });
        controls.addView(playerToggle, new LinearLayout.LayoutParams(0, dp(52), 1));
        controls.addView(button("Next", () -> { if (player != null) player.next(); }),
            new LinearLayout.LayoutParams(0, dp(52), 1));
        playerArea.addView(controls);
        playerArea.addView(button("Shuffle", () -> { if (player != null && playback != null) player.shuffle(!playback.shuffle); }));
        // Repeat steps through modes 0, 1, 2 and back to 0.
        playerArea.addView(button("Repeat", () -> { if (player != null && playback != null) player.repeat((playback.repeat + 1) % 3); }));
        playerError = text("", 14, ACCENT);
        playerArea.addView(playerError);
        queueArea.addView(heading("Playing Next"));
        queueRows = column();
        queueArea.addView(queueRows);
        updatePlayback();
    }

    /**
     * Updates existing views in place from the snapshot; it is called after each render and for
     * each new snapshot.
     */
    private void updatePlayback() {
        if (destroyed) return;
        // Without native playback or an account, any mini player is removed and miniTitle is
        // reset, so a later update can build it again.
        if (!MusicService.nativePlaybackAvailable() || !access.status().connected) {
            if (mini != null) mini.removeAllViews();
            miniTitle = null;
            return;
        }
        // Builds the mini bar when a snapshot gains a target after the last render drew none.
        if (!fullPlayer && mini != null && playback != null && playback.target != null && miniTitle == null) {
            miniPlayer();
        }
        if (miniTitle != null && playback != null) {
            miniTitle.setText(playback.title);
            miniSubtitle.setText(playback.subtitle);
            miniToggle.setText(playback.playing ? "Pause" : "Play");
            // The mini artwork is reloaded only when the view's tag doesn't already equal the
            // snapshot's URL.
            if (!Objects.equals(miniArtwork.getTag(), playback.artworkUrl)) {
                artwork.load(miniArtwork, playback.artworkUrl);
            }
        }
        if (!fullPlayer || playerTitle == null || playback == null) return;
        playerTitle.setText(playback.title);
        playerSubtitle.setText(playback.subtitle);
        playerToggle.setText(playback.loading ? "Loading\u2026" : playback.playing ? "Pause" : "Play");
        playerError.setText(playback.error == null ? "" : playback.error);
        playerSeek.setEnabled(playback.canSeek && playback.durationMs > 0);
        if (!seeking) {
            // Maps position to progress: 50000 ms of 200000 ms gives 2500. A zero duration shows 0
            // and the bar is disabled above.
            playerSeek.setProgress(playback.durationMs > 0
                ? (int) (playback.positionMs * 10000.0 / playback.durationMs) : 0);
        }
        playerTime.setText(getString(R.string.playback_time,
            clock(playback.positionMs), clock(playback.durationMs)));
        if (!Objects.equals(drawnArtwork, playback.artworkUrl)) {
            drawnArtwork = playback.artworkUrl;
            artwork.load(playerArtwork, playback.artworkUrl);
        }
        // The queue rows are rebuilt only when this fingerprint changes.
        StringBuilder queueState = new StringBuilder();
        // The fingerprint holds each entry's id and title plus the current entry id, so a change
        // in a subtitle alone doesn't redraw the rows.
        for (MusicService.QueueEntry item : playback.queue) {
            queueState.append(item.id).append('|').append(item.title);
        }
        queueState.append("current:").append(playback.currentEntryId);
        if (queueRows != null && !queueState.toString().equals(drawnQueue)) {
            drawnQueue = queueState.toString();
            queueRows.removeAllViews();
            for (MusicService.QueueEntry item : playback.queue) {
                LinearLayout rowLayout = column();
                rowLayout.addView(button((item.id == playback.currentEntryId ? "\u25B6 " : "")
                    + item.title + "\n" + item.subtitle, () -> {
                    if (player != null) player.jump(item.id);
                }));
                LinearLayout actions = row();
                Button remove = button("Remove", () -> {
                    if (player != null) player.remove(item.id);
                });
                // The entry that is playing can't be removed from the queue.
                remove.setEnabled(item.id != playback.currentEntryId);
                actions.addView(remove);
                actions.addView(button("Move After\u2026", () -> moveQueue(item.id)));
                rowLayout.addView(actions);
                queueRows.addView(rowLayout);
            }
            if (playback.queue.isEmpty()) {
                queueRows.addView(text("Your queue is empty. Choose Play Next or Play Later from a song\u2019s menu.", 14, MUTED));
            }
        }
    }

    /**
     * Offers every other queue entry as the anchor and passes the chosen entry's id with the
     * source id to player.move; the list comes from the snapshot when the dialog opens.
     */
    private void moveQueue(long source) {
        if (playback == null || player == null) return;
        List<MusicService.QueueEntry> targets = new ArrayList<>();
        for (MusicService.QueueEntry item : playback.queue) {
            if (item.id != source) targets.add(item);
        }
        String[] labels = new String[targets.size()];
        for (int index = 0; index < labels.length; index++) labels[index] = targets.get(index).title;
        new AlertDialog.Builder(this).setTitle("Move after")
            .setItems(labels, (dialog, which) -> player.move(source, targets.get(which).id))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Without native playback it opens the item's public link, or when it has none a dialog
     * offering the service's start page. With native playback a null target does nothing and an
     * invalid one shows a toast.
     */
    private void play(MusicItem item, int queueIndex) {
        if (!MusicService.nativePlaybackAvailable()) {
            String appleMusicUrl = item.appleMusicUrl();
            if (appleMusicUrl != null) {
                openAppleMusic(appleMusicUrl);
            } else {
                new AlertDialog.Builder(this)
                    .setTitle("Open Apple Music")
                    .setMessage("This library item has no public link. Open Apple Music and choose it from your library.")
                    .setPositiveButton("Open Apple Music", (dialog, which) -> openAppleMusic("https://music.apple.com/"))
                    .setNegativeButton("Cancel", null)
                    .show();
            }
            return;
        }
        try {
            MusicTarget target = item.target();
            if (target != null) MusicService.play(this, target, queueIndex);
        } catch (IllegalArgumentException invalid) {
            message("This music item isn\u2019t available for playback.");
        }
    }

    private void openAppleMusic(String url) {
        // openInAppleMusic reports failure by returning false, which becomes a toast here.
        if (!MusicService.openInAppleMusic(this, url)) {
            message("Apple Music couldn\u2019t open on this device.");
        }
    }

    private void privacyPolicy() {
        try {
            // The browsable category limits the intent to activities that can open web links; when
            // none exists or launching is refused, a toast gives the address instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy/sona.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            message("The privacy policy couldn\u2019t open. Visit app.example/privacy/sona.html in your browser.");
        }
    }

    /**
     * next=true inserts after the current entry ("Play Next"); false adds it at the end ("Play
     * Later").
     */
    private void enqueue(MusicItem item, boolean next) {
        if (!MusicService.nativePlaybackAvailable()) return;
        try {
            MusicTarget target = item.target();
            if (target != null) MusicService.enqueue(this, target, next);
        } catch (IllegalArgumentException invalid) {
            message("This music item can\u2019t be queued.");
        }
    }

    /**
     * The label area runs the caller's action, and the options button opens the same item's menu.
     */
    private LinearLayout itemRow(MusicItem item, Runnable action) {
        LinearLayout rowLayout = row();
        rowLayout.setPadding(0, dp(7), 0, dp(7));
        rowLayout.addView(image(item.artworkUrl, 60), new LinearLayout.LayoutParams(dp(60), dp(60)));
        LinearLayout labels = column();
        labels.setPadding(dp(12), 0, dp(8), 0);
        TextView title = text(item.title, 16, Color.WHITE);
        title.setMaxLines(2);
        labels.addView(title);
        labels.addView(text(item.subtitle + " \u00B7 " + item.label(), 12, MUTED));
        labels.setOnClickListener(view -> action.run());
        labels.setFocusable(true);
        labels.setContentDescription(item.title + ", " + item.subtitle);
        labels.setMinimumHeight(dp(60));
        rowLayout.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button options = button("\u2022\u2022\u2022", () -> itemOptions(item));
        options.setContentDescription("Options for " + item.title);
        rowLayout.addView(options, new LinearLayout.LayoutParams(dp(52), dp(52)));
        return rowLayout;
    }

    /**
     * Picks the menu by item type and playback mode, then maps the chosen index back to an action.
     */
    private void itemOptions(MusicItem item) {
        final String[] options;
        if (item.type.equals("artists")) {
            options = new String[]{"Details"};
        } else if (MusicService.nativePlaybackAvailable()) {
            options = new String[]{"Play", "Play Next", "Play Later", "Details"};
        } else {
            options = new String[]{"Open in Apple Music", "Details"};
        }
        new AlertDialog.Builder(this).setTitle(item.title).setItems(options, (dialog, which) -> {
            // "Details" is always the last option.
            if (which == options.length - 1) {
                setDetail(item);
                detailPage = emptyPage();
                render();
                if (!item.type.equals("songs") && !item.type.equals("stations")) loadDetail(false);
            } else if (which == 0) {
                play(item, 0);
            } else {
                // Only the native list reaches here: index 1 is "Play Next" and index 2 "Play
                // Later".
                enqueue(item, which == 1);
            }
        }).show();
    }

    private void settings() {
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(8), dp(20), dp(16));
        panel.addView(text("Apple Music \u00B7 " + (access.status().connected ? "Connected" : "Not connected"),
            17, Color.WHITE));
        panel.addView(text(access.status().message, 14, MUTED));
        panel.addView(text("Interface: English \u00B7 Catalog: \u65E5\u672C\u8A9E", 13, MUTED));
        Button policy = button("Privacy Policy", this::privacyPolicy);
        policy.setTag("privacy.policy");
        panel.addView(policy);
        // Clearing home first shows the loading line until fresh sections arrive.
        panel.addView(button("Reload Music Data", () -> {
            home.clear();
            loadHome();
            if (tab.equals("library")) loadLibrary(false);
        }));
        // Cache clearing uses file I/O, so it runs on a worker and reports back with a toast.
        panel.addView(button("Clear Content Cache", () -> requests.execute(() -> {
            try {
                repository.clear();
                artwork.clear();
                main.post(() -> message("Content cache cleared."));
            } catch (IOException failure) {
                main.post(() -> message("Content cache could not be cleared."));
            }
        })));
        // Stops playback, removes saved searches, disconnects, and bumps every generation so
        // in-flight loads for the old account are dropped; the repository cache is then cleared on
        // a worker.
        panel.addView(button("Disconnect and clear cached music", () -> {
            if (player != null) player.stop();
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit().remove("recentSearches");
            if (!account.isEmpty()) editor.remove(historyKey());
            editor.apply();
            access.disconnect();
            homeGeneration++;
            searchGeneration++;
            libraryGeneration++;
            detailGeneration++;
            requests.execute(() -> {
                try {
                    repository.clear();
                } catch (IOException failure) {
                    main.post(() -> message("Couldn\u2019t clear all saved metadata."));
                }
            });
        }));
        panel.addView(text("Music metadata stays in this app\u2019s private storage. Playback opens "
            + "in Apple Music in this version. Music files are not downloaded or exported.",
            13, MUTED));
        new AlertDialog.Builder(this).setTitle("SONA Settings").setView(panel)
            .setPositiveButton("Done", null).show();
    }

    /**
     * Guests share "recentSearches.guest"; each account gets its own key suffixed with its account
     * key.
     */
    private String historyKey() {
        return "recentSearches." + (account.isEmpty() ? "guest" : account);
    }

    /**
     * Keeps a most-recent-first list without duplicates, capped at 12: ["b", "a"] plus "a" becomes
     * ["a", "b"]. Terms over 300 characters aren't stored.
     */
    private void rememberQuery() {
        String term = query.trim();
        if (term.isEmpty() || term.length() > 300) return;
        List<String> values = recentQueries();
        values.remove(term);
        values.add(0, term);
        if (values.size() > 12) values = values.subList(0, 12);
        getPreferences(MODE_PRIVATE).edit().putString(historyKey(),
            new JSONArray(values).toString()).apply();
    }

    /**
     * Reads at most 12 entries and drops any longer than 300 characters; on a JSON error it
     * returns the entries read so far, which is none if the array fails to parse.
     */
    private List<String> recentQueries() {
        List<String> values = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(getPreferences(MODE_PRIVATE).getString(historyKey(), "[]"));
            for (int index = 0; index < Math.min(12, stored.length()); index++) {
                String item = stored.getString(index);
                if (item.length() <= 300) values.add(item);
            }
        } catch (JSONException ignored) {
        }
        return values;
    }

    // Library items are only shown while their owning account is connected.
    private MusicItem detail() {
        MusicItem value = tab.equals("home") ? homeDetail
            : tab.equals("search") ? searchDetail : libraryDetail;
        if (value == null) return null;
        // Reads as !value.library || (account non-empty and equal to stateOwner): a library item
        // saved by "k1" stays hidden while no account or another account is connected, whereas
        // catalog items always show.
        return !value.library || !account.isEmpty() && account.equals(stateOwner) ? value : null;
    }

    /**
     * Only library details are cleared; catalog details stay open across account changes.
     */
    private void clearPrivateDetails() {
        if (homeDetail != null && homeDetail.library) homeDetail = null;
        if (searchDetail != null && searchDetail.library) searchDetail = null;
        if (libraryDetail != null && libraryDetail.library) libraryDetail = null;
    }

    /**
     * Any tab other than home or search stores into libraryDetail, matching how detail() reads it.
     */
    private void setDetail(MusicItem item) {
        if (tab.equals("home")) homeDetail = item;
        else if (tab.equals("search")) searchDetail = item;
        else libraryDetail = item;
    }

    // A response is still usable only if the account it was requested for is current.
    private boolean valid(String key) {
        // Checks the access object's current key as well, so a response is dropped as soon as the
        // account changes, even before accessChanged has updated account.
        return !destroyed && key.equals(account) && key.equals(access.accountKey());
    }

    private String storefront() {
        String value = access.status().storefront;
        // Accepts only a two-letter code and lowercases it, so "US" becomes "us"; null or "USA"
        // falls back to "jp".
        return value != null && value.matches("[A-Za-z]{2}") ? value.toLowerCase(Locale.ROOT) : "jp";
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is a charset every Java platform must support, so this branch is unreachable
            // in practice.
            throw new IllegalStateException(impossible);
        }
    }

    private static MusicItem.Page emptyPage() {
        // A page with no items and a null next link, so no Load More button shows.
        return new MusicItem.Page(Collections.emptyList(), null);
    }

    /**
     * Negative input shows 0:00, and minutes don't roll into hours: 125999 ms gives "2:05" and
     * 3725000 ms gives "62:05".
     */
    private static String clock(long milliseconds) {
        long total = Math.max(0, milliseconds / 1000);
        return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60);
    }

    /**
     * Artwork views are decorative and hidden from accessibility; the minimum height keeps the
     * space until the loader fills the image.
     */
    private ImageView image(String url, int minimumHeightDp) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(SURFACE);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setMinimumHeight(dp(minimumHeightDp));
        artwork.load(view, url);
        return view;
    }

    private void message(String value) {
        // Skips toasts once the activity is destroyed, since results may still arrive from
        // workers.
        if (!destroyed) Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        // A null value shows as empty text instead of the string "null".
        view.setText(value == null ? "" : value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private TextView heading(String value) {
        TextView view = text(value, 23, Color.WHITE);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(22), 0, dp(10));
        return view;
    }

    private Button button(String label, Runnable action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextSize(13);
        view.setTextColor(Color.WHITE);
        view.setMinHeight(dp(48));
        view.setBackgroundTintList(ColorStateList.valueOf(SURFACE));
        // The click listener ignores the view and runs the supplied action.
        view.setOnClickListener(ignored -> action.run());
        return view;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 20 dp at density 2.75 gives 55 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
