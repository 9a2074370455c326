/*
 * Turns any incoming broadcast into a start request to ListenNotificationService with action
 * ACTION_CANCEL_TTS; the received intent's action and extras are not passed along.
 */
package com.fenvodex.bt.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenvodex.bt.ListenNotificationService
import com.fenvodex.bt.util.DataStore

class CancelLabReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent ends handling without starting anything.
        context ?: return
        intent ?: return
        val serviceIntent = Intent(context, ListenNotificationService::class.java)
        serviceIntent.action = DataStore.ACTION_CANCEL_TTS
        context.startService(serviceIntent)
    }
}
