/*
 * Posts a notification when a scheduled alarm broadcast arrives, using the EventInfo extra's
 * description as text, and tapping it opens MainActivity. Before posting, it overwrites
 * "candles_text" in shared preferences with "finished", which RebootBroadcastReceiver reads to
 * decide whether to re-arm an alarm. On Android O and later it creates the "SynaGo" channel before
 * notify, since the builder uses that channel id.
 */
package sk.calderen.chabad.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import sk.calderen.chabad.R
import sk.calderen.chabad.notifications.data.EventInfo
import sk.calderen.chabad.ui.MainActivity

@AndroidEntryPoint
class AlarmReceiver : Hilt_AlarmReceiver() {

    private var notificationManager: NotificationManagerCompat? = null

    @Inject
    lateinit var sharedPreferences: SharedPreferences

    override fun onReceive(context: Context?, intent: Intent?) {
        // The Hilt base class injects fields here, so this must run before sharedPreferences is
        // read below.
        super.onReceive(context, intent)

        val tapIntent = Intent(context, MainActivity::class.java)
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another.
        tapIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        val pending = PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // A missing or foreign extra gives null, so the notification still posts but without text.
        val event = intent?.getSerializableExtra("event") as? EventInfo
        val description = event?.description
        var mBuilder: NotificationCompat.Builder? = null
        if (context != null) {
            mBuilder = NotificationCompat.Builder(context, "SynaGo")
                .setContentTitle("SynaGo")
                .setContentText(description)
                .setSmallIcon(R.drawable.candle)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)

        }

        // The candle lighting alarm has fired, so it needs no rescheduling after a reboot
        val editor = sharedPreferences.edit()
        editor.putString("candles_text", "finished")
        // commit writes synchronously, so the value is stored before the receiver returns.
        editor.commit()

        notificationManager = context?.let { NotificationManagerCompat.from(it) }
        val systemNotificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Re-creating an existing channel leaves its importance and light settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel("SynaGo", "SynaGo Notification Channel", importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(false)
            systemNotificationManager.createNotificationChannel(notificationChannel)
        }

        // The fixed id 1 makes each new alarm replace the previous notification.
        mBuilder?.build()?.let { systemNotificationManager.notify(1, it) }
    }
}
