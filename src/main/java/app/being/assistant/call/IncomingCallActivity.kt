/*
 * Shows the ringing screen over the lock screen, turning the display on, and renders a dark
 * CallScreen with the assistant's display name. CallNotifier's full-screen and answer intents
 * launch it, and the answer action starts it already connected. Every callback cancels the ringing
 * notification. Decline and hangup then close the screen, while the money path first opens
 * MainActivity on its money view. Answering leaves the activity open.
 */
package app.being.assistant.call

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.AssistantName
import app.being.assistant.ui.BeingTheme
import app.being.assistant.ui.CallScreen

/**
 * The ringing screen, shown over the lock screen in a dark theme.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 27 and up, these activity methods replace the deprecated window flags that older
        // versions need.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        enableEdgeToEdge()

        val prefs = SharedPrefsStore(this).load()
        val name = AssistantName.display(prefs, getString(R.string.assistant_default_name))
        // Opened by the answer button straight onto a connected call.
        val answered = intent?.action == CallNotifier.ACTION_ANSWER

        setContent {
            BeingTheme(dark = true) {
                // Cancelling in each callback stops the ongoing ring, which otherwise lasts until
                // the notification's 45-second timeout.
                CallScreen(
                    assistantName = name,
                    connected = answered,
                    onAnswer = { CallNotifier.cancel(this) },
                    onDecline = {
                        CallNotifier.cancel(this)
                        finish()
                    },
                    onMoneyDecisive = {
                        CallNotifier.cancel(this)
                        startActivity(
                            Intent(this, MainActivity::class.java)
                                .putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_MONEY)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                        )
                        finish()
                    },
                    onHangup = {
                        CallNotifier.cancel(this)
                        finish()
                    },
                )
            }
        }
    }
}
