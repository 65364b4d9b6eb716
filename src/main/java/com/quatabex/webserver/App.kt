/*
 * Sets up process-wide state when the app starts: it keeps the first App instance, installs
 * multidex, attaches ExceptionTracer and initializes DBConnector.
 */
package com.quatabex.webserver

import android.app.Application
import androidx.multidex.MultiDex
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.database.DBConnector

class App : Application() {

	companion object {
		var instance: App? = null
	}

	override fun onCreate() {
		super.onCreate()
		if (instance == null) instance = this
		MultiDex.install(this)
		ExceptionTracer.attach(this)
		DBConnector.initialize(this)
	}
}
