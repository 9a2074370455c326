package com.fenvodex.bt;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests set up on Robolectric's Android: engines, Bluetooth, listener access, media.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the app's settings singleton and Glide's, which would keep the previous test's context.
     */
    static void resetApp() {
        org.robolectric.util.ReflectionHelpers.setStaticField(com.fenvodex.bt.util.Prefs.class, "instance", null);
        com.bumptech.glide.Glide.tearDown();
    }

    /**
     * Runs the main looper, with time going on, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idleFor(10);
            Thread.sleep(20);
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Installs a TTS engine service, as an engine's package would.
     */
    static void installEngine(String packageName, String label) {
        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".TtsService";
        service.nonLocalizedLabel = label;
        service.applicationInfo = new android.content.pm.ApplicationInfo();
        service.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateService(service);
        IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(new ComponentName(packageName, service.name), filter);
    }

    /**
     * Turns Bluetooth on with an A2DP proxy whose connected devices have these names. Android hands
     * out a new proxy at each request, so this one stays offered when closed: the shadow withdraws
     * only a proxy equal to the closed one.
     */
    static void bluetooth(String... connectedNames) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<BluetoothDevice> devices = new ArrayList<>();
        for (String name : connectedNames) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + devices.size());
            shadowOf(device).setName(name);
            devices.add(device);
        }
        BluetoothProfile a2dp = (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
                new Class<?>[]{BluetoothProfile.class}, (proxy, method, args) ->
                        method.getName().equals("getConnectedDevices") ? devices
                                : method.getName().equals("hashCode") ? 0
                                : method.getReturnType() == boolean.class ? false : null);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
    }

    /**
     * Turns the app's notification listener access on in the system's setting.
     */
    static void allowListen() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "enabled_notification_listeners",
                new ComponentName(RuntimeEnvironment.getApplication(), ListenNotificationService.class).flattenToString());
    }

    static File soundFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".ogg");
        file.createNewFile();
        return file;
    }

    /**
     * Stands in for the device's media store: internal ringtones, in the order added.
     */
    public static class MediaProvider extends ContentProvider {

        static final List<Object[]> RINGTONES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                for (Object[] row : RINGTONES) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
