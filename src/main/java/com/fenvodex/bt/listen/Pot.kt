/*
 * Holds the reader's settings in Prefs under fixed keys. Each property reads and writes straight
 * through to Prefs on every access. The only in-memory state is the cached list of rate choices.
 * Pitch and rate turn a stored -1.0 into 1.0. The spam and sound objects are stored as Gson JSON
 * strings, and any parse failure reads back as null. ReadFilter and DeviceRefresher read these
 * values on every check, so a change takes effect on their next call.
 */
package com.fenvodex.bt.listen

import android.annotation.SuppressLint
import com.fenvodex.bt.Application
import com.fenvodex.bt.json.SoundData
import com.fenvodex.bt.json.SpamData
import com.fenvodex.bt.util.Api
import com.fenvodex.bt.util.Prefs
import com.fenvodex.bt_reader.R

object Pot {

    private const val KEY_ENABLED = "KEY_ENABLED"
    private const val KEY_ENGINE = "KEY_ENGINE"
    private const val KEY_LANGUAGE = "KEY_LANGUAGE"
    private const val KEY_PITCH = "KEY_PITCH"
    private const val KEY_RATE = "KEY_RATE"

    private const val KEY_SCREEN_OFF = "KEY_SCREEN_OFF"
    private const val KEY_DEVICES = "KEY_DEVICES"
    private const val KEY_APPS = "KEY_APPS"
    private const val KEY_SPAMS = "KEY_SPAMS"
    private const val KEY_SOUND = "KEY_SOUND"
    private const val KEY_SOUND_ENABLE = "KEY_SOUND_ENABLE"
    private const val KEY_SOUND_TIME = "KEY_SOUND_TIME"

    /**
     * Defaults to true when never stored. The other flags use getBoolean without an explicit
     * default.
     */
    var isEnabled: Boolean
        get() = Prefs.getInstance().getBoolean(KEY_ENABLED, true)
        set(enabled) = Prefs.getInstance().put(KEY_ENABLED, enabled)

    var isScreenOffSpeech: Boolean
        get() = Prefs.getInstance().getBoolean(KEY_SCREEN_OFF)
        set(screenOff) = Prefs.getInstance().put(KEY_SCREEN_OFF, screenOff)

    var isAlertEnable: Boolean
        get() = Prefs.getInstance().getBoolean(KEY_SOUND_ENABLE)
        set(enable) = Prefs.getInstance().put(KEY_SOUND_ENABLE, enable)

    var engine: String?
        get() = Prefs.getInstance().getString(KEY_ENGINE)
        set(engine) = Prefs.getInstance().put(KEY_ENGINE, engine)

    var language: String?
        get() = Prefs.getInstance().getString(KEY_LANGUAGE)
        set(language) = Prefs.getInstance().put(KEY_LANGUAGE, language)

    var pitch: Float
        get() {
            // A stored -1.0 is treated as unset. A stored 1.5 is returned as is, while -1.0 comes
            // back as 1.0.
            var pitch = Prefs.getInstance().getFloat(KEY_PITCH)
            if (pitch == -1.0f) pitch = 1.0f
            return pitch
        }
        set(pitch) = Prefs.getInstance().put(KEY_PITCH, pitch)

    var rate: Float
        get() {
            var rate = Prefs.getInstance().getFloat(KEY_RATE)
            if (rate == -1.0f) {
                rate = 1.0f
            }
            return rate
        }
        set(rate) = Prefs.getInstance().put(KEY_RATE, rate)

    @SuppressLint("Recycle")
    fun getRateValues(): List<Float> {
        // Filled once from R.array.pref_rate_value and then reused, because mRateValues is only
        // assigned here. Entries that cannot be read as a float yield -2.0 and are skipped by the
        // rate > -2 test. A real value of -2 or less would be dropped too.
        if (mRateValues == null) {
            mRateValues = ArrayList()
            val typedArray = Application.context.resources.obtainTypedArray(R.array.pref_rate_value)
            for (i in 0 until typedArray.length()) {
                val rate = typedArray.getFloat(i, -2.0f)
                if (rate > -2) {
                    (mRateValues as ArrayList<Float>).add(rate)
                }
            }
            typedArray.recycle()
        }
        return mRateValues!!
    }

    private var mRateValues: List<Float>? = null

    /**
     * Uses exact Float equality, so a stored rate that is not one of the listed values gives -1.
     * For example, 1.0 gives -1 if 1.0 is missing from the array.
     */
    fun getRatesIndex(): Int {
        return getRateValues().indexOf(rate)
    }

    /**
     * Name fragments that DeviceRefresher matches against connected device names, ignoring case.
     */
    var devices: Set<String>?
        get() = Prefs.getInstance().getSet(KEY_DEVICES)
        set(devicesName) = Prefs.getInstance().put(KEY_DEVICES, devicesName)

    /**
     * App display names that ReadFilter.filterApps compares with entries of DataStore.appNames.
     */
    var apps: Set<String>?
        get() = Prefs.getInstance().getSet(KEY_APPS)
        set(appsName) = Prefs.getInstance().put(KEY_APPS, appsName)

    var spams: SpamData?
        get() {
            val spams = Prefs.getInstance().getString(KEY_SPAMS)
            return try {
                // A missing or malformed string that makes Gson throw reads back as null instead
                // of failing the caller.
                Api.GSON.fromJson(spams, SpamData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        set(spams) {
            // Gson writes a null SpamData as the text "null", which parses back to null on the
            // next read.
            val string: String = Api.GSON.toJson(spams)
            Prefs.getInstance().put(KEY_SPAMS, string)
        }
    var sound: SoundData?
        get() {
            val soundData = Prefs.getInstance().getString(KEY_SOUND)
            return try {
                Api.GSON.fromJson(soundData, SoundData::class.java)
            } catch (e: Exception) {
                null
            }
        }
        set(sound) {
            // Same storage scheme as spams: the object is stored as JSON text and a null object
            // reads back as null.
            val string: String = Api.GSON.toJson(sound)
            Prefs.getInstance().put(KEY_SOUND, string)
        }

    /**
     * Defaults to 3000 when never stored.
     */
    var soundTime: Int
        get() = Prefs.getInstance().getInt(KEY_SOUND_TIME, 3000)
        set(time) = Prefs.getInstance().put(KEY_SOUND_TIME, time)

}
