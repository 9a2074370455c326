/*
 * Keeps a weak reference to the application context for static access through context, and starts
 * Crashlytics through Fabric when the application is created.
 */
package com.fenvodex.bt

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import java.lang.ref.WeakReference

class Application : MultiDexApplication() {

	override fun onCreate() {
		super.onCreate()
		CONTEXT = WeakReference(applicationContext)

		Fabric.with(this, Crashlytics())
	}

	companion object {

		private var CONTEXT: WeakReference<Context>? = null

		/**
		 * Throws a NullPointerException if read before onCreate sets the reference or after the
		 * referent is cleared.
		 */
		@JvmStatic
		val context: Context
			get() = CONTEXT!!.get()!!
	}
}
