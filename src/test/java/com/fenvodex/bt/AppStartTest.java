/*
 * Opens PreferenceActivity under Robolectric and checks two things: the context held by the app's
 * Application class is the very application Robolectric built from the manifest, and every listed
 * id resolves to a view on the shown screen.
 */
package com.fenvodex.bt;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.fenvodex.bt_reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void preferenceActivityOpensUnderTheManifestsApplication() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        // assertSame requires the same object, not merely an equal one.
        assertSame(RuntimeEnvironment.getApplication(), Application.getContext());
        int[] ids = {R.id.pref_enable, R.id.pref_screen_off, R.id.pref_listen, R.id.pref_device,
                R.id.pref_engines, R.id.pref_languages, R.id.pref_apps, R.id.pref_rates,
                R.id.pref_languages_announce, R.id.pref_languages_progress, R.id.pref_apps_btn,
                R.id.pref_device_list, R.id.pref_listen_announce, R.id.pref_devices_announce,
                R.id.pref_listen_setting, R.id.pref_device_setting, R.id.pref_spams, R.id.banner,
                R.id.pref_alert_list, R.id.pref_alert_time, R.id.pref_alert_time_seek,
                R.id.pref_alert_enable, R.id.pref_volume};
        for (int id : ids) {
            // The id's resource entry name is the failure message, so a missing view is reported
            // by name rather than by number.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
    }
}
