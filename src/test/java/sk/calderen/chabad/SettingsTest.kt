/*
 * Tests the settings through Robolectric: the language choice, the candle-lighting reminder and
 * its alarm, and the boot receiver that sets the alarm again. Checks read the app's initialisation
 * SharedPreferences and the shadowed AlarmManager. Tests store keys before launch and then watch
 * locale, candlesAlarm, candles_date and candles_text change. The extension helpers act on
 * whichever MainActivity StandIns.launch returned. Both openSettings and firstBookSection start
 * from the menu, and firstBookSection ends there again through backToMenu. Waits use
 * StandIns.idleUntil, with long limits where a candle-lighting time has to be fetched.
 */
package sk.calderen.chabad

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.calderen.chabad.notifications.RebootBroadcastReceiver
import sk.calderen.chabad.ui.BookFragment
import sk.calderen.chabad.ui.MainActivity
import sk.calderen.chabad.ui.MenuFragment
import sk.calderen.chabad.ui.SettingsFragment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preference file shared with the app; its keys are written directly to set up state and
     * read to inspect it.
     */
    private val prefs get() = app.getSharedPreferences("initialisation", Context.MODE_PRIVATE)
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)

    /**
     * Extension functions so that each helper can run on whichever activity a launch returned.
     */
    private fun MainActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun MainActivity.openSettings() {
        findViewById<View>(R.id.settingsButton).performClick()
        assertTrue(StandIns.idleUntil { screen() is SettingsFragment && findViewById<View>(R.id.languageGroup) != null })
    }

    private fun MainActivity.backToMenu() {
        onBackPressed()
        assertTrue(StandIns.idleUntil { screen() is MenuFragment && findViewById<View>(R.id.settingsButton) != null })
    }

    /** The first section title of the prayer book's full table of contents. */
    private fun MainActivity.firstBookSection(): String {
        findViewById<View>(R.id.bookButton).performClick()
        assertTrue(StandIns.idleUntil { screen() is BookFragment && findViewById<View>(R.id.switchNowAll) != null })
        // Setting isChecked fires the switch's change listener as a user toggle would, so the list
        // switches to the full table of contents.
        findViewById<SwitchCompat>(R.id.switchNowAll).isChecked = true
        val list = findViewById<RecyclerView>(R.id.chaptersList)
        assertTrue(StandIns.idleUntil { list.findViewHolderForAdapterPosition(0) != null })
        val text = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.text1).text.toString()
        backToMenu()
        return text
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The user leaves the app and comes back. */
    private fun MainActivity.pauseAndResume() {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        instrumentation.callActivityOnPause(this)
        // Pausing and then resuming is the point at which these tests expect the reminder to be
        // checked again.
        instrumentation.callActivityOnResume(this)
    }

    /**
     * Parses the date and time in the default zone; parse stops after the pattern, so an offset
     * suffix is ignored, and a value ending 19:47:00+02:00 reads as 19:47 local time.
     */
    private fun millis(date: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date)!!.time

    /** Where MenuFragment stores the device's location (Budapest). */
    private fun storeLocation() {
        // commit writes at once rather than in the background, so the values are in place before
        // launch.
        prefs.edit().putFloat("latitude", 47.4979f).putFloat("longitude", 19.0402f)
            .putString("locationName", "Budapest").commit()
    }

    @Test
    fun languageSwitchChangesTheScreensAndSurvivesARestart() {
        var main = StandIns.launch()
        main.openSettings()
        // Nothing stored: Hungarian.
        assertTrue(main.findViewById<RadioButton>(R.id.languageHungarian).isChecked)
        assertEquals("Gyertyagyújtási emlékeztető", main.text(R.id.candlesAlarmSwitch))
        main.findViewById<RadioButton>(R.id.languageEnglish).performClick()
        // The choice is stored as soon as the button is clicked, before any redraw.
        assertEquals("en", prefs.getString("locale", null))
        // Applied at once: the screen shows itself again in English.
        assertTrue(StandIns.idleUntil { main.text(R.id.candlesAlarmSwitch) == "Candle-lighting reminder" })
        main.backToMenu()
        // The book's first section shows that the change reaches other screens too.
        assertEquals("Morning prayers", main.firstBookSection())

        // A new launch reads the stored locale, so the menu starts in English.
        main = StandIns.launch()
        assertEquals("Prayer book", main.findViewById<View>(R.id.bookButton).findViewById<TextView>(R.id.menuButtonLabel).text.toString())
        main.openSettings()
        assertTrue(main.findViewById<RadioButton>(R.id.languageEnglish).isChecked)
        main.findViewById<RadioButton>(R.id.languageHungarian).performClick()
        assertEquals("hu", prefs.getString("locale", null))
        main.backToMenu()
        assertEquals("Imakönyv", main.findViewById<View>(R.id.bookButton).findViewById<TextView>(R.id.menuButtonLabel).text.toString())
        assertEquals("Reggeli imádság", main.firstBookSection())
    }

    @Test
    fun reminderOnSetsTheAlarmAtTheNextCandleLighting() {
        storeLocation()
        val main = StandIns.launch()
        main.openSettings()
        assertEquals("Budapest", main.text(R.id.locationName))
        val switch = main.findViewById<SwitchCompat>(R.id.candlesAlarmSwitch)
        // The reminder starts off because candlesAlarm is not stored.
        assertFalse(switch.isChecked)

        // Reminder off: a resume asks nothing and sets nothing.
        main.pauseAndResume()
        // Two seconds without candles_date appearing shows that no fetch ran while the reminder is
        // off.
        assertFalse(StandIns.idleUntil(2000) { prefs.contains("candles_date") })
        assertNull(alarmManager.nextAlarmClock)

        switch.performClick()
        assertTrue(prefs.getBoolean("candlesAlarm", false))
        main.pauseAndResume()
        // The switch takes effect at the next resume, which fetches the time, hence the 20-second
        // limit.
        assertTrue(StandIns.idleUntil(20000) { alarmManager.nextAlarmClock != null })
        val date = prefs.getString("candles_date", null)!!
        assertTrue(prefs.getString("candles_text", null)!!.startsWith("Candle lighting: "))
        assertEquals(millis(date), alarmManager.nextAlarmClock.triggerTime)
        // The next candle lighting from tomorrow on, within the week.
        val ahead = millis(date) - System.currentTimeMillis()
        // A nine-day bound allows for the search starting tomorrow plus up to a week, whatever
        // weekday the test runs on.
        assertTrue(ahead > 0 && ahead < TimeUnit.DAYS.toMillis(9))
    }

    @Test
    fun alarmNotifiesAndTheNextResumeSetsOnlyANewDate() {
        storeLocation()
        // The reminder is on before launch, so launching alone sets the alarm.
        prefs.edit().putBoolean("candlesAlarm", true).commit()
        val main = StandIns.launch()
        assertTrue(StandIns.idleUntil(20000) { alarmManager.nextAlarmClock != null })
        val date = prefs.getString("candles_date", null)!!
        val text = prefs.getString("candles_text", null)!!

        val shadowAlarms = shadowOf(alarmManager)
        // single fails unless exactly one alarm is scheduled.
        shadowAlarms.fireAlarm(shadowAlarms.scheduledAlarms.single())
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertTrue(StandIns.idleUntil { shadowOf(notifications).allNotifications.isNotEmpty() })
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("SynaGo", notification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("SynaGo").importance)
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // After notifying, candles_text becomes finished, which marks that date as fired.
        assertEquals("finished", prefs.getString("candles_text", null))

        // From tomorrow the same candle lighting comes back: it already fired, so no new alarm.
        main.pauseAndResume()
        // The same fetched date with the finished text: no alarm appears within three seconds.
        assertFalse(StandIns.idleUntil(3000) { alarmManager.nextAlarmClock != null })
        assertEquals("finished", prefs.getString("candles_text", null))

        // A fired reminder of an earlier date: the fetched date differs, so it is set.
        prefs.edit().putString("candles_date", "2020-01-03T15:48:00+01:00").commit()
        main.pauseAndResume()
        assertTrue(StandIns.idleUntil(20000) { alarmManager.nextAlarmClock != null })
        // The fetched date replaces the older one and the alarm is set for it.
        assertEquals(date, prefs.getString("candles_date", null))
        assertEquals(millis(date), alarmManager.nextAlarmClock.triggerTime)

        // Once that fired, the reminder for another place is set, and its alarm tells of that place's time.
        shadowAlarms.fireAlarm(shadowAlarms.scheduledAlarms.single())
        assertTrue(StandIns.idleUntil { prefs.getString("candles_text", null) == "finished" })
        // New coordinates give another candle-lighting text; the test waits for candles_text to
        // leave finished, not for an alarm.
        prefs.edit().putFloat("latitude", 31.7683f).putFloat("longitude", 35.2137f).commit()
        main.pauseAndResume()
        assertTrue(StandIns.idleUntil(20000) { prefs.getString("candles_text", null) != "finished" })
        val otherText = prefs.getString("candles_text", null)!!
        assertTrue(otherText != text)
        shadowAlarms.fireAlarm(shadowAlarms.scheduledAlarms.single())
        assertTrue(StandIns.idleUntil { prefs.getString("candles_text", null) == "finished" })
        // The last notification, not the first, carries the new place's text.
        assertEquals(otherText, shadowOf(notifications).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun rebootSetsAPendingReminderAgain() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // The manifest registers the receiver for the system's boot broadcast.
        assertTrue(app.packageManager.queryBroadcastReceivers(boot, 0)
            .any { it.activityInfo.name == RebootBroadcastReceiver::class.java.name })
        // No reminder was ever stored: nothing is set, and nothing fails.
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Exceptions thrown on this thread are collected instead of ending the test; the original
        // handler is restored in finally.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            app.sendBroadcast(boot)
            assertFalse(StandIns.idleUntil(1500) { alarmManager.nextAlarmClock != null })
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
        assertEquals(emptyList<Throwable>(), crashes)
        val date = "2030-05-03T19:47:00+02:00"
        // A stored reminder whose text is not finished is set again on boot at its stored time.
        prefs.edit().putString("candles_date", date).putString("candles_text", "Candle lighting: 19:47").commit()
        app.sendBroadcast(boot)
        assertTrue(StandIns.idleUntil { alarmManager.nextAlarmClock != null })
        assertEquals(millis(date), alarmManager.nextAlarmClock.triggerTime)

        // A reminder that already fired is not set again.
        alarmManager.cancel(shadowOf(alarmManager).scheduledAlarms.single().operation)
        // The finished text marks the reminder as already fired.
        prefs.edit().putString("candles_text", "finished").commit()
        app.sendBroadcast(boot)
        assertFalse(StandIns.idleUntil(1500) { alarmManager.nextAlarmClock != null })
    }
}
