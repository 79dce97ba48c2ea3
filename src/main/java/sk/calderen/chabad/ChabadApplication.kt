package sk.calderen.chabad

import android.app.Application

import dagger.hilt.android.HiltAndroidApp

/**
 *   Main Application class
 */
@HiltAndroidApp
class ChabadApplication : Application() {
    override fun onCreate() {
        // Hilt performs member injection inside super.onCreate, so it must run first.
        super.onCreate()
    }
}
