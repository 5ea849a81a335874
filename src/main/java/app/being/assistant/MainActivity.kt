/*
 * Hosts the Compose UI in one activity and provides the current remote config document to it
 * through a composition local. The config is loaded in onCreate and refreshed on each onStart.
 * While started, the activity is published in ActivityHolder. Both the launch intent and later
 * intents go through handle, which may open money in the view model.
 */
package app.being.assistant

import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import app.being.assistant.auth.ActivityHolder
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.data.LocalRemoteConfig
import app.being.assistant.data.RemoteConfigStore
import app.being.assistant.ui.BeingApp

import kotlinx.coroutines.launch

/**
 * The single activity: hosts [BeingApp] under the current remote config and routes the
 * "open money" launch extra to the view model.
 */
class MainActivity : FragmentActivity() {             // FragmentActivity: ConfirmItsYou is built on one

    private val vm: BeingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val confirm = ConfirmItsYou(this)

        // Load the config before the first frame; onStart refreshes it.
        RemoteConfigStore.load(applicationContext)
        lifecycleScope.launch {
            setContent {
                // collectAsState recomposes this tree whenever RemoteConfigStore.doc emits, so a
                // refresh started in onStart reaches every reader of LocalRemoteConfig.
                val doc = RemoteConfigStore.doc.collectAsState().value

                CompositionLocalProvider(LocalRemoteConfig provides doc) {
                    BeingApp(vm, confirm)
                }
            }
            // Cold-start check after setContent.
            handle(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        ActivityHolder.activity = this
        lifecycleScope.launch {
            RemoteConfigStore.refresh(applicationContext)
        }
    }

    override fun onStop() {
        // The identity check means an older instance stopping after a newer one has started does
        // not clear the newer one's registration.
        if (ActivityHolder.activity === this) {
            ActivityHolder.activity = null
        }
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // A null intent or a missing extra compares unequal to "money", so nothing happens; only
        // "open"="money" calls openFirstMoney.
        if (intent?.getStringExtra(EXTRA_OPEN) == OPEN_MONEY) vm.openFirstMoney()
    }

    companion object {
        const val EXTRA_OPEN = "open"
        const val OPEN_MONEY = "money"
    }
}
