/*
 * Tests how PreferenceActivity fetches the device list and banner from a local ApiServer, driven
 * under Robolectric. setUp clears app state, and each test then starts a server on the fixed port
 * and opens the activity. The server answers on its own thread while waitFor runs the main looper
 * until the UI reaches the expected state. Results are checked in Pot's saved devices, the latest
 * dialogs and the started intent.
 */
package com.fenvodex.bt;

import static com.fenvodex.bt.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.fenvodex.bt.json.BannerData;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt.stubs.ApiServer;
import com.fenvodex.bt_reader.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Jobs 11 and 12 against the server replacement in stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Holds the running server so tearDown can stop it; a test that stops its own servers sets
     * this to null afterwards.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Clears the settings singleton and Glide so the activity opened next is not tied to a
        // previous test's context.
        TestSupport.resetApp();
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Every test binds ApiServer.PORT, so the server is stopped with no delay after each
            // test.
            server.stop(0);
        }
    }

    private PreferenceActivity open() {
        // setup() creates, starts and resumes the activity, and window focus is then reported as
        // gained.
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /**
     * Serves a device list with this body, or none (404) for null.
     */
    private void serveDevices(String body) throws IOException {
        // Each call uses a fresh folder, so a null body leaves no bt.json there and the request
        // answers 404.
        Path root = Files.createTempDirectory("server");
        if (body != null) {
            Files.createDirectories(root.resolve("web/bt_reader"));
            Files.write(root.resolve("web/bt_reader/bt.json"), body.getBytes());
        }
        // Overwrites the field, so a caller that serves twice must stop the earlier server first,
        // as the failure loop does.
        server = ApiServer.start(root, ApiServer.PORT);
    }

    @Test
    public void deviceListIsFetchedShownAndSaved() throws Exception {
        server = ApiServer.start(ApiServer.root(), ApiServer.PORT);
        // Seeds a stale list so the assertion shows it was replaced, not merged.
        Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Old")));
        PreferenceActivity activity = open();

        activity.findViewById(R.id.pref_device_list).performClick();
        // The click shows a progress dialog while the fetch runs; the test waits until it closes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());

        HashSet<String> names = new HashSet<>(Arrays.asList("BT Car Kit", "Headset", "Speaker"));
        assertEquals(names, Pot.INSTANCE.getDevices());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.avail_device_title), shadowOf(shown).getTitle().toString());
        assertEquals(names, new HashSet<>(Arrays.asList(shadowOf(shown).getItems())));
    }

    @Test
    public void deviceListIsFetchedByItselfWhenNoneIsSaved() throws Exception {
        server = ApiServer.start(ApiServer.root(), ApiServer.PORT);
        open();
        // Nothing is seeded into Pot, so opening the activity alone is expected to start the
        // fetch.
        waitFor(() -> Pot.INSTANCE.getDevices() != null);
        assertEquals(3, Pot.INSTANCE.getDevices().size());
    }

    @Test
    public void failedDeviceFetchesShowTheFailureAndSaveNothing() throws Exception {
        // Three failures: no file (404), a body that is not JSON, and JSON with an error field
        // even though it lists a device.
        for (String body : new String[]{null, "not the device list", "{\"error\": \"1\", \"devices\": [{\"name\": \"X\"}]}"}) {
            serveDevices(body);
            Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Old")));
            PreferenceActivity activity = open();
            activity.findViewById(R.id.pref_device_list).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());

            AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.fail_device_refresh), shadowOf(failure).getMessage().toString());
            assertEquals(new HashSet<>(Arrays.asList("Old")), Pot.INSTANCE.getDevices());
            // Frees the port before the next round binds it; the field is nulled afterwards so
            // tearDown does not stop this server again.
            server.stop(0);
        }
        server = null;
    }

    @Test
    public void bannerIsShownAndItsDetailOpensTheLink() throws Exception {
        server = ApiServer.start(ApiServer.root(), ApiServer.PORT);
        Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Car")));
        PreferenceActivity activity = open();
        ImageView banner = activity.findViewById(R.id.banner);
        waitFor(() -> banner.getDrawable() != null);
        BannerData.Item item = (BannerData.Item) banner.getTag(R.id.banner_item);
        // Either of two banners may be chosen, so both names are accepted.
        assertTrue(item.banner.endsWith("banner1.png") || item.banner.endsWith("banner2.png"));

        banner.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BannerDialog);
        // The cancel button becomes visible once the detail has loaded, by which time the progress
        // view is gone.
        waitFor(() -> dialog.findViewById(R.id.banner_cancel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.findViewById(R.id.banner_progress).getVisibility());
        assertNotNull(((ImageView) dialog.findViewById(R.id.banner_detail)).getDrawable());

        dialog.findViewById(R.id.banner_detail).performClick();
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(item.link, view.getDataString());
        dialog.findViewById(R.id.banner_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedBannerFetchLeavesTheScreenAsItWas() throws Exception {
        // The empty folder makes the banner requests answer 404 as well.
        serveDevices(null);
        Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Car")));
        ImageView banner = open().findViewById(R.id.banner);
        // A real sleep lets the server thread answer, then idling runs the main looper callbacks;
        // with no item tagged, a click opens no dialog.
        Thread.sleep(500);
        TestSupport.idleFor(100);
        assertNull(banner.getTag(R.id.banner_item));
        banner.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
