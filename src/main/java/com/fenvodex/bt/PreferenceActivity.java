/*
 * Settings screen for speaking notifications: it lets the user pick a text-to-speech engine,
 * language and speech rate, the apps to read, on/off and screen-off speech flags, an alert sound
 * and its duration, and the voice-call stream volume, and it shows notification-access and
 * Bluetooth device status. onCreate loads saved values from Pot.INSTANCE into the views, and each
 * selection or toggle writes back to Pot.INSTANCE. An engine or language change schedules
 * RefreshLanguageRunnable, which checks language support and starts ListenNotificationService with
 * ACTION_TTS_CONFIG when the language is supported. While the window has focus, DeviceRefreshTimer
 * polls the device state. ActionReceiver broadcasts update the shared flags isDeviceConnected,
 * isFilterInitialized and isBtDisabled, and onCheckChanged redraws the status from them.
 */
package com.fenvodex.bt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvodex.bt.json.BannerData;
import com.fenvodex.bt.json.DeviceData;
import com.fenvodex.bt.listen.DeviceRefresher;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt.util.CollectionUtil;
import com.fenvodex.bt.util.DataStore;
import com.fenvodex.bt.util.GlideApp;
import com.fenvodex.bt.util.ManageTTS;
import com.fenvodex.bt.util.OnSimpleItemSelectedListener;
import com.fenvodex.bt.util.SoundPlayer;
import com.fenvodex.bt.util.Toaster;
import com.fenvodex.bt.util.XReceiver;
import com.fenvodex.bt.view.MultiSelectionSpinner;
import com.fenvodex.bt_reader.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import timber.log.Timber;

/**
 * Also acts as the TextToSpeech init listener handed to ManageTTS, but onInit only logs the
 * outcome.
 */
public class PreferenceActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Request code passed to NotificationUtil.requestListen and matched again in onActivityResult.
     */
    private static final int REQUEST_LISTEN_NOTIFICATION = 10;
    /**
     * Spinner positions index straight into this list, so its order must stay the same as
     * LANGUAGES.
     */
    public static final ArrayList<Locale> LOCALES = new ArrayList<>();
    /**
     * Each entry is the language name written in that language, built in the same order as
     * LOCALES.
     */
    public static final ArrayList<String> LANGUAGES;
    /**
     * Every action here has a branch in ActionReceiver.onActionReceived; an action added here
     * without a branch there is received and ignored.
     */
    public static final IntentFilter FILTER;

    private Spinner mEngines;
    private Spinner mLanguages;
    private MultiSelectionSpinner mApps;
    private Spinner mRates;
    private CheckBox mEnable, mScreenOff;
    private TextView mLanguagesAnnounce;
    private TextView mListen, mDevice;
    private View mLanguagesProgress;
    private View mAppsOpenButton;
    private View mDeviceList;
    private TextView mListenAnnounce;
    private TextView mDeviceAnnounce;
    private View mListenSetting;
    private View mDeviceSetting;
    private View mSpams;
    private ImageView mBanner;
    private AudioManager mAudioManager;
    private SeekBar mVolume;

    /**
     * Registered once in onCreate and unregistered and cleared in onDestroy.
     */
    private ActionReceiver mReceiver;
    /**
     * A single instance, so removeCallbacks can cancel a pending language check before a new one
     * is posted.
     */
    private RefreshLanguageRunnable mRefreshLanguageRunnable = new RefreshLanguageRunnable();
    private ManageTTS mManageTTS;
    /**
     * Shown while a device list request is running; ActionReceiver dismisses and clears it when
     * the ACTION_DEVICES result arrives.
     */
    private ProgressDialog mProgressDialog;

    private PreferenceEvent mEvents = new PreferenceEvent();
    private DeviceRefreshTimer mDeviceRefreshTimer = new DeviceRefreshTimer();

    /**
     * Set from NotificationUtil each time the window gains focus.
     */
    private boolean isListenEnabled;
    /**
     * Status flags written by ActionReceiver and DeviceRefreshTimer.refresh and read by
     * onCheckChanged to pick the device text.
     */
    private boolean isDeviceConnected;
    private boolean isFilterInitialized;
    private boolean isBtDisabled;
    private SoundPlayer mSoundPlayer;
    private View mAlertList;
    private TextView mAlertTime;
    private SeekBar mAlertTimeSeek;
    private CheckBox mAlertEnable;


    static {
        // Index 0 is US English, 1 Korean, 2 Japanese, 3 Chinese; the language spinner uses these
        // positions.
        LOCALES.add(Locale.US);
        LOCALES.add(Locale.KOREA);
        LOCALES.add(Locale.JAPAN);
        LOCALES.add(Locale.CHINA);

        LANGUAGES = new ArrayList<>();
        for (Locale locale : LOCALES) {
            LANGUAGES.add(locale.getDisplayLanguage(locale));
        }

        // The filter is static, so every instance of this activity registers for the same actions.
        FILTER = new IntentFilter();
        FILTER.addAction(DataStore.ACTION_DEVICE_CONNECTION_PREF);
        FILTER.addAction(DataStore.ACTION_BANNERS);
        FILTER.addAction(DataStore.ACTION_DEVICES);
        FILTER.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        FILTER.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        FILTER.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    /**
     * Matches against Locale.toString, which is the form setLanguage stores, for example "ko_KR"
     * for Locale.KOREA. Returns null for null input or an unknown string, and
     * RefreshLanguageRunnable falls back to the spinner in that case.
     */
    public static Locale getLocaleFromString(String str) {
        for (Locale locale : LOCALES) {
            if (locale.toString().equals(str)) {
                return locale;
            }
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preference);

        mSoundPlayer = new SoundPlayer(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys then adjust the voice-call stream, which is the stream mVolume
        // shows; onKeyUp depends on this.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // The guard stops a second registration if onCreate runs again on the same instance.
        if (mReceiver == null) {
            mReceiver = new ActionReceiver();
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app and the system.
            ContextCompat.registerReceiver(this, mReceiver, FILTER, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        mManageTTS = new ManageTTS(getApplicationContext(), this);

        mEnable = findViewById(R.id.pref_enable);
        mScreenOff = findViewById(R.id.pref_screen_off);
        mListen = findViewById(R.id.pref_listen);
        mDevice = findViewById(R.id.pref_device);
        mEngines = findViewById(R.id.pref_engines);
        mLanguages = findViewById(R.id.pref_languages);
        mApps = findViewById(R.id.pref_apps);
        mRates = findViewById(R.id.pref_rates);

        mLanguagesAnnounce = findViewById(R.id.pref_languages_announce);
        mLanguagesProgress = findViewById(R.id.pref_languages_progress);
        mAppsOpenButton = findViewById(R.id.pref_apps_btn);
        mDeviceList = findViewById(R.id.pref_device_list);
        mListenAnnounce = findViewById(R.id.pref_listen_announce);
        mDeviceAnnounce = findViewById(R.id.pref_devices_announce);
        mListenSetting = findViewById(R.id.pref_listen_setting);
        mDeviceSetting = findViewById(R.id.pref_device_setting);
        mSpams = findViewById(R.id.pref_spams);
        mBanner = findViewById(R.id.banner);

        mAlertList = findViewById(R.id.pref_alert_list);
        mAlertTime = findViewById(R.id.pref_alert_time);
        mAlertTimeSeek = findViewById(R.id.pref_alert_time_seek);
        mAlertEnable = findViewById(R.id.pref_alert_enable);

        mVolume = findViewById(R.id.pref_volume);

        // The seek bar range is the stream's own range, so progress maps one to one to the volume
        // index passed to setStreamVolume.
        mVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        mVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        mAlertEnable.setOnCheckedChangeListener(mEvents);
        mAlertList.setOnClickListener(mEvents);

        mAlertTimeSeek.setOnSeekBarChangeListener(mEvents);
        // setProgress does not notify the listener when the value is already current, so the label
        // is drawn by calling onProgressChanged directly.
        mAlertTimeSeek.setProgress(Pot.INSTANCE.getSoundTime());
        mEvents.onProgressChanged(mAlertTimeSeek, mAlertTimeSeek.getProgress(), false);

        mVolume.setOnSeekBarChangeListener(mEvents);
        mEnable.setOnCheckedChangeListener(mEvents);
        mScreenOff.setOnCheckedChangeListener(mEvents);
        mListenSetting.setOnClickListener(mEvents);
        mDeviceSetting.setOnClickListener(mEvents);
        mDeviceList.setOnClickListener(mEvents);
        mAppsOpenButton.setOnClickListener(mEvents);
        mSpams.setOnClickListener(mEvents);
        mBanner.setOnClickListener(mEvents);

        mEngines.setAdapter(new ArrayAdapter<>(this, R.layout.view_item_spinner_default, mManageTTS.getEngineNames()));

        // indexOf returns -1 when the saved engine is no longer installed or nothing is saved, and
        // the spinner then keeps its first entry.
        int engineIndex = mManageTTS.getEngineNames().indexOf(Pot.INSTANCE.getEngine());
        if (engineIndex >= 0) {
            mEngines.setSelection(engineIndex);
        }

        mRates.setAdapter(ArrayAdapter.createFromResource(this, R.array.pref_rate, R.layout.view_item_spinner_default));

        // Negative means no saved rate; the index must match the order of R.array.pref_rate and
        // getRateValues.
        int ratesIndex = Pot.INSTANCE.getRatesIndex();
        if (ratesIndex >= 0) {
            mRates.setSelection(ratesIndex, true);
        }

        mLanguages.setAdapter(new ArrayAdapter<>(this, R.layout.view_item_spinner_default, LANGUAGES));

        // A saved language is matched by locale string, for example "ja_JP" selects position 2;
        // the loop stays in bounds because the adapter holds exactly LANGUAGES.
        String savedLang = Pot.INSTANCE.getLanguage();
        if (savedLang != null) {
            for (int i = 0; i < mLanguages.getCount(); ++i) {
                if (savedLang.equals(LOCALES.get(i).toString())) {
                    mLanguages.setSelection(i, true);
                    break;
                }
            }
        } else {
            // With nothing saved, the device language picks the entry; a device in Korean selects
            // position 1, and a language outside the four leaves the default.
            Locale deviceLocale = getResources().getConfiguration().locale;
            int langIndex = LANGUAGES.indexOf(deviceLocale.getDisplayLanguage(deviceLocale));
            if (langIndex >= 0) {
                mLanguages.setSelection(langIndex, true);
            }
        }

        List<String> appNames = DataStore.INSTANCE.getAppNames();
        mApps.setItems(appNames);

        {
            Set<String> appPrefsNames = Pot.INSTANCE.getApps();
            // A null saved set means the user has never chosen, so every known app starts
            // selected.
            List<String> selectedAppNames = appPrefsNames != null
                    ? new ArrayList<>(appPrefsNames)
                    : appNames;

            mApps.setSelection(selectedAppNames);
        }

        // Requests the TTS instance for the selected engine and schedules the first
        // language-support check.
        onEngineChanged();

        mEngines.setOnItemSelectedListener(new OnSimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes getEngineNames, the same list the adapter was built from.
                Pot.INSTANCE.setEngine(mManageTTS.getEngineNames().get(position));
                onEngineChanged();
            }
        });

        mLanguages.setOnItemSelectedListener(new OnSimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves the locale string rather than the display name, which is the form
                // getLocaleFromString reads back.
                Pot.INSTANCE.setLanguage(LOCALES.get(position).toString());
                onEngineChanged();
            }
        });

        mRates.setOnItemSelectedListener(new OnSimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rate values must be parallel to R.array.pref_rate, or the saved rate will not
                // match the label shown.
                Pot.INSTANCE.setRate(Pot.INSTANCE.getRateValues().get(position));
            }
        });

        mApps.setOnItemSelectedListener(new OnSimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the whole saved set with the current selection, not just the item that
                // was touched.
                Pot.INSTANCE.setApps(new HashSet<>(mApps.getSelectedStrings()));
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        if (mSoundPlayer != null) {
            mSoundPlayer.dismissDialog();
            mSoundPlayer.stop();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mSoundPlayer != null) {
            mSoundPlayer.dismissDialog();
            mSoundPlayer.release();
        }
        mDeviceRefreshTimer.stop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mLanguages != null) {
            mLanguages.removeCallbacks(mRefreshLanguageRunnable);
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mSoundPlayer != null) {
            mSoundPlayer.dismissDialog();
            mSoundPlayer.release();
        }

        mDeviceRefreshTimer.stop();

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        super.onDestroy();

        // The TTS engine is shut down last, after super.onDestroy.
        if (mManageTTS != null) {
            mManageTTS.shutdownTTS();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LISTEN_NOTIFICATION:
                if (!NotificationUtil.isListenAllowed(this)) {
                    Toaster.show(this, getString(R.string.listen_guide, getString(R.string.app_name)));
                }
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (mSoundPlayer != null) {
                mSoundPlayer.stop();
            }

            isListenEnabled = NotificationUtil.isListenAllowed(this);
            onDeviceChecked();
            onCheckChanged();

            DataStore.INSTANCE.refreshBanners(getApplicationContext());

        } else {
            mDeviceRefreshTimer.stop();
        }
    }

    /**
     * Cancels then restarts the timer, so every call starts a fresh one-minute polling window;
     * without focus it only stops the timer.
     */
    protected void onDeviceChecked() {
        mDeviceRefreshTimer.stop();

        if (hasWindowFocus()) {
            mDeviceRefreshTimer.run();
        }
    }

    /**
     * Reuses the dialog when one is already showing, so repeated timer ticks with no saved devices
     * do not stack dialogs. The result comes back as an ACTION_DEVICES broadcast.
     */
    private void refreshDevices() {
        if (mProgressDialog == null ||
                !mProgressDialog.isShowing()) {

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(getString(R.string.app_name));
            mProgressDialog.setMessage("Now loading...");
            mProgressDialog.show();
        }

        DataStore.INSTANCE.refreshDevices(getApplicationContext());
    }

    @Override
    public void onInit(int status) {
        Timber.d("TextToSpeech : %s",
                status == TextToSpeech.SUCCESS ? "SUCCESS"
                        : TextToSpeech.ERROR == status ? "ERROR" : "UNKNOWN");
    }

    /**
     * Redraws toggles and status text from Pot.INSTANCE and the four flags. For example, with a
     * device list loaded, Bluetooth on, no connection and the timer running, the status reads
     * "checking" and the announcement shows device_not_found.
     */
    protected void onCheckChanged() {
        mEnable.setChecked(Pot.INSTANCE.isEnabled());
        mScreenOff.setChecked(Pot.INSTANCE.isScreenOffSpeech());
        mAlertEnable.setChecked(Pot.INSTANCE.isAlertEnable());

        mListen.setSelected(isListenEnabled);
        mListen.setText(isListenEnabled ? R.string.listen_enabled : R.string.listen_disabled);

        {
            // A null text means access is granted, which also hides the guide line.
            String text = isListenEnabled ? null : getString(R.string.listen_guide, getString(R.string.app_name));

            if (text == null) {
                mListenAnnounce.setVisibility(View.GONE);
            } else {
                mListenAnnounce.setVisibility(View.VISIBLE);
            }

            mListenAnnounce.setText(text);
        }

        mDevice.setSelected(isDeviceConnected);

        // Priority is connected, then checking, then disconnected; checking is shown only while
        // polling can still succeed.
        int deviceRes = R.string.disconnected;

        if (isDeviceConnected) {
            deviceRes = R.string.connected;
        } else if (isFilterInitialized &&
                !isBtDisabled &&
                mDeviceRefreshTimer.isProgress()) {
            deviceRes = R.string.checking;
        }

        mDevice.setText(deviceRes);

        {
            // The first failing condition wins: a missing device list, then Bluetooth off, then no
            // connection. A connected device leaves the text null and the line hidden.
            String text = null;

            if (!isFilterInitialized) {
                text = getString(R.string.device_filter_not_found);
            } else if (isBtDisabled) {
                text = getString(R.string.device_not_enabled);
            } else if (!isDeviceConnected) {
                text = getString(R.string.device_not_found);
            }

            if (text == null) {
                mDeviceAnnounce.setVisibility(View.GONE);
            } else {
                mDeviceAnnounce.setVisibility(View.VISIBLE);
            }

            mDeviceAnnounce.setText(text);
        }
    }


    /**
     * Debounces the support check: each call shows the progress view and reposts the runnable 3.5
     * seconds later, so quick successive changes run only one check, after the last change.
     */
    protected void onLanguageChanged() {
        if (mLanguagesProgress.getVisibility() != View.VISIBLE) {
            mLanguagesProgress.setVisibility(View.VISIBLE);
        }

        mLanguagesAnnounce.setText(R.string.lang_progress);
        mLanguages.removeCallbacks(mRefreshLanguageRunnable);
        mLanguages.postDelayed(mRefreshLanguageRunnable, 3500);
    }

    /**
     * The engine is requested first so the delayed check queries the engine that is now selected.
     */
    private void onEngineChanged() {
        mManageTTS.getTTS((String) mEngines.getSelectedItem());
        onLanguageChanged();
    }

    /**
     * Runs on the main thread through the language spinner's handler, so it may update views
     * directly.
     */
    private class RefreshLanguageRunnable implements Runnable {

        @Override
        public void run() {
            int langAvailability;

            String language = Pot.INSTANCE.getLanguage();
            Locale locale = getLocaleFromString(language);

            Timber.d("%s, %s", locale, language);

            // When the saved string is missing or not one of LOCALES, the spinner's current entry
            // is used and saved, so later checks find it.
            if (locale == null) {
                locale = LOCALES.get(mLanguages.getSelectedItemPosition());
                Pot.INSTANCE.setLanguage(locale.toString());
            }

            langAvailability = mManageTTS.isLanguageAvailable((String) mEngines.getSelectedItem(), locale);

            Timber.d(ManageTTS.languageResultToString(langAvailability));

            // Only a supported result pushes the TTS configuration to the service; any result not
            // listed leaves the "in progress" text in place while the spinner still hides below.
            switch (langAvailability) {
                case TextToSpeech.LANG_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                    startService(new Intent(DataStore.ACTION_TTS_CONFIG,
                            null, PreferenceActivity.this, ListenNotificationService.class));

                    mLanguagesAnnounce.setText(R.string.lang_support);
                    break;

                case TextToSpeech.LANG_MISSING_DATA:
                case TextToSpeech.LANG_NOT_SUPPORTED:
                    mLanguagesAnnounce.setText(R.string.lang_not_support);
                    break;
            }

            if (mLanguagesProgress.getVisibility() == View.VISIBLE) {
                mLanguagesProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the app's own DataStore broadcasts and the system Bluetooth broadcasts named in
     * FILTER.
     */
    private class ActionReceiver extends XReceiver {

        private void showDeviceFail() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
            builder.setTitle(getString(R.string.avail_device_title));
            builder.setMessage(R.string.fail_device_refresh);

            builder.show();
        }

        @Override
        protected void onActionReceived(String action, Parcelable parcelable, boolean isSuccess, String[] values) {
            // Maps each action to a small case number; an action not listed stays -1 and nothing
            // happens.
            int case_ = -1;

            Timber.d("%s, %s", action, isSuccess);

            switch (action) {
                case DataStore.ACTION_DEVICE_CONNECTION_PREF:
                    case_ = 1;
                    break;
                case DataStore.ACTION_BANNERS:
                    case_ = 2;
                    break;
                case DataStore.ACTION_DEVICES:
                    case_ = 0;
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                    case_ = 3;
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                    case_ = 4;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    case_ = 5;
                    break;
            }

            switch (case_) {
                case 0:
                    // The loading dialog is closed on every result, success or failure, before the
                    // result is inspected.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // A missing payload and a payload that reports failure both end in the same
                    // failure dialog, and the saved devices stay unchanged.
                    if (parcelable == null) {
                        showDeviceFail();
                        break;
                    }

                    DeviceData data = ((DeviceData) parcelable);

                    if (!data.isSuccess()) {
                        showDeviceFail();
                        break;
                    }

                    // The HashSet drops duplicate names, so two devices with the same name appear
                    // once; the order shown is not fixed.
                    HashSet<String> deviceNames = new HashSet<>();

                    if (data.devices != null) {
                        for (DeviceData.Item device : data.devices) {
                            deviceNames.add(device.name);
                        }

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
                    builder.setTitle(getString(R.string.avail_device_title));
                    builder.setCancelable(true);
                    // The list is for display only; a null click listener means tapping an entry
                    // just closes the dialog.
                    builder.setItems(deviceNames.toArray(new String[0]), null);

                    builder.show();

                    // The saved names are what DeviceRefreshTimer.refresh later checks to decide
                    // whether a list must be fetched.
                    Pot.INSTANCE.setDevices(deviceNames);

                    // Uses the broadcast's isSuccess flag, not the payload's, and restarts polling
                    // only when it is true.
                    isFilterInitialized = isSuccess;

                    if (isFilterInitialized) {
                        onDeviceChecked();
                    }

                    break;

                case 1:
                    // values[0] equal to ARG_BT_DISABLED marks Bluetooth as off; a null or empty
                    // array counts as on.
                    isDeviceConnected = isSuccess;
                    isBtDisabled = values != null &&
                            values.length > 0 &&
                            DataStore.ARG_BT_DISABLED.equals(values[0]);

                    onCheckChanged();
                    break;

                case 2:
                    try {
                        // A failed cast or an empty list ends in the catch block: with size 0 the
                        // index is 0 and get throws.
                        BannerData bannerData = ((BannerData) parcelable);

                        List<BannerData.Item> banners = null;

                        if (bannerData != null) {
                            banners = bannerData.banners;
                        }

                        if (banners != null) {
                            // Show one randomly picked banner
                            int index = (int) (Math.random() * banners.size());
                            BannerData.Item banner = banners.get(index);

                            GlideApp.with(mBanner)
                                    .load(banner.banner)
                                    .into(mBanner);

                            // The tag lets onClick open the matching BannerDialog; until a banner
                            // loads, a click does nothing.
                            mBanner.setTag(R.id.banner_item, banner);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 3:
                    // Connection and name changes both restart the one-minute poll so the status
                    // catches up.
                    onDeviceChecked();
                    break;

                case 4:
                    onDeviceChecked();
                    break;

                case 5:
                    Intent intent = getLastIntent();
                    // A missing extra counts as STATE_OFF; transitional states such as turning on
                    // are ignored, and the poll restarts only once a device list is known.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                        case BluetoothAdapter.STATE_OFF:
                            if (isFilterInitialized) {
                                onDeviceChecked();
                            }
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * One listener for all checkboxes, clicks and seek bars; each method branches on which view
     * raised the event.
     */
    private class PreferenceEvent implements CheckBox.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == mEnable) {
                Pot.INSTANCE.setEnabled(isChecked);
            } else if (buttonView == mScreenOff) {
                Pot.INSTANCE.setScreenOffSpeech(isChecked);
            } else if (buttonView == mAlertEnable) {
                Pot.INSTANCE.setAlertEnable(isChecked);

                // Turning alerts on with no sound chosen opens the sound picker right away.
                if (isChecked &&
                        Pot.INSTANCE.getSound() == null &&
                        mSoundPlayer != null) {
                    mSoundPlayer.openDialog(PreferenceActivity.this);
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v == mAppsOpenButton) {
                mApps.performClick();
            } else if (v == mDeviceList) {
                // Shows the loading dialog and requests the device list; the result arrives in
                // ActionReceiver case 0.
                refreshDevices();
            } else if (v == mDeviceSetting) {
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            } else if (v == mListenSetting) {
                NotificationUtil.requestListen(PreferenceActivity.this, REQUEST_LISTEN_NOTIFICATION);
            } else if (v == mBanner) {
                // The instanceof check covers a banner that has not loaded yet, when the tag is
                // absent.
                if (mBanner.getTag(R.id.banner_item) instanceof BannerData.Item) {
                    BannerData.Item banner = (BannerData.Item) mBanner.getTag(R.id.banner_item);
                    BannerDialog bannerDialog = new BannerDialog(PreferenceActivity.this, banner);
                    bannerDialog.show();
                }
            } else if (v == mSpams) {
                new SpamFilterDialog(PreferenceActivity.this).show();
            } else if (v == mAlertList) {
                if (mSoundPlayer != null) {
                    mSoundPlayer.openDialog(PreferenceActivity.this);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is in milliseconds, shown as seconds starting from one
            int[] times = toHMS(1000 + progress);
            String alertTime = String.format(Locale.ENGLISH, "%02d", times[2]);
            mAlertTime.setText(getString(R.string.pref_alert_time, alertTime));
        }

        /**
         * Returns {hours, minutes, seconds}. For example, 3725000 ms is 3725 s, giving h = 1, a
         * remainder of 125, s = 5 and m = 2.
         */
        private int[] toHMS(long time) {
            long second = time / 1000;

            int h = (int) (second / 3600);
            int m = (int) (second % 3600);
            int s = m % 60;

            m = m / 60;

            return new int[]{h, m, s};
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar == mVolume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            } else if (seekBar == mAlertTimeSeek) {
                Pot.INSTANCE.setSoundTime(seekBar.getProgress());
            }
        }
    }

    // Re-checks the device connection every 2.5 seconds for one minute
    private class DeviceRefreshTimer extends CountDownTimer {

        /**
         * True from run until stop or onFinish; onCheckChanged reads it to choose the "checking"
         * status.
         */
        private boolean isProgress = false;

        private DeviceRefreshTimer() {
            // Total length 60000 ms and tick interval 2500 ms.
            super(1000 * 60, 2500);
        }

        private boolean isProgress() {
            return isProgress;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            isProgress = true;
            Timber.d("%d", millisUntilFinished);
            refresh();
        }

        @Override
        public void onFinish() {
            isProgress = false;
            refresh();
        }

        private void run() {
            // Set before start so an onCheckChanged called straight after already sees polling as
            // active.
            isProgress = true;
            start();
        }

        private void stop() {
            // Cleared even when the timer was not running; cancel on an idle CountDownTimer has no
            // effect.
            isProgress = false;
            cancel();
        }

        /**
         * With no saved device names, each call fetches the list again, reusing any loading dialog
         * still showing. Otherwise it asks DeviceRefresher to refresh the connection profile.
         * isFilterInitialized is recomputed here, so it can flip back to false if the saved set
         * becomes empty.
         */
        private void refresh() {
            Set<String> deviceNames = Pot.INSTANCE.getDevices();
            isFilterInitialized = !CollectionUtil.isEmpty(deviceNames);

            if (isFilterInitialized) {
                DeviceRefresher.INSTANCE.refreshDeviceProfile(getApplicationContext(), false, null);
            } else {
                refreshDevices();
            }
        }
    }

}
