/*
 * Checks this phone's device record on a Plane started per test: how it is added, removed and
 * added again, how the screen-reading grant is sent, and how command polling reacts to a queued
 * read, ended sessions and revocation. home starts the Plane, launches an onboarded app, makes the
 * passkey and waits until the app has added the phone itself. Each test stops the Plane in
 * finally. planeDevices asks the Plane with the app's own bearer, and poll moves the main looper
 * forward by POLL_MS so a polling step is due without real waiting.
 */
package app.being.assistant.real

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.BeingViewModel
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.DeviceIdentity
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.core.Action
import app.being.core.FakeDeviceKey
import app.being.core.HttpTransport
import app.being.core.Label
import app.being.core.Labels
import app.being.host.DeviceHost
import app.being.plane.Plane
import app.being.plane.PlaneTls
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** This phone on the Plane stand-in: added and removed, its screen consent, the commands it answers. */
@RunWith(AndroidJUnit4::class)
class ThisPhoneTest {
    @get:Rule val host = DeviceHost()
    @get:Rule val compose = ComposeProbe()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val plane = Plane()
    /**
     * Read from DeviceIdentity on each use; this is the id the Plane should list for this phone.
     */
    private val phone get() = DeviceIdentity(app).deviceId

    private fun s(id: Int) = app.getString(id)
    private fun count(id: Int) = compose.texts().count { it == s(id) }
    /**
     * Moves the main looper's clock by the view model's poll interval, then idles Compose so the
     * resulting UI changes settle.
     */
    private fun poll() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BeingViewModel.POLL_MS)); compose.idle() }
    private fun settings() { compose.click(s(R.string.menu_open)); compose.click(s(R.string.ui_more_settings)) }

    /** Home as a later run, the passkey made with the setup code; on connecting, the app adds this phone itself. */
    private fun home(): MainActivity {
        PlaneTls.trust()
        plane.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", coreUser = "owner", screenAsked = true))
        val a = compose.launch(MainActivity::class.java)
        compose.until("the passkey setup sheet") { "Set up your passkey" in compose.texts() }
        compose.type(plane.setupCode)
        compose.click("Create passkey")
        // Waits for exactly one added line, so a later add shows up as a second one.
        compose.until("this phone added") { count(R.string.phone_added) == 1 }
        return a
    }

    /** The devices the Plane lists for the owner, asked with the app's session. */
    private fun planeDevices(a: MainActivity) = runBlocking {
        // The token lambda reads the view model's bearer on each call, so the query uses whatever
        // session the app holds at that moment.
        HttpTransport(plane.url, plane.url, { ViewModelProvider(a)[BeingViewModel::class.java].bearer })
            .call("GET", "/v1/devices?user=owner").jsonArray.map { it.jsonObject.getValue("device_id").jsonPrimitive.content }
    }

    /**
     * Opens settings and taps the see-screen rule twice; callers then wait for the Plane's grant
     * to become true.
     */
    private fun seeScreen() { settings(); compose.click(s(R.string.rule_see_screen)); compose.click(s(R.string.rule_see_screen)) }

    @Test fun addedRemovedWithThePasskeyAndAddedAgainFromSettings() {
        try {
            val a = home()
            assertEquals(listOf(phone), planeDevices(a))
            settings()
            compose.clickOnTop(s(R.string.remove_this_phone))
            compose.until("removed") { count(R.string.phone_removed) == 1 && s(R.string.this_phone_not_added) in compose.topTexts() }
            assertEquals(emptyList<String>(), planeDevices(a))
            // Polling stopped with the removal: no poll meets the Plane's refusal.
            poll(); poll()
            assertEquals(0, count(R.string.device_stopped))
            compose.clickOnTop(s(R.string.add_this_phone))
            compose.until("added again") { s(R.string.this_phone_added) in compose.topTexts() }
            assertEquals(listOf(phone), planeDevices(a))
            compose.scrollToEnd()
            // Scrolled to the end, the thread shows both added lines: one from home and one from
            // the add button in settings.
            assertEquals(2, count(R.string.phone_added))
        } finally { plane.stop() }
    }

    @Test fun screenConsentIsSignedOnSentUnsignedOffAndARefusedGrantStaysOff() {
        try {
            home()
            // Prompts counted after setup, so only the grant's own prompts are compared.
            val prompts = host.prompts
            seeScreen()
            compose.until("the grant") { plane.cloud.screenGrant[phone] == true && s(R.string.power_on) in compose.texts() }
            // Turning the grant on took one prompt. The check after turning it off expects no new
            // prompt.
            assertEquals(prompts + 1, host.prompts)
            compose.click(s(R.string.rule_see_screen))
            compose.until("off") { plane.cloud.screenGrant[phone] == false && s(R.string.power_off) in compose.texts() }
            assertEquals(prompts + 1, host.prompts)
            // The Plane now holds another key for this phone: the signed grant is refused.
            plane.cloud.addDevice(phone, FakeDeviceKey().publicKey)
            compose.click(s(R.string.rule_see_screen))
            compose.until("the refusal") { count(R.string.screen_grant_refused) == 1 }
            // The refused grant leaves the Plane at false, and the UI never shows on.
            assertEquals(false, plane.cloud.screenGrant[phone])
            assertFalse(s(R.string.power_on) in compose.texts())
        } finally { plane.stop() }
    }

    @Test fun aQueuedReadScreenIsAnsweredHeld_thenSignedOutAndRevokedStopPolling() {
        try {
            val a = home()
            seeScreen()
            compose.until("the grant") { plane.cloud.screenGrant[phone] == true && s(R.string.power_on) in compose.texts() }
            plane.queueCommand("cmd-1", Action(user = "owner", compartment = "home", tool = "device.read_screen",
                args = mapOf("app" to Labels.text("Mail", Label.USER))), token = "tok-1")
            poll()
            compose.until("the held outcome") { plane.cloud.outcomes.isNotEmpty() }
            // single() fails unless exactly one outcome was posted.
            val (token, outcome) = plane.cloud.outcomes.single()
            // The outcome answers the queued token with the status held.
            assertEquals("tok-1" to "held", token to outcome.jsonObject.getValue("status").jsonPrimitive.content)
            // With the Plane's sessions ended, the next poll should bring up the signed-out line
            // once.
            plane.endSessions()
            poll()
            compose.until("signed out") { count(R.string.wire_signed_out) == 1 }
            // Opened again, the app signs in with the passkey and polls; the Plane has revoked the phone.
            compose.finish(a)
            val again = compose.launch(MainActivity::class.java)
            compose.until("signed in again") { ViewModelProvider(again)[BeingViewModel::class.java].bearer != null }
            // The phone is revoked only after the new session is open, so the poll that follows
            // meets the revocation rather than a sign-in.
            plane.revokeDevice(phone)
            poll()
            compose.until("revoked") { count(R.string.device_stopped) == 1 }
        } finally { plane.stop() }
    }
}
