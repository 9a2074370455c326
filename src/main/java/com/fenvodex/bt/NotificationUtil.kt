/*
 * Checks whether this app is among the enabled notification listeners, and opens the system
 * settings screen where the user can grant that access.
 */
package com.fenvodex.bt

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

class NotificationUtil {

	companion object {

		@JvmStatic
		fun isListenAllowed(context: Context): Boolean {
			// The match is by package name, so any enabled listener service in this package counts
			// as allowed.
			val sets = NotificationManagerCompat.getEnabledListenerPackages(context)
			val ownPackageName = context.packageName
			return sets.contains(ownPackageName)
		}

		@JvmStatic
		fun requestListen(activity: Activity, requestCode: Int) {
			val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
			activity.startActivityForResult(intent, requestCode)
		}
	}
}
