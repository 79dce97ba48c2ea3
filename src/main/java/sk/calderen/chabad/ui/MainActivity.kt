/*
 * Hosts the app's fragments, starting with MenuFragment in fragment_container, and applies the
 * locale stored in the "initialisation" preferences on every create and resume, logging the choice
 * to Firebase Analytics. On resume, when the "candlesAlarm" setting is on and no pending candles
 * text is stored, it asks the Hebcal service for the next Shabbos items. It stores the first
 * "candles" item's date and title in the same preferences and schedules an alarm-clock broadcast
 * to AlarmReceiver for that time. Touch-down events also go to any CalendarFragment, and back
 * presses go to the first listed fragment type found before the activity's own handling.
 */
package sk.calderen.chabad.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.google.firebase.analytics.FirebaseAnalytics
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sk.calderen.chabad.R
import sk.calderen.chabad.model.pojo.HebcalItem
import sk.calderen.chabad.notifications.AlarmReceiver
import sk.calderen.chabad.notifications.data.EventInfo
import sk.calderen.chabad.rest.HebcalApi
import sk.calderen.chabad.rest.HebcalService

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Built on first use, which is the first candles lookup in getNextCandlesDate.
     */
    val hebcalService: HebcalApi by lazy { HebcalService.create() }

    /**
     * Assigned in onCreate before setLanguage runs, because setLanguage logs through it.
     */
    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        setLanguage()

        // Runs on every onCreate, whatever savedInstanceState holds, replacing any fragment
        // already in the container.
        val menuFragment = MenuFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_container, menuFragment)
        fragmentTransaction.commit()

    }

    override fun onResume() {
        super.onResume()

        // Reapplied on each resume, so a locale changed in preferences while paused takes effect;
        // each call also logs another analytics event.
        setLanguage()

        // When "candlesAlarm" is false or missing, nothing is fetched or scheduled.
        if (isCandlesActive()) {
            checkCandlesNotification()
        }

    }

    private fun checkCandlesNotification() {
        // A fetch happens only when no candles text is stored or the stored text is "finished".
        if (!hasCandlesNotification()) {
            getNextCandlesDate()
        }
    }

    /**
     * With the default empty calendarDate the query date is tomorrow; otherwise it is the parsed
     * date plus 4 days, so a Friday candle time queries the following Tuesday.
     */
    private fun getNextCandlesDate(calendarDate: String = "")
    {
        val calendar = Calendar.getInstance()

        val sharedPref = getSharedPreferences("initialisation", MODE_PRIVATE)

        // A stored locale of "en" (any case) sends "s" to the service. Any other value, or none, sends "hu".
        val lang: String = if (sharedPref.getString("locale", "hu")!!.compareTo("en", ignoreCase = true) == 0) "s" else "hu"

        // When no coordinates are stored, these fixed defaults are sent.
        val longitude = sharedPref.getFloat("longitude", 33.438953f)
        val latitude = sharedPref.getFloat("latitude", 47.93936f)
        // A zone ID starting with "Etc" is replaced by the first non-Etc ID from getAvailableIDs
        // with the same rules, returned early through return@let; if none matches, the original ID
        // is kept.
        val timezone: String = calendar.timeZone.id.let {
            if (it.startsWith("Etc")) {
                for (id in TimeZone.getAvailableIDs()) {
                    if (!id.startsWith("Etc")) {
                        if (calendar.timeZone.hasSameRules(TimeZone.getTimeZone(id))
                        ) {
                            return@let id
                        }
                    }
                }
            }
            it
        }

        // When calendarDate is given, this one-day shift is overwritten by setting calendar.time
        // below.
        calendar.add(Calendar.DATE, 1)

        if (calendarDate.isNotEmpty()) {

            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            simpleDateFormat.parse(calendarDate)?.let {
                calendar.time = it
            }

            calendar.add(Calendar.DATE, 4)
        }

        // MONTH is 0-based in Calendar, hence the +1; the request runs on the io scheduler and its
        // result is handled on the main thread.
        this.hebcalService
            .getNextShabbos(
                latitude,
                longitude,
                timezone,
                lang,
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1,
                calendar[Calendar.DATE]
            )
            .subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(
                { hebcalData ->
                    run {
                        // Only the first item whose category is "candles", ignoring case, is used;
                        // the loop breaks after it whether or not anything was stored.
                        val parshaList: List<HebcalItem> = hebcalData.items!!
                        for (parsha in parshaList) {
                            if (parsha.category.equals("candles", true)) {

                                val prefs = this@MainActivity.getSharedPreferences("initialisation", MODE_PRIVATE)

                                // Stores and schedules when the item's date differs from the
                                // stored one or the stored text is not "finished"; the same date
                                // with "finished" stored makes both tests false and nothing is
                                // scheduled.
                                if (!parsha.date.equals(prefs.getString("candles_date", ""), false) || !prefs.getString("candles_text", "").equals("finished", true)) {
                                    prefs.edit().apply {
                                        putString("candles_date", parsha.date)
                                        putString("candles_text", parsha.title)
                                        // commit writes synchronously, so the date and title are
                                        // stored before the alarm is set.
                                        commit()
                                    }

                                    setCandlesNotification(parsha)
                                }
                                break
                            }
                        }
                    }
                },

                { error ->
                    error.printStackTrace()
                })
    }

    private fun setCandlesNotification(parsha: HebcalItem) {
        // category, title and date must all be present; EventInfo carries them to AlarmReceiver as
        // the "event" extra.
        setAlarm(EventInfo(parsha.category!!, parsha.title!!, parsha.date!!))
    }

    private fun hasCandlesNotification(): Boolean {
        val sharedPref = getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        val candlesText = sharedPref.getString("candles_text", "")
        // The default "" gives false, as does "finished" in any case; any other non-empty text
        // counts as a pending notification.
        return (candlesText == null || candlesText.isNotEmpty()) && !candlesText.equals("finished", true)
    }

    private fun isCandlesActive(): Boolean {
        val sharedPref = getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        return sharedPref.getBoolean("candlesAlarm", false)
    }

    private fun setAlarm(eventInfo: EventInfo) {

        val alarmMgr = getSystemService(ALARM_SERVICE) as AlarmManager

        val alarmIntent = Intent(this, AlarmReceiver::class.java).apply {
            putExtra("event", eventInfo)
        }

        // Fires the broadcast to AlarmReceiver at the alarm time.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            1, alarmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val showIntent = Intent(this, MainActivity::class.java)

        // Show intent of the alarm clock, opening MainActivity.
        val pendingShowIntent =
            PendingIntent.getActivity(
                this,
                1,
                showIntent,
                PendingIntent.FLAG_IMMUTABLE
            )

        val dateFormatter = "yyyy-MM-dd'T'HH:mm:ss"
        val sdf = SimpleDateFormat(dateFormatter)
        // No zone is set on the format, so the text is read in the device's default time zone; its
        // epoch millis become the trigger time.
        val eventDate: Date = sdf.parse(eventInfo.date)

        // Both PendingIntents use request code 1. A new alarm with an equal PendingIntent replaces
        // the previous one, and FLAG_UPDATE_CURRENT gives it the new event, so only one candles
        // alarm exists.
        alarmMgr?.setAlarmClock(
            AlarmManager.AlarmClockInfo(eventDate.time, pendingShowIntent),
            pendingIntent
        )
    }

    /**
     * Only ACTION_DOWN is forwarded, to every CalendarFragment present; the event then always
     * continues through normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val fragments = supportFragmentManager.fragments
            for (fragment in fragments) {
                if (fragment is CalendarFragment) {
                    fragment.hideBottomSheetFromOutSide(ev)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun setLanguage() {

        val settings = getSharedPreferences("initialisation", Context.MODE_PRIVATE)

        // Built from the stored code, "hu" when none is stored.
        val locale = Locale(settings.getString("locale", "hu"))

        logToFirebaseSelectedAppLanguage(settings.getString("locale", "hu"))

        Locale.setDefault(locale)
        val resources = resources
        val config = resources.configuration
        config.locale = locale
        // Later resource lookups use the stored locale.
        getResources().updateConfiguration(config, resources.displayMetrics)

    }

    /**
     * Any code other than "en" ignoring case, null included, is reported as "Hungarian"; the raw
     * code is sent too, and "on_start_up" is true even for calls from onResume.
     */
    private fun logToFirebaseSelectedAppLanguage(localeString: String?) {
        val bundle = Bundle()
        if (localeString.equals("en", true)) {
            bundle.putString("language", "English")
        } else {
            bundle.putString("language", "Hungarian")
        }
        bundle.putString("code", localeString)
        bundle.putBoolean("on_start_up", true)
        mFirebaseAnalytics.logEvent("selected_app_language", bundle)

    }

    override fun onBackPressed() {
        // The activity's own back handling runs only when tellFragments finds none of its listed
        // fragment types.
        val callSuper = tellFragments()
        if (callSuper) super.onBackPressed()
    }

    /**
     * Walks fragments in FragmentManager order; the first of the six listed types gets
     * onBackPressed and ends the search, so at most one fragment handles each press.
     */
    private fun tellFragments(): Boolean {
        for (fragment in supportFragmentManager.fragments) {
            when (fragment) {
                is NewsFragment -> {
                    fragment.onBackPressed()
                    return false
                }
                is CalendarFragment -> {
                    fragment.onBackPressed()
                    return false
                }
                is MapFragment -> {
                    fragment.onBackPressed()
                    return false
                }
                is BookFragment -> {
                    fragment.onBackPressed()
                    return false
                }
                is SettingsFragment -> {
                    fragment.onBackPressed()
                    return false
                }
                is LibraryFragment -> {
                    fragment.onBackPressed()
                    return false
                }
            }
        }
        return true
    }

}
