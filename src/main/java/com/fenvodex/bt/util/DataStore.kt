/*
 * Holds shared broadcast action and argument keys, plus helpers that read app resources and relay
 * network results. The refresh calls hand Api results to XReceiver.send under a fixed action, and
 * send false on failure. The app name and package lists are read once from resources when the
 * object first initializes, so Application.context must be ready by then.
 */
package com.fenvodex.bt.util

import android.content.Context
import android.content.res.Resources

import com.fenvodex.bt.Application
import com.fenvodex.bt_reader.R

object DataStore {

    const val ACTION_BANNERS = "ACTION_BANNERS"
    const val ACTION_DEVICES = "ACTION_DEVICES"

    const val ACTION_DEVICE_CONNECTION_PREF = "ACTION_DEVICE_CONNECTION_PREF"
    const val ACTION_DEVICE_CONNECTION_SERVICE = "ACTION_DEVICE_CONNECTION_SERVICE"

    const val ACTION_TTS_CONFIG = "ACTION_TTS_CONFIG"
    const val ACTION_CANCEL_TTS = "action_cancel_tts"

    const val ARG_BT_DISABLED = "ARG_BT_DISABLED"
    const val ARG_BT_NOT_FOUND = "ARG_BT_NOT_FOUND"

    // Looks up the string array resource named after the package with its dots removed;
    // returns an empty list when there is none.
    fun getAppParentPackages(pkg: CharSequence): List<String> {
        return try {
            // Removes every dot, so "com.example.app" becomes the resource name "comexampleapp".
            val regex = Regex("[\\.]")
            val resources = Application.context.resources
            // An unknown name gives id 0, so getStringArray throws and the catch returns an empty
            // list.
            val resId = resources.getIdentifier(
                pkg.toString().replace(regex, ""),
                "array",
                Application.context.packageName
            )
            resources.getStringArray(resId).toList()
        } catch (e: Exception) {
            arrayListOf()
        }
    }

    fun refreshBanners(context: Context) {
        Api.banner({ data ->
            XReceiver.send(context, ACTION_BANNERS, data)
        }, {
            // Failure sends false under the same action as success, so receivers must tell a
            // payload apart from false.
            XReceiver.send(context, ACTION_BANNERS, false)
        })
    }

    fun refreshDevices(context: Context) {
        Api.device({ data ->
            XReceiver.send(context, ACTION_DEVICES, data)
        }, {
            XReceiver.send(context, ACTION_DEVICES, false)
        })
    }

    val appNames: List<String>
    val appPackages: List<String>

    init {
        val resources = Application.context.resources
        appNames = resources.getStringArray(R.array.pref_apps_title).toList()
        appPackages = resources.getStringArray(R.array.pref_apps_package).toList()
    }
}
