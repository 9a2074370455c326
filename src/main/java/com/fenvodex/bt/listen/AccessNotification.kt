/*
 * Speaks text with a text-to-speech engine, or plays an alert sound file instead, when its
 * receiver gets a successful ACTION_DEVICE_CONNECTION_SERVICE broadcast carrying text. onCreate
 * must run first: it builds the TTS manager, sound player, channel, receiver and call listener.
 * onDestroy tears these down and sets a flag that turns later speech requests into no-ops. While
 * speaking, the class holds transient audio focus and shows a notification whose tap sends
 * ACTION_CANCEL_TTS. A finished utterance, that cancel action, or a ringing or active call each
 * release focus and remove the notification.
 */
package com.fenvodex.bt.listen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Parcelable
import android.speech.tts.TextToSpeech
import android.speech.tts.TextToSpeech.Engine
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.fenvodex.bt.PreferenceActivity
import com.fenvodex.bt.receiver.CancelLabReceiver
import com.fenvodex.bt.util.DataStore
import com.fenvodex.bt.util.ManageTTS
import com.fenvodex.bt.util.SimpleUtteranceListener
import com.fenvodex.bt.util.SoundPlayer
import com.fenvodex.bt.util.XReceiver
import com.fenvodex.bt_reader.R

import java.io.File
import java.util.HashMap

import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
class AccessNotification(private val context: Context) : TextToSpeech.OnInitListener {

    private var mTTS: TextToSpeech? = null
    private var mSoundPlayer: SoundPlayer? = null
    /**
     * Kept between request and abandon so the same object reaches abandonAudioFocusRequest on API
     * 26+; null means no focus is held through that path.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    private var mManageTTS: ManageTTS? = null
    /**
     * Ignores focus changes, so losing focus never stops speech here; the same instance identifies
     * the request when focus is abandoned before API 26.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { }

    /**
     * Checked first in speech, so broadcasts that arrive after teardown are dropped instead of
     * reaching the nulled TTS manager.
     */
    private var isDestroyed = false
    private var receiver: ActionReceiver? = null
    /**
     * Undoes what speech set up once an utterance finishes: focus and notification; the engine is
     * left as is.
     */
    private val ttsUtteranceListener = object : SimpleUtteranceListener() {
        override fun onFinished(utteranceId: String) {
            abandonAudioFocus()
            cancelTtsNotification()
        }
    }

    fun onCreate() {
        isDestroyed = false

        mManageTTS = ManageTTS(context, this)
        mSoundPlayer = SoundPlayer(context)
        mTTS = mManageTTS!!.getTTS(Pot.engine)
        makeChannels()

        // Repeated onCreate calls keep a single registration, since the field is cleared only in
        // onDestroy.
        if (receiver == null) {
            val filter = IntentFilter()
            filter.addAction(DataStore.ACTION_DEVICE_CONNECTION_SERVICE)
            receiver = ActionReceiver()
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    fun onDestroy() {
        Timber.d("onDestroy: ")


        // Wrapped so that a failure here cannot stop the rest of the teardown below.
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE)
        } catch (e: Exception) {
        }

        isDestroyed = true
        mManageTTS?.shutdownTTS()
        mManageTTS = null
        mSoundPlayer?.release()
        mSoundPlayer = null

        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver)
                receiver = null
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Stops only the engine that is currently held; the cancel action and the call listener clear
     * focus and the notification themselves.
     */
    fun cancelTTS() {
        mTTS?.apply {
            if (isSpeaking) {
                stop()
            }
        }
    }

    /**
     * Only CHANNEL_TTS gets styling, and any other id returns a bare builder; these settings also
     * keep the notification silent on pre-O devices, where channels do not apply.
     */
    private fun builder(context: Context, channel: String): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channel)
        when (channel) {
            CHANNEL_TTS -> builder.apply builder@{
                setColor(ContextCompat.getColor(context, R.color.connected))
                setPriority(NotificationCompat.PRIORITY_MIN)
                setDefaults(0)
                setSmallIcon(R.drawable.ic_tts_notification)
                setAutoCancel(true)
                setSound(null)
                setVibrate(LongArray(0))
            }
        }

        return builder
    }

    /**
     * Does nothing below API 26. Every existing channel is deleted before the TTS channel is
     * created, so any other channel this app had is removed.
     */
    private fun makeChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return


        // Recreate the channels unless the TTS channel is the only one present
        val recreate: Boolean = if (!manager.notificationChannels.isNullOrEmpty()) {
            // For example, [channel_tts] alone gives false and returns early; [channel_tts, other]
            // gives true, so both are deleted and the TTS channel is recreated.
            manager.notificationChannels.any {
                it?.id != CHANNEL_TTS
            }
        } else {
            true
        }

        if (!recreate) {
            return
        }

        manager.notificationChannels?.forEach {
            manager.deleteNotificationChannel(it.id)
        }

        val channelTTS = NotificationChannel(CHANNEL_TTS, context.getString(R.string.tts_notification_title), NotificationManager.IMPORTANCE_LOW)
        channelTTS.apply {
            setSound(null, null)
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
        }
        manager.createNotificationChannels(listOf(channelTTS))
    }

    /**
     * Tapping the notification broadcasts ACTION_CANCEL_TTS to CancelLabReceiver;
     * FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
     */
    private fun showTtsNotification() {
        val intent = Intent(context, CancelLabReceiver::class.java)
        intent.action = DataStore.ACTION_CANCEL_TTS

        val title: String = context.getString(R.string.tts_notification_title)
        val content: String = context.getString(R.string.tts_notification_content)

        val builder = builder(context, CHANNEL_TTS).apply {
            setTicker(title)
            setContentTitle(title)
            setContentText(content)
            setContentIntent(
                PendingIntent.getBroadcast(context, 102, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
        }

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Id 101 is shared with cancelTtsNotification, so each new utterance replaces the previous
        // notification and a single cancel removes it.
        manager.notify(101, builder.build())
    }

    private fun cancelTtsNotification() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        manager.cancel(101)
    }

    /**
     * On API 26+ this abandons focus only if a request is held, then clears it so the next request
     * builds a fresh one.
     */
    private fun abandonAudioFocus() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
                audioFocusRequest = null
            }
        } else {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    /**
     * On API 26+ a new request is made only when none is held; older versions request focus on
     * every call.
     */
    private fun requestAudioFocus() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                val playbackAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(audioFocusChangeListener)
                        .build()

                audioManager.requestAudioFocus(audioFocusRequest!!)
            }
        } else {
            audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    /**
     * Null intents and intents without an action are ignored, and other actions are only logged.
     */
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int) {
        if (intent == null) {
            return
        }

        val action = intent.action ?: return

        Timber.d("onStartCommand: %s", action)

        when (action) {
            DataStore.ACTION_TTS_CONFIG -> mTTS = mManageTTS?.getTTS(Pot.engine)
            DataStore.ACTION_CANCEL_TTS -> {
                cancelTTS()
                abandonAudioFocus()
                cancelTtsNotification()
            }
        }
    }

    override fun onInit(status: Int) {
        Timber.d("onInit: %s", status)
    }

    /**
     * The filters run in order, and any false result ends the call; the text checked and passed on
     * is, for example, "Hi : See you" for the title "Hi" and the content "See you".
     */
    fun checkNotification(context: Context, pkg: CharSequence?, title: String, content: String) {
        if (ReadFilter.filterApps(pkg).not()) {
            return
        }

        val word = "$title : $content"

        if (ReadFilter.filterWord(word).not()) {
            return
        }

        if (ReadFilter.filterConfigs(context).not()) {
            return
        }

        DeviceRefresher.refreshDeviceProfile(context, true, word)
    }

    /**
     * Needs onCreate first, because of the non-null assertions. If alerts are on and Pot.sound
     * names an existing file, that file plays instead of speech; a missing file or any exception
     * falls through to speech.
     */
    private fun speech(input: String?) {
        if (isDestroyed) {
            return
        }

        var text = input ?: return

        if (text.isEmpty()) {
            return
        }

        if (Pot.isAlertEnable) {
            try {
                val soundData = Pot.sound

                if (soundData != null) {
                    val originalFile = File(soundData.data)

                    if (originalFile.exists()) {
                        mSoundPlayer!!.play(originalFile)
                        Timber.e("DEBUG 12. 음성 출력 대신 알림음이 실행되었습니다. : %s", originalFile)
                        return
                    }
                }
            } catch (ignored: Exception) {
            }
            Timber.d("DEBUG 12. 알림음이 활성화되어 있으나 실행 가능한 알림음이 없습니다.")
        } else {
            Timber.d("DEBUG 12. 알림음만 재생하기 기능이 활성화 되어 있지 않습니다.")
        }

        // The engine, language, pitch and rate are read from Pot on every call, and the listener
        // is bound to that engine before speaking.
        mTTS = mManageTTS!!.getTTS(Pot.engine).also {
            ttsUtteranceListener.initialize(it)

            val locale = PreferenceActivity.getLocaleFromString(Pot.language)

            // When the locale has no voice data, the lang_not_support string is spoken in place of
            // the text.
            when (it.setLanguage(locale)) {
                TextToSpeech.LANG_NOT_SUPPORTED,
                TextToSpeech.LANG_MISSING_DATA -> text = context.getString(R.string.lang_not_support)
            }

            val pitch = Pot.pitch
            val speed = Pot.rate

            it.setPitch(pitch)
            it.setSpeechRate(speed)


            // The class name is the utterance id, so every utterance shares one id.
            val speechHash = HashMap<String, String>().apply {
                put(Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL.toString())
                put(Engine.KEY_PARAM_UTTERANCE_ID, this@AccessNotification.javaClass.simpleName)
            }


            // QUEUE_FLUSH drops whatever is still queued or speaking, so only the newest message
            // is heard.
            val res = it.speak(String.format("%s \n ", text), TextToSpeech.QUEUE_FLUSH, speechHash)

            // Focus is requested only on SUCCESS, but the notification is shown either way.
            if (res == TextToSpeech.SUCCESS) {
                requestAudioFocus()
            }
            showTtsNotification()
        }

        Timber.d("DEBUG 13. 음성 재생이 실행되었습니다. - 텍스트 : %s", text)

    }

    @Suppress("unused")
    private inner class ActionReceiver : XReceiver() {

        /**
         * Only successful broadcasts with at least one argument trigger speech, and only the first
         * argument is spoken.
         */
        override fun onActionReceived(action: String?, data: Parcelable?, success: Boolean, args: Array<String>?) {

            when (action) {
                DataStore.ACTION_DEVICE_CONNECTION_SERVICE -> {
                    args?.let {
                        if (it.isNotEmpty() and success) {
                            speech(it[0])
                        }
                    }
                }
            }
        }
    }

    /**
     * Ringing and off-hook both stop speech, release focus and drop the notification; idle only
     * logs, so speech does not resume after a call.
     */
    private val callStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> Timber.d("onCallStateChanged: CALL_IDLE")
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> {
                    Timber.d("onCallStateChanged: CALLING")

                    cancelTTS()
                    abandonAudioFocus()
                    cancelTtsNotification()
                }
            }
        }
    }

    companion object {
        private const val CHANNEL_TTS = "channel_tts"
    }
}
