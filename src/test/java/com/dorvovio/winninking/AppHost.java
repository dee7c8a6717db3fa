/*
 * Runs the whole app once so its screens can be read. Background work of every AsyncTask is held
 * in a paused executor, and sample tips are served on port 8080. Each pager tab is then selected
 * in turn, its fetches are run to completion and every list row is printed as one line of texts
 * and colours. The server is stopped in finally, so the port is freed even after a failure.
 */
package com.dorvovio.winninking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvovio.winninking.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import tipsserver.TipsServer;

/**
 * The app's host here, started by the README's start command and not by the test run: starts the
 * stub tips server on the sample data in stubs/data, starts MainActivity under Robolectric and
 * prints what each tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        // From here on, the background part of every AsyncTask waits in this executor until
        // runAll, so the loop below decides when the fetches happen.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        TipsServer server = new TipsServer(8080, new File("stubs/data/tips.tsv"), new File("stubs/data/upload_images"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.pager);
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                pager.setCurrentItem(i);
                // Idling the looper delivers fetch results and creates pages, which may queue new
                // fetches, so the loop stops only when a pass runs no task.
                do {
                    shadowOf(Looper.getMainLooper()).idle();
                } while (tasks.runAll() > 0);
                System.out.println("== " + pager.getAdapter().getPageTitle(i));
                ListView list = activity.getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView().findViewById(R.id.daily_lst);
                for (int row = 0; row < list.getAdapter().getCount(); row++) {
                    StringBuilder shown = new StringBuilder();
                    // A null convertView makes the adapter build a fresh row, so rows that would
                    // be off screen are printed too.
                    print(list.getAdapter().getView(row, null, list), shown);
                    // Drops the leading separator, so " | Lions Cup | 18:30" prints as "Lions Cup
                    // | 18:30".
                    System.out.println(shown.substring(3));
                }
            }
        } finally {
            server.stop();
            tasks.shutdownNow();
        }
    }

    /** Appends the texts and plain background colours of a view and its shown children. */
    private static void print(View view, StringBuilder shown) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getBackground() instanceof ColorDrawable) {
            // The mask keeps only the red, green and blue bytes, so 0xff28a41d prints as #28a41d.
            shown.append(String.format(" | #%06x", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            shown.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
