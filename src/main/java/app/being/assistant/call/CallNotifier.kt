package app.being.assistant.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

import app.being.assistant.R
import app.being.assistant.domain.CallCopy

/**
 * The incoming call, shown the way a phone shows a phone call: a full-screen
 * ring on the lock screen via the CallStyle notification.
 */
object CallNotifier {

    const val CHANNEL_ID = "calls"
    const val NOTIFICATION_ID = 4810
    const val ACTION_ANSWER = "app.being.assistant.ANSWER"
    const val ACTION_DECLINE = "app.being.assistant.DECLINE"

    fun canPost(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        // Created once with IMPORTANCE_HIGH and a ringtone sound.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                ctx.getString(R.string.channel_calls),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = ctx.getString(R.string.channel_calls_desc)
                val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                setSound(
                    sound,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    /** Silent if it cannot post. */
    fun ring(ctx: Context, name: String) {
        if (!canPost(ctx)) return
        ensureChannel(ctx)

        // Three distinct request codes for three intents.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val screen = Intent(ctx, IncomingCallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        // The ringing moment: full-screen intent.
        val openIntent = PendingIntent.getActivity(ctx, 1, screen, flags)
        // Answer lands on the same screen already answered.
        val answerIntent = PendingIntent.getActivity(
            ctx, 2, Intent(screen).setAction(ACTION_ANSWER), flags,
        )
        // Decline never opens the app: straight to a receiver.
        val declineIntent = PendingIntent.getBroadcast(
            ctx, 3, Intent(ctx, CallActionReceiver::class.java).setAction(ACTION_DECLINE), flags,
        )

        val caller = Person.Builder().setName(name).setImportant(true).build()
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_being)
            .setContentTitle(CallCopy.title(ctx.getString(R.string.call_is_calling), name))
            .setContentText(ctx.getString(R.string.call_subtitle))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true) // cannot be swiped away while it rings
            .setFullScreenIntent(openIntent, true)
            .setContentIntent(openIntent)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declineIntent, answerIntent))
            .addPerson(caller)
            // the ring must end by itself after 45 seconds in a forgotten shade
            .setTimeoutAfter(45_000)
            .build()
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // permission revoked between check and notify
        }
    }

    fun cancel(ctx: Context) {
        NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
    }
}
