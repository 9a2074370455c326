/*
 * Listens to posted notifications and hands each one's package, trimmed title and trimmed text to
 * an AccessNotification. The service also passes its own lifecycle calls on to that object.
 * onCreate builds the AccessNotification before the listener callbacks use it, and onDestroy
 * passes teardown on.
 */
package com.fenvodex.bt

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.fenvodex.bt.listen.AccessNotification

class ListenNotificationService : NotificationListenerService() {

	private var mAccessNotification: AccessNotification? = null

	override fun onCreate() {
		super.onCreate()

		mAccessNotification = AccessNotification(this)
		mAccessNotification?.onCreate()
	}

	override fun onDestroy() {
		super.onDestroy()
		mAccessNotification?.onDestroy()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		mAccessNotification?.onStartCommand(intent, flags, startId)
		return super.onStartCommand(intent, flags, startId)
	}

	override fun onNotificationPosted(sbn: StatusBarNotification?) {
		if (sbn == null) return
		val packageName = sbn.packageName ?: return
		val notification = sbn.notification ?: return

		val extras = notification.extras
		// An empty title or text is turned into null, so it is treated the same as a missing one
		// and the notification is skipped at the check below.
		var title = extras.getCharSequence(Notification.EXTRA_TITLE).let { if (it == null || it.isEmpty()) null else it }
		var text = extras.getCharSequence(Notification.EXTRA_TEXT).let { if (it == null || it.isEmpty()) null else it }
		// tryIt gives null if the conversion throws. A title that is only whitespace trims to an
		// empty string, which is not null and still gets through.
		var notifyTitle = tryIt { title?.toString()?.trim() }
		var notifyText = tryIt { text?.toString()?.trim() }
		if (notifyTitle == null || notifyText == null) return

		mAccessNotification?.checkNotification(applicationContext, packageName, notifyTitle, notifyText)
	}

	override fun onNotificationRemoved(sbn: StatusBarNotification?) {
	}
}
