/*
 * Runs ListenNotificationService under Robolectric and feeds it notifications through
 * onNotificationPosted. It then checks the text spoken by the shadow TextToSpeech, audio focus,
 * notification 101 and the alert sound player. setUp resets the app, marks Korean as available,
 * makes every reading condition pass and only then creates the service, so each test starts from a
 * notification that would be read. Tests break one condition or change a setting before posting.
 * spoken() drains the main looper and clears the recorded text, so each call sees only new speech.
 */
package com.fenvodex.bt;

import static com.fenvodex.bt.TestSupport.bluetooth;
import static com.fenvodex.bt.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.fenvodex.bt.json.SoundData;
import com.fenvodex.bt.json.SpamData;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt_reader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Jobs 14 to 17 through ListenNotificationService as Android runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Replaced in ttsConfigRemakesTheTtsForTheSavedEngine, and post() always uses the current one.
     */
    private ServiceController<ListenNotificationService> controller;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        // Runs before create(), so the service starts with every condition passing.
        passEveryGate();
        controller = Robolectric.buildService(ListenNotificationService.class).create();
    }

    /**
     * A chosen app, listener access, no call, reading on, Bluetooth on and a saved device connected.
     */
    private void passEveryGate() {
        TestSupport.allowListen();
        bluetooth("My Car Kit");
        // IDLE means no call. OFFHOOK and RINGING are used below to block speech and to stop it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Apps are chosen by title while notifications carry package names, so the service has to
        // map one to the other.
        Pot.INSTANCE.setApps(new HashSet<>(Arrays.asList("KakaoTalk", "Telegram")));
        Pot.INSTANCE.setDevices(new HashSet<>(Arrays.asList("Car Kit")));
        Pot.INSTANCE.setEnabled(true);
        Pot.INSTANCE.setScreenOffSpeech(false);
        // Clears any keyword list that a gate set earlier.
        Pot.INSTANCE.setSpams(null);
        Pot.INSTANCE.setLanguage("ko_KR");
        // Reaches the engine as KEY_PARAM_RATE 150, that is the rate times 100.
        Pot.INSTANCE.setRate(1.5f);
    }

    private void post(String packageName, String title, String text) {
        // The service only needs the title and the text.
        Notification notification = new Notification.Builder(app, "any")
                .setContentTitle(title).setContentText(text).build();
        // Calling the listener method directly needs no system binding. The uid and user handle
        // belong to this process.
        controller.get().onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0));
    }

    private TextToSpeech tts() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private String spoken() {
        // Queued speech has to run before the shadow records it, so the looper is drained first.
        // The result is null when nothing was spoken.
        shadowOf(Looper.getMainLooper()).idle();
        String text = shadowOf(tts()).getLastSpokenText();
        shadowOf(tts()).clearLastSpokenText();
        return text == null ? null : text.trim();
    }

    /**
     * Posts a notification that is read, and stops while it is spoken: before the engine is done.
     */
    private void postAndStartSpeaking() {
        post("com.kakao.talk", "Mom", "Call me");
        // Runs only one task, so the assertions see the state after speech starts and before the
        // rest of the looper runs.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(app.getString(R.string.tts_notification_title), shadowOf(notifications).getNotification(101)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void chosenNotificationIsReadAloudWhileASavedDeviceIsConnected() {
        postAndStartSpeaking();
        // Audio focus is requested once speaking starts.
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        // Title and text are joined by " : ". The idle inside spoken() also lets the engine
        // finish.
        assertEquals("Mom : Call me", spoken());
        assertEquals(Locale.KOREA, shadowOf(tts()).getCurrentLanguage());
        Bundle params = ReflectionHelpers.getField(tts(), "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // Pitch reaches the engine as 100.
        assertEquals(100, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // the engine is done: focus released and the notification removed
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void smsAppAndChildPackagesPassAndAnUnusableLanguageIsAnnounced() {
        // The default SMS package is read even though it is not among the chosen titles. With
        // screen-off speech on, the screen has to be off for it.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Pot.INSTANCE.setScreenOffSpeech(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        post("com.example.sms", "010", "Hi");
        assertEquals("010 : Hi", spoken());

        // This package is also read, even though it is not among the chosen titles.
        post("org.thunderdog.challegram", "Group", "News");
        assertEquals("Group : News", spoken());

        Pot.INSTANCE.setLanguage("ja_JP");
        post("com.kakao.talk", "Mom", "Call me");
        // With no available voice the engine speaks the lang_not_support text instead of the
        // notification.
        assertEquals(app.getString(R.string.lang_not_support), spoken());
    }

    @Test
    public void notificationFailingAnyGateIsNotRead() {
        // Each gate breaks one condition. The loop restores all conditions before every gate and
        // reports the failing gate by index, with gate 0 being an unlisted package.
        List<Runnable> gates = new ArrayList<>();
        gates.add(() -> post("com.example.unlisted", "Mom", "Call me"));
        gates.add(() -> {
            Pot.INSTANCE.setApps(Collections.singleton("LINE"));
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            // "CALL" blocks the text "Call me", so keyword matching does not depend on letter
            // case.
            SpamData spams = new SpamData(new ArrayList<>(Arrays.asList(new SpamData.Item("CALL"))));
            Pot.INSTANCE.setSpams(spams);
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            // An empty enabled_notification_listeners takes listener access away.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            Pot.INSTANCE.setEnabled(false);
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            // Screen-off speech combined with an interactive screen blocks reading.
            Pot.INSTANCE.setScreenOffSpeech(true);
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            // With no saved names, even the connected "My Car Kit" matches nothing.
            Pot.INSTANCE.setDevices(Collections.emptySet());
            post("com.kakao.talk", "Mom", "Call me");
        });
        gates.add(() -> {
            bluetooth("Headset");
            post("com.kakao.talk", "Mom", "Call me");
        });
        for (int i = 0; i < gates.size(); ++i) {
            passEveryGate();
            gates.get(i).run();
            assertNull("gate " + i, spoken());
            // The missing notification 101 shows that reading never began.
            assertNull("gate " + i, shadowOf(notifications).getNotification(101));
        }
    }

    @Test
    public void alertSoundPlaysInsteadOfSpeechForTheSoundTime() throws Exception {
        File bell = TestSupport.soundFile("bell");
        // The 800 ms duration is far below the 3000 ms sound time, so the sound ends and restarts
        // inside the window.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(bell)), new ShadowMediaPlayer.MediaInfo(800, 0));
        MediaPlayer[] player = new MediaPlayer[1];
        // The player is created inside the service, and this listener captures it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        Pot.INSTANCE.setAlertEnable(true);
        Pot.INSTANCE.setSoundTime(3000);
        Pot.INSTANCE.setSound(new SoundData("1", bell.getPath(), "Bell"));

        post("com.kakao.talk", "Mom", "Call me");

        assertNull(spoken());
        StringBuilder playing = new StringBuilder();
        // Takes 50 samples, one every 100 ms, with P meaning playing and - meaning not.
        for (int time = 0; time < 5000; time += 100) {
            playing.append(player[0].isPlaying() ? 'P' : '-');
            idleFor(100);
        }
        // played, repeated after its end, and stopped once the sound time is over
        assertTrue(playing.toString(), playing.toString().matches("P+-+P+.*-{5,}"));

        // A sound whose file is missing falls back to speech.
        Pot.INSTANCE.setSound(new SoundData("2", new File(bell.getParent(), "missing.ogg").getPath(), "Gone"));
        post("com.kakao.talk", "Mom", "Call me");
        assertEquals("Mom : Call me", spoken());
    }

    @Test
    public void tapOnTheSpeakingNotificationStopsIt() throws Exception {
        postAndStartSpeaking();

        // Two looper tasks deliver the content intent. Robolectric only records the resulting
        // service start, so the command is passed to the controller by hand.
        shadowOf(notifications).getNotification(101).contentIntent.send();
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("action_cancel_tts", cancel.getAction());
        // Focus stays held until the cancel command runs.
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        controller.withIntent(cancel).startCommand(0, 1);

        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void ringingCallStopsSpeech() {
        postAndStartSpeaking();

        // No idling follows, so the stop has to happen during this call.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);

        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertNull(shadowOf(notifications).getNotification(101));
    }

    @Test
    public void ttsConfigRemakesTheTtsForTheSavedEngine() {
        TestSupport.installEngine("com.example.tts.two", "Engine Two");
        // A new controller is built after the install, and tts() then reads the TextToSpeech it
        // makes.
        controller = Robolectric.buildService(ListenNotificationService.class).create();
        Pot.INSTANCE.setEngine("Engine Two");

        // Flags 0 and start id 1. The second command uses start id 2.
        controller.withIntent(new Intent("ACTION_TTS_CONFIG", null, app, ListenNotificationService.class)).startCommand(0, 1);

        assertEquals("com.example.tts.two", ReflectionHelpers.getField(tts(), "mRequestedEngine"));

        // no saved engine: back to the default one
        Pot.INSTANCE.setEngine(null);
        controller.withIntent(new Intent("ACTION_TTS_CONFIG", null, app, ListenNotificationService.class)).startCommand(0, 2);

        // With no saved engine, the new TextToSpeech is made without a requested engine.
        assertNull(ReflectionHelpers.getField(tts(), "mRequestedEngine"));
    }
}
