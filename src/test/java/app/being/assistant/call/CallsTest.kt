/*
 * Checks the ring flow built on CallNotifier. It posts a call-category notification whose
 * full-screen intent and Answer action open IncomingCallActivity, and whose Decline action goes to
 * CallActionReceiver. The @Before method seeds an onboarded user and the notification permission.
 * ring() looks up the notification by NOTIFICATION_ID, so null means the ring has ended. The
 * intent inside each PendingIntent is read back from Robolectric and launched by hand, which is
 * how the tests follow the flow from notification to screen.
 */
package app.being.assistant.call

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.host.DeviceHost
import androidx.compose.ui.semantics.SemanticsActions.ScrollBy
import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallsTest {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Declared with a getter, so each read shadows the service as it is at that moment.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun ring(): Notification? = nm.getNotification(CallNotifier.NOTIFICATION_ID)
    /**
     * Robolectric keeps the Intent a PendingIntent was built from. Reading it back lets a test
     * check the target or launch it.
     */
    private fun saved(i: android.app.PendingIntent): Intent = shadowOf(i).savedIntent

    @Before fun home() {
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", ownerName = "Asha Rao", screenAsked = true))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The demo ring, as a new user tries it: chip, notification, full-screen call, "show me", money. */
    @Test fun demoRingLeadsThroughTheIncomingCallToTheMoneyMoment() {
        // Ring me is reached through the menu, as a new user would reach it. The notification only
        // appears after the further wait below.
        compose.launch(MainActivity::class.java)
        compose.later(2)
        compose.click("Open menu")
        compose.click("Ring me")
        compose.later(1)
        // The line lands at the foot of the thread: scroll down to it, as the user does.
        compose.nodes().first { VerticalScrollAxisRange in it.config }.config[ScrollBy].action!!(0f, 5000f)
        compose.idle()
        // Passing the on-screen texts as the message shows everything visible when the check
        // fails.
        assertTrue(compose.texts().toString(), compose.texts().contains("I'll ring you in five seconds."))
        // There is no notification yet: the line promises a ring in five seconds, and the ring
        // appears only after later(4).
        assertNull(ring())
        compose.later(4)
        // Exactly one notification is posted.
        assertEquals(1, nm.allNotifications.size)
        val n = ring()!!
        assertEquals(CallNotifier.CHANNEL_ID, n.channelId)
        assertEquals(Notification.CATEGORY_CALL, n.category)
        val screen = saved(n.fullScreenIntent)
        assertEquals(IncomingCallActivity::class.java.name, screen.component?.className)
        // single() fails if the Answer or Decline action is missing or appears twice.
        val actions = n.actions.map { saved(it.actionIntent) }
        val answer = actions.single { it.action == CallNotifier.ACTION_ANSWER }
        val decline = actions.single { it.action == CallNotifier.ACTION_DECLINE }
        // Answer opens the call screen, while Decline goes to a receiver, so declining from the
        // shade opens no activity.
        assertEquals(IncomingCallActivity::class.java.name, answer.component?.className)
        assertEquals(CallActionReceiver::class.java.name, decline.component?.className)

        // Launching the full-screen intent stands in for the system. Answering cancels the
        // notification, and Show me finishes the call screen and starts MainActivity with
        // EXTRA_OPEN set to "money".
        val call = compose.launch(IncomingCallActivity::class.java, screen)
        assertTrue(compose.texts().contains("Nova is calling"))
        compose.click("Answer")
        assertNull(ring())
        compose.click("Show me")
        assertTrue(call.isFinishing)
        val open = shadowOf(call).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("money", open.getStringExtra(MainActivity.EXTRA_OPEN))
        // Launching with that intent must land on the money sheet, shown here by its pay button.
        compose.launch(MainActivity::class.java, open)
        compose.later(1)
        assertTrue(compose.texts().toString(), compose.texts().contains("Pay with fingerprint"))
    }

    /** Decline from the shade (receiver), decline on the screen and hang up all end the ring. */
    @Test fun declineAndHangUpEndTheRing() {
        // Rings three times, once for each way of ending the ring: Decline sent from the shade,
        // Decline on the ringing screen, and Hang up on a screen opened from Answer.
        CallNotifier.ring(app, "Nova")
        ring()!!.actions.single { saved(it.actionIntent).action == CallNotifier.ACTION_DECLINE }.actionIntent.send()
        // The broadcast is handled on the main looper, so the looper must run before the
        // notification is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ring())

        CallNotifier.ring(app, "Nova")
        val screen = saved(ring()!!.fullScreenIntent)
        val ringing = compose.launch(IncomingCallActivity::class.java, screen)
        compose.click("Decline")
        assertNull(ring())
        assertTrue(ringing.isFinishing)

        CallNotifier.ring(app, "Nova")
        val answer = ring()!!.actions.map { saved(it.actionIntent) }.single { it.action == CallNotifier.ACTION_ANSWER }
        val answered = compose.launch(IncomingCallActivity::class.java, answer) // opens already connected
        // The call's opening line shows without tapping Answer, so this intent starts the call
        // already connected.
        assertTrue(compose.texts().contains("Hi, it's me. Sorry to call."))
        compose.click("Hang up")
        assertNull(ring())
        assertTrue(answered.isFinishing)
    }

    /**
     * With POST_NOTIFICATIONS denied, ring posts nothing at all.
     */
    @Test fun withoutTheNotificationPermissionNothingRings() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CallNotifier.ring(app, "Nova")
        assertEquals(0, nm.allNotifications.size)
    }

    /** The call button asks for the microphone (reason sheet, then the system dialog), then the call shows. */
    @Test fun callButtonAsksForTheMicrophoneThenShowsTheCall() {
        // Call first shows a Microphone reason sheet, and Continue then requests RECORD_AUDIO
        // alone. The test grants it in the shadow and feeds the result back itself, in place of
        // the system dialog. Only then does the call, with its Hang up button, show.
        val a = compose.launch(MainActivity::class.java)
        compose.click("Call")
        assertTrue(compose.texts().contains("Microphone"))
        compose.click("Continue")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.idle()
        assertTrue(compose.texts().contains("Hang up"))
        compose.click("Hang up")
        assertTrue(!compose.texts().contains("Hang up"))
    }
}
