/*
 * Supplies Hilt with one app-wide SharedPreferences store, opened from the application context
 * under a fixed name in private mode, so every injection point reads and writes the same store.
 */
package sk.calderen.chabad.di.application

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
class SharedPreferencesModule {
    @Provides
    @Singleton
    fun provideSharedPreference(@ApplicationContext context: Context): SharedPreferences {
        return context.getSharedPreferences(
            "initialisation", Context.MODE_PRIVATE)
    }
}
