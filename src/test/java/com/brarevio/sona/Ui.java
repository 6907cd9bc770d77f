/*
 * Test helpers that drive MainActivity through its view tree. launch() clears MusicAccess's
 * singleton and builds the activity. await() pumps the main looper in 20 ms virtual steps while
 * sleeping in real time, so background threads progress. screen, shows, click and tap search
 * visible views, plus the latest showing dialog, by text or content description. Each click or tap
 * ends by idling the main looper so posted work runs before the test looks again. signIn needs the
 * connect button to start an activity for result, and then replays the given intent as that
 * result.
 */
package com.brarevio.sona;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.soldeza.music.MusicAccess;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives MainActivity as a user would, with the stand-in servers of stubs/ answering.
 */
final class Ui {
    /**
     * Static helpers only; no instances.
     */
    private Ui() {
    }

    /** A new process: MusicAccess starts afresh, as it does when the app starts. */
    static ActivityController<MainActivity> launch() {
        set(MusicAccess.class, null, "instance", null);
        // setup() runs create, start, postCreate, resume and visible. The cleared singleton makes
        // MusicAccess.get build a new instance for this activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sets a field and gives its earlier value. */
    static Object set(Class<?> type, Object target, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared on this exact class. A null target works
            // for static fields such as instance.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object earlier = field.get(target);
            field.set(target, value);
            return earlier;
        } catch (ReflectiveOperationException e) {
            // Turns reflection failures into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void await(BooleanSupplier condition) {
        // Gives up after 20 seconds of real time, however far virtual time has moved.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Virtual time moves too, so debounced work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after each idle, so a condition that is already true still
            // costs one 20 ms step.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The real sleep lets background threads finish work that the next idle will then
                // deliver.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void settle() {
        long end = System.currentTimeMillis() + 700;
        // Pumps for about 700 ms of real time, roughly 35 rounds at 20 ms of virtual time each if
        // the idles are quick.
        await(() -> System.currentTimeMillis() > end);
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        // Only the most recent dialog is read, and only while it is showing; earlier dialogs are
        // ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static boolean shows(Activity activity, String text) {
        // Matches whole lines only. An empty TextView yields an empty line, and a text containing
        // a newline can never match.
        return Arrays.asList(screen(activity).split("\n")).contains(text);
    }

    static void awaitText(Activity activity, String text) {
        await(() -> shows(activity, text));
    }

    /** Clicks the view showing this text, or the nearest parent that takes clicks. */
    static void click(Activity activity, String text) {
        // The main window is searched first; the dialog is searched only when the text isn't found
        // there.
        View view = find(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view with this description: an item row ("title, subtitle") or its options. */
    static void tap(Activity activity, String description) {
        // Rows may still be loading, so the helper waits for the description to appear before the
        // click.
        await(() -> described(activity.getWindow().getDecorView(), description) != null);
        described(activity.getWindow().getDecorView(), description).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View described(View view, String description) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // String.valueOf turns a missing description into "null", which no real description passed
        // here equals.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = described(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Connect, then the sign-in's answer as the activity result. */
    static void signIn(Activity activity, Intent answer) {
        // Connecting needs the developer token loaded, which configured reports.
        await(() -> MusicAccess.get(activity).status().configured);
        click(activity, "Connect to Apple Music");
        // The connect click must have started an activity for result; that request intent is the
        // one the result answers.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Removes the same launch from the plain started-activity queue, so later checks such as
        // the privacy-policy intent see only their own launches.
        shadowOf(activity).getNextStartedActivity();
        // The answer always comes back as RESULT_OK; errors travel in its extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    static EditText field(Activity activity) {
        // Null when the Search tab's field isn't in the view tree.
        return activity.getWindow().getDecorView().findViewWithTag("search.query");
    }

    static Intent token(String token, String storefront) {
        // The extras carry the user token and its storefront.
        return new Intent().putExtra("music_user_token", token).putExtra("music_storefront", storefront);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Exact whole-text match; the first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews still add a line, and non-text views add nothing.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
