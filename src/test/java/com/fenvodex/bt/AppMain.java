/*
 * Starts the stub API server and brings the app up under Robolectric. It then waits up to five
 * seconds for the banner to receive its item and prints the activity title, each visible non-empty
 * text and the banner's name. The wait loop drains the main looper every 50 ms so that callbacks
 * from background work can run. The server is stopped in finally, so the port is released even
 * when startup throws.
 */
package com.fenvodex.bt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvodex.bt.json.BannerData;
import com.fenvodex.bt.stubs.ApiServer;
import com.fenvodex.bt_reader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host (the README's start command): the manifest's
 * Application, ListenNotificationService created, PreferenceActivity created, resumed and given
 * window focus against the server in stubs/server; then the screen's shown texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void start() throws Exception {
        HttpServer server = ApiServer.start(ApiServer.root(), ApiServer.PORT);
        try {
            Robolectric.buildService(ListenNotificationService.class).create();
            ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
            controller.windowFocusChanged(true);
            PreferenceActivity activity = controller.get();
            // This deadline keeps the run from hanging. If the tag never arrives, the loop ends
            // and the banner prints as none.
            long end = System.currentTimeMillis() + 5000;
            View banner = activity.findViewById(R.id.banner);
            while (banner.getTag(R.id.banner_item) == null && System.currentTimeMillis() < end) {
                // Runs the main-looper tasks queued so far. The sleep gives background work time
                // to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("== " + activity.getTitle() + " ==");
            print(activity.getWindow().getDecorView());
            // This can still be null if the deadline passed, and the next line prints none in that
            // case.
            BannerData.Item item = (BannerData.Item) banner.getTag(R.id.banner_item);
            System.out.println("[banner] " + (item == null ? "none" : item.name));
        } finally {
            server.stop(0);
        }
    }

    private static void print(View view) {
        // Both INVISIBLE and GONE end the walk here, so the hidden view's children are skipped as
        // well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and check boxes extend TextView, so their labels print too, each tagged with its
        // class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
