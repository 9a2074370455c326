package com.fenvodex.bt.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable

/**
 * Base of the app's receivers. send() broadcasts to this app only; onReceive hands the action, the
 * parcelable, the success flag and the string arguments to onActionReceived, also for system
 * broadcasts, which carry none of them.
 */
abstract class XReceiver : BroadcastReceiver() {

    private var lastIntent: Intent? = null

    /**
     * The intent being handled, for extras that onActionReceived does not pass on.
     */
    fun getLastIntent(): Intent? = lastIntent

    override fun onReceive(context: Context, intent: Intent) {
        lastIntent = intent
        @Suppress("DEPRECATION")
        onActionReceived(intent.action, intent.getParcelableExtra(EXTRA_DATA),
                intent.getBooleanExtra(EXTRA_SUCCESS, false), intent.getStringArrayExtra(EXTRA_ARGS))
    }

    protected abstract fun onActionReceived(action: String?, data: Parcelable?, success: Boolean, args: Array<String>?)

    companion object {

        private const val EXTRA_DATA = "XReceiver.data"
        private const val EXTRA_SUCCESS = "XReceiver.success"
        private const val EXTRA_ARGS = "XReceiver.args"

        /**
         * Sends data as a success.
         */
        @JvmStatic
        fun send(context: Context, action: String, data: Parcelable?) = send(context, action, data, true)

        @JvmStatic
        fun send(context: Context, action: String, success: Boolean) = send(context, action, null, success)

        @JvmStatic
        fun send(context: Context, action: String, data: Parcelable?, success: Boolean, vararg args: String?) {
            val intent = Intent(action).setPackage(context.packageName)
                    .putExtra(EXTRA_DATA, data)
                    .putExtra(EXTRA_SUCCESS, success)
                    .putExtra(EXTRA_ARGS, args)
            context.sendBroadcast(intent)
        }
    }
}
