package app.being.assistant.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The call notification's Decline: ends the ring without opening the app. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == CallNotifier.ACTION_DECLINE) CallNotifier.cancel(context)
    }
}
