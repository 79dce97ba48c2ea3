/*
 * Re-arms the candle lighting alarm from shared preferences when a broadcast arrives. If
 * "candles_text" holds a description other than "finished", it rebuilds an EventInfo with category
 * "candles" and the stored "candles_date", then schedules AlarmReceiver with
 * AlarmManager.setAlarmClock. AlarmReceiver writes "finished" when it fires, so later runs here
 * skip alarms already shown.
 */
package sk.calderen.chabad.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sk.calderen.chabad.notifications.data.EventInfo
import sk.calderen.chabad.ui.MainActivity

@AndroidEntryPoint
class RebootBroadcastReceiver : Hilt_RebootBroadcastReceiver() {

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // Restore the pending candle lighting alarm unless it has already fired
        CoroutineScope(Dispatchers.Main).launch {
            val candlesState = sharedPreferences.getString("candles_text", "")
            // "finished" is matched ignoring case; an empty text means no alarm was ever stored.
            if (!candlesState.isNullOrEmpty() && !candlesState.equals("finished", true)) {
                // The stored date must match the pattern parsed in setAlarm.
                val candlesDate = sharedPreferences.getString("candles_date", "")!!
                val candlesText = sharedPreferences.getString("candles_text", "")!!
                val event = EventInfo("candles", candlesText, candlesDate)
                setAlarm(event, context)
            }
        }

    }

    private fun setAlarm(event: EventInfo, context: Context?) {
        val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, AlarmReceiver::class.java)
        intent.putExtra("event", event)
        // Request code 1 with FLAG_UPDATE_CURRENT matches any earlier identical PendingIntent, so
        // setAlarmClock replaces that alarm rather than adding another.
        val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // The system uses this intent when the user taps the upcoming alarm it displays.
        var activityPendingIntent = PendingIntent.getActivity(
            context,
            1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // No zone or offset is parsed, so the text is read as wall-clock time in the device's
        // default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val d: Date = sdf.parse(event.date)
        val mills = d.time

        // Alarm-clock alarms fire at the exact time, even in idle modes.
        val alarmInfo = AlarmManager.AlarmClockInfo(mills, activityPendingIntent)
        alarmManager.setAlarmClock(alarmInfo, pendingIntent)
    }

}
