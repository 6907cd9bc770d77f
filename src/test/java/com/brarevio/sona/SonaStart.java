package com.brarevio.sona;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command and kept out of the test run: it does the host's
 * part of launching SONA. Robolectric creates MainActivity (create, start, resume), the main
 * looper runs while the stand-in servers of stubs/ answer, until the screen has been still for two
 * seconds, and the texts on the screen are printed, buttons in brackets.
 */
@RunWith(RobolectricTestRunner.class)
public class SonaStart {
    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().get();
        String screen = "";
        long still = System.currentTimeMillis();
        long end = still + 30_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - still < 2_000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            StringBuilder now = new StringBuilder();
            texts(activity.getWindow().getDecorView(), now);
            if (!now.toString().equals(screen)) {
                screen = now.toString();
                still = System.currentTimeMillis();
            }
        }
        System.out.print("\n=== SONA ===\n" + screen + "============\n");
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
