package app.being.assistant

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.call.CallNotifier
import app.being.assistant.call.IncomingCallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CallDeclineTest {
    @Test fun theRingShowsTheCallScreenAndDeclineCancelsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CallNotifier.ring(app, "Orbit")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val ring = nm.getNotification(CallNotifier.NOTIFICATION_ID)
        assertNotNull(ring)
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(ring.fullScreenIntent).savedIntent.component?.className)
        // The notification's Decline button: a broadcast straight to the receiver, no app opened.
        ring.actions.single { shadowOf(it.actionIntent).savedIntent.action == CallNotifier.ACTION_DECLINE }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nm.getNotification(CallNotifier.NOTIFICATION_ID))
    }
}
