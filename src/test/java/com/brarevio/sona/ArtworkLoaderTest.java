/*
 * Checks ArtworkLoader under Robolectric twice: through the main screen, whose row should receive
 * a decoded bitmap, and directly, to show that an image fetched for a URL the view no longer holds
 * is not set on it.
 */
package com.brarevio.sona;

import static com.brarevio.sona.Ui.await;
import static com.brarevio.sona.Ui.awaitText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Artwork from the stand-in's artwork host, in rows and when a view moves on to another URL. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkLoaderTest {
    private static final String ART = "https://is1-ssl.mzstatic.com/image/thumb/songs/1001/800x800bb.jpg";

    @Test
    public void itemRowShowsTheServedArtwork() {
        MainActivity activity = Ui.launch().get();
        awaitText(activity, "朝焼けメロディ");
        List<ImageView> images = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), images);
        // load() sets the tag to the URL before fetching, so the row is found by its tag even
        // before the image arrives.
        ImageView row = images.stream().filter(view -> ART.equals(view.getTag())).findFirst().get();
        await(() -> row.getDrawable() != null);
        // A positive width shows the drawable holds a decoded bitmap.
        assertTrue(((BitmapDrawable) row.getDrawable()).getBitmap().getWidth() > 0);
    }

    @Test
    public void lateAnswerForAnEarlierUrlIsDropped() throws InterruptedException {
        ArtworkLoader loader = new ArtworkLoader();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageView probe = new ImageView(RuntimeEnvironment.getApplication());
        loader.load(view, ART);
        // Waits without running the main looper until the answer is in the cache, its post pending.
        long end = System.currentTimeMillis() + 20_000;
        while (probe.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Each call that misses the cache clears probe's image and queues another fetch; the
            // first cache hit sets the bitmap at once, on this thread.
            loader.load(probe, ART);
        }
        assertNotNull(probe.getDrawable());
        // Clears view's tag and image; the post still queued for ART then finds a tag that no
        // longer matches and leaves the view alone.
        loader.load(view, null);
        Ui.settle();
        assertNull(view.getDrawable());
        loader.close();
    }

    /**
     * Depth-first walk that adds every ImageView in the view tree to out.
     */
    private static void collect(View view, List<ImageView> out) {
        if (view instanceof ImageView) out.add((ImageView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
