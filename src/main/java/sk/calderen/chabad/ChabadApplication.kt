/*
 * Declares the Hilt application entry point, and its onCreate only defers to the generated base
 * class.
 */
package sk.calderen.chabad

import dagger.hilt.android.HiltAndroidApp

/**
 *   Main Application class
 */
@HiltAndroidApp
class ChabadApplication : Hilt_ChabadApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}
