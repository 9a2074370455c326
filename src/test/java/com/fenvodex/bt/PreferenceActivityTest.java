/*
 * Drives PreferenceActivity under Robolectric and checks that its controls store settings in Pot.
 * It also checks that reopening the screen shows them again and that side effects reach the TTS
 * engine, stream volume, sound player, settings screens and started services. TestSupport.resetApp
 * runs before each test. open() builds a fresh activity, grants window focus and idles 100 ms, and
 * calling it again is how a test reopens the screen with a new instance that reads the stored
 * values.
 */
package com.fenvodex.bt;

import static com.fenvodex.bt.TestSupport.bluetooth;
import static com.fenvodex.bt.TestSupport.idleFor;
import static com.fenvodex.bt.TestSupport.installEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvodex.bt.json.SpamData;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt.view.MultiSelectionSpinner;
import com.fenvodex.bt_reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * This is the Robolectric application, used for resources, system services and the shadow that
     * records started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetApp();
    }

    private PreferenceActivity open() {
        // setup() runs create, start, resume and visible, but it does not grant window focus, so
        // focus is given separately afterwards.
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        controller.windowFocusChanged(true);
        idleFor(100);
        return controller.get();
    }

    private static String text(PreferenceActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void select(Spinner spinner, int position) {
        // The spinner may deliver onItemSelected later instead of during this call, so idling lets
        // it run before the assertions.
        spinner.setSelection(position);
        idleFor(100);
    }

    private static void release(SeekBar seekBar, int progress) {
        seekBar.setProgress(progress);
        // setProgress alone never reaches the OnSeekBarChangeListener's onStopTrackingTouch.
        // Calling AbsSeekBar's own onStopTrackingTouch imitates lifting the finger.
        ReflectionHelpers.callInstanceMethod(seekBar, "onStopTrackingTouch");
    }

    @Test
    public void readingSwitchesAreSavedAndShownOnReopen() {
        PreferenceActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.pref_enable)).performClick();
        ((CheckBox) activity.findViewById(R.id.pref_screen_off)).performClick();
        // After one click each, reading is off and screen-off speech is on, so the reset state has
        // reading on and screen-off speech off.
        assertFalse(Pot.INSTANCE.isEnabled());
        assertTrue(Pot.INSTANCE.isScreenOffSpeech());

        // A new activity instance, so these ticks can only come from the stored values.
        PreferenceActivity reopened = open();
        assertFalse(((CheckBox) reopened.findViewById(R.id.pref_enable)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.pref_screen_off)).isChecked());
    }

    @Test
    public void engineChoiceIsSavedAndTheTtsIsRemadeForIt() {
        installEngine("com.example.tts.one", "Engine One");
        installEngine("com.example.tts.two", "Engine Two");
        Spinner engines = open().findViewById(R.id.pref_engines);
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < engines.getCount(); ++i) {
            labels.add(engines.getItemAtPosition(i));
        }
        // The engines are compared as sets because the listing order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Engine One", "Engine Two")), new HashSet<>(labels));

        // Selecting by the label's own index keeps the test independent of that order.
        select(engines, labels.indexOf("Engine Two"));

        assertEquals("Engine Two", Pot.INSTANCE.getEngine());
        // Pot stores the label, while the rebuilt TextToSpeech is asked for the package. That
        // package is read from the framework's private field.
        assertEquals("com.example.tts.two",
                ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mRequestedEngine"));
    }

    @Test
    public void languageIsSavedAndItsAvailabilityShownAfterTheDelay() {
        // Only Korean is marked available, so the Japanese choice below is reported as
        // unsupported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        PreferenceActivity activity = open();
        idleFor(3500);
        // The first 3.5 s are let pass and the services started so far are forgotten, so the
        // getNextStartedService call below sees only what the Korean choice starts.
        shadowOf(app).clearStartedServices();
        Spinner languages = activity.findViewById(R.id.pref_languages);

        select(languages, PreferenceActivity.LOCALES.indexOf(Locale.KOREA));
        assertEquals("ko_KR", Pot.INSTANCE.getLanguage());
        // The in-progress text shows right after the choice, and the verdict appears only after
        // another 3.5 s.
        assertEquals(activity.getString(R.string.lang_progress), text(activity, R.id.pref_languages_announce));
        idleFor(3500);
        assertEquals(activity.getString(R.string.lang_support), text(activity, R.id.pref_languages_announce));
        // A supported language also starts ListenNotificationService with ACTION_TTS_CONFIG.
        Intent config = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_TTS_CONFIG", config.getAction());
        assertEquals(ListenNotificationService.class.getName(), config.getComponent().getClassName());

        select(languages, PreferenceActivity.LOCALES.indexOf(Locale.JAPAN));
        idleFor(3500);
        assertEquals(activity.getString(R.string.lang_not_support), text(activity, R.id.pref_languages_announce));
        // An unsupported language starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void rateChoiceIsSavedAndSelectedOnReopen() {
        Spinner rates = open().findViewById(R.id.pref_rates);
        String[] labels = app.getResources().getStringArray(R.array.pref_rate);
        assertEquals(labels.length, rates.getCount());
        // Index 3 is an arbitrary row. Its expected value comes from Pot's own rate list, so the
        // test does not depend on the numbers.
        assertEquals(labels[3], rates.getItemAtPosition(3));

        select(rates, 3);

        // The delta is 0f because the stored rate has to be the exact list value.
        assertEquals(Pot.INSTANCE.getRateValues().get(3), Pot.INSTANCE.getRate(), 0f);
        assertEquals(3, ((Spinner) open().findViewById(R.id.pref_rates)).getSelectedItemPosition());
    }

    @Test
    public void rateThatIsNotListedLeavesTheFirstRateSelected() {
        // 1.25 is not in the list, as the -1 index confirms, and the spinner then shows position
        // 0.
        Pot.INSTANCE.setRate(1.25f);
        assertEquals(-1, Pot.INSTANCE.getRatesIndex());
        assertEquals(0, ((Spinner) open().findViewById(R.id.pref_rates)).getSelectedItemPosition());
    }

    @Test
    public void appsAreAllChosenUntilOneIsUnticked() {
        PreferenceActivity activity = open();
        MultiSelectionSpinner apps = activity.findViewById(R.id.pref_apps);
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.pref_apps_title));
        // After the reset every title is chosen, in the order of pref_apps_title.
        assertEquals(titles, apps.getSelectedStrings());

        activity.findViewById(R.id.pref_apps_btn).performClick();
        idleFor(100);
        // Every item starts ticked, so a click on item 1 unticks it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        HashSet<String> expected = new HashSet<>(titles);
        expected.remove(titles.get(1));
        // Pot holds the chosen titles as a set, so only membership is compared.
        assertEquals(expected, Pot.INSTANCE.getApps());
        assertFalse(((MultiSelectionSpinner) open().findViewById(R.id.pref_apps)).getSelectedStrings().contains(titles.get(1)));
    }

    @Test
    public void volumeBarSetsTheVoiceCallStreamAndFollowsTheKeys() {
        PreferenceActivity activity = open();
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        SeekBar volume = activity.findViewById(R.id.pref_volume);

        release(volume, 2);
        // The value goes to the voice-call stream.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // Flag 0 asks for no volume UI. The later key-up alone then brings the bar to the stream's
        // new level of 4.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, volume.getProgress());
    }

    @Test
    public void alertSoundIsPickedFromTheInternalRingtonesAndPlayed() throws Exception {
        File bell = TestSupport.soundFile("bell");
        File chime = TestSupport.soundFile("chime");
        TestSupport.MediaProvider.RINGTONES.clear();
        TestSupport.MediaProvider.RINGTONES.add(new Object[]{"1", bell.getPath(), "Bell"});
        TestSupport.MediaProvider.RINGTONES.add(new Object[]{"2", new File("/missing.ogg").getPath(), "Gone"});
        TestSupport.MediaProvider.RINGTONES.add(new Object[]{"3", chime.getPath(), "Chime"});
        // Of three provider rows, the picker lists only Bell and Chime and leaves out the one
        // whose path does not exist.
        Robolectric.setupContentProvider(TestSupport.MediaProvider.class, "media");
        // Robolectric's player needs MediaInfo for a source before it can prepare it. Here the
        // duration is 5000 ms and there is no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(chime)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        PreferenceActivity activity = open();

        ((CheckBox) activity.findViewById(R.id.pref_alert_enable)).performClick();

        assertTrue(Pot.INSTANCE.isAlertEnable());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Bell", "Chime"}, shadowOf(picker).getItems());
        shadowOf(picker).clickOnItem(0);
        // Bell is listed but picking it gives the sound-not-exists toast and does not save it.
        assertEquals(app.getString(R.string.sound_not_exists), ShadowToast.getTextOfLatestToast());

        shadowOf(picker).clickOnItem(1);
        assertEquals(chime.getPath(), Pot.INSTANCE.getSound().data);
        // 600 ms of idling lets preparation and start run before isPlaying is read through the
        // activity's private player fields.
        idleFor(600);
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mSoundPlayer"), "mMediaPlayer")).isPlaying());

        activity.findViewById(R.id.pref_alert_list).performClick();
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reopened != picker && reopened.isShowing());
        // A new dialog shows the saved Chime checked at position 1.
        assertEquals(1, reopened.getListView().getCheckedItemPosition());

        SeekBar time = activity.findViewById(R.id.pref_alert_time_seek);
        release(time, 5000);
        // The stored time is the raw 5000, while the label receives the text "06".
        assertEquals(5000, Pot.INSTANCE.getSoundTime());
        assertEquals(app.getString(R.string.pref_alert_time, "06"), text(activity, R.id.pref_alert_time));
    }

    @Test
    public void listenerAccessIsShownAndItsSettingsOpened() {
        PreferenceActivity activity = open();
        // Listener access is off after the reset, so the screen shows the disabled status and the
        // guide naming the app.
        assertEquals(app.getString(R.string.listen_disabled), text(activity, R.id.pref_listen));
        assertEquals(app.getString(R.string.listen_guide, app.getString(R.string.app_name)),
                text(activity, R.id.pref_listen_announce));

        activity.findViewById(R.id.pref_listen_setting).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());
        // Cancelling the settings screen brings the guide back as a toast.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.listen_guide, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());

        TestSupport.allowListen();
        // A fresh screen opened after access is granted shows the enabled status.
        activity = open();
        assertEquals(app.getString(R.string.listen_enabled), text(activity, R.id.pref_listen));
    }

    @Test
    public void bluetoothStatusIsPolledWhileFocused() {
        PreferenceActivity activity = open();
        // With no saved device, the announcement is the no-filter text.
        assertEquals(app.getString(R.string.device_filter_not_found), text(activity, R.id.pref_devices_announce));

        Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Car Kit")));
        activity = open();
        idleFor(2500);
        // A saved name without a matching connection reads as disconnected once the 2.5 s poll has
        // run.
        assertEquals(app.getString(R.string.disconnected), text(activity, R.id.pref_device));
        assertEquals(app.getString(R.string.device_not_enabled), text(activity, R.id.pref_devices_announce));

        bluetooth("Headset");
        activity = open();
        idleFor(2500);
        // A connected device that matches no saved name keeps the status at checking. After a
        // further minute it falls to disconnected.
        assertEquals(app.getString(R.string.checking), text(activity, R.id.pref_device));
        assertEquals(app.getString(R.string.device_not_found), text(activity, R.id.pref_devices_announce));
        idleFor(60_000);
        assertEquals(app.getString(R.string.disconnected), text(activity, R.id.pref_device));

        bluetooth("My Car Kit");
        // The saved "Car Kit" matches the connected "My Car Kit", so matching is not an exact name
        // comparison. The state broadcast makes the open screen check again without reopening it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idleFor(2500);
        assertEquals(app.getString(R.string.connected), text(activity, R.id.pref_device));

        activity.findViewById(R.id.pref_device_setting).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void spamKeywordsAreAddedNewestFirstAndDeleted() {
        PreferenceActivity activity = open();
        activity.findViewById(R.id.pref_spams).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView input = dialog.findViewById(R.id.spam_text);
        ListView list = dialog.findViewById(R.id.spam_list);
        // The blank third entry adds nothing, so two keywords remain and the field ends empty.
        for (String word : new String[]{"ad", "sale", "   "}) {
            input.setText(word);
            dialog.findViewById(R.id.spam_add).performClick();
        }
        assertEquals("", input.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sale", ((SpamData.Item) list.getAdapter().getItem(0)).keyword);
        // The adapter shows "sale" first and Pot holds "ad" at index 1, so both keep the newest
        // keyword first.
        assertEquals("ad", Pot.INSTANCE.getSpams().spams.get(1).keyword);

        // A row is built straight from the adapter to reach its delete button. Deleting row 0
        // removes "sale" and leaves "ad" in both places.
        list.getAdapter().getView(0, null, list).findViewById(R.id.spam_item_delete).performClick();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Pot.INSTANCE.getSpams().spams.size());
        assertEquals("ad", Pot.INSTANCE.getSpams().spams.get(0).keyword);
    }
}
