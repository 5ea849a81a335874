/*
 * Drives the real app through Robolectric and Compose against a Plane started for each test. It
 * checks passkey setup's refusal lines, Google sign-in and channel answers during onboarding, and
 * the Channels sheet's connect, disconnect and make-primary chips. Elsewhere registers the owner's
 * passkey and reads the Plane over its own HTTP wire, so the assertions see what the Plane holds
 * rather than only what the UI shows. withPlane starts the Plane and always stops it. home saves
 * onboarded prefs before launching MainActivity, and every step waits with compose.until for the
 * text it expects.
 */
package app.being.assistant.real

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.BeingViewModel
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.ChannelStatus
import app.being.assistant.domain.Channels
import app.being.assistant.domain.UserPrefs
import app.being.core.HttpTransport
import app.being.core.OwnerPasskey
import app.being.core.OwnerRegistration
import app.being.core.PasskeyJson
import app.being.core.PasskeyMaker
import app.being.core.SessionApi
import app.being.core.WireResult
import app.being.host.CredentialStandIn
import app.being.host.DeviceHost
import app.being.plane.Plane
import app.being.plane.PlaneTls
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The real variant: passkey setup's refusals, Google sign-in in onboarding, the channels on the Plane. */
@RunWith(AndroidJUnit4::class)
class AccountAndChannelsTest {
    @get:Rule val host = DeviceHost()
    @get:Rule val compose = ComposeProbe()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int) = app.getString(id)

    /**
     * Runs before each test so the app may post notifications during the flows.
     */
    @Before fun notificationsAllowed() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /** The owner on another device of theirs: the phone's passkeys, its own wire to the Plane. */
    private class Elsewhere(val plane: Plane) : OwnerPasskey, PasskeyMaker {
        /**
         * Null until the first call opens a session. The wire's token lambda reads this field on
         * every request, so a token set later takes effect.
         */
        private var bearer: String? = null
        private val wire = HttpTransport(plane.url, plane.url, { bearer })
        private val origin = "android:apk-key-hash:elsewhere"
        override suspend fun create(user: String, challenge: ByteArray) = PasskeyJson.parseAttestation(
            CredentialStandIn.create(PasskeyJson.createRequest(plane.rpId, "Being", user, challenge), origin))
        override suspend fun assert(challenge: ByteArray) =
            CredentialStandIn.assert(PasskeyJson.getRequest(plane.rpId, challenge), origin)?.let(PasskeyJson::parseAssertion)
        /**
         * Adds the owner's passkey on the Plane using the setup code, as if from another device.
         */
        fun register() = runBlocking { OwnerRegistration(wire, this@Elsewhere).register(plane.owner, plane.setupCode) }
        fun call(method: String, path: String, body: JsonElement? = null): JsonElement = runBlocking {
            // Opens a session lazily on the first call. The cast to WireResult.Ok makes any other
            // result throw and fail the test.
            if (bearer == null) bearer = (SessionApi(wire).open(plane.owner, this@Elsewhere) as WireResult.Ok).value
            wire.call(method, path, body)
        }
    }

    private fun withPlane(plane: Plane = Plane(), test: (Plane) -> Unit) {
        // Called before the Plane starts. The finally block stops the Plane even when the test
        // body throws.
        PlaneTls.trust()
        plane.start()
        try { test(plane) } finally { plane.stop() }
    }

    /**
     * Saves the prefs of an onboarded run for the owner before launching, so MainActivity starts
     * from them rather than from onboarding.
     */
    private fun home() = SharedPrefsStore(app)
        .save(UserPrefs(onboarded = true, assistantName = "Nova", coreUser = "owner", screenAsked = true))
        .let { compose.launch(MainActivity::class.java) }

    /**
     * The owner already has a passkey but the phone holds none, so the setup sheet opens. Three
     * taps on create then meet a blank code, a cancelled creation and the Plane's 409 for a
     * passkey already added.
     */
    @Test fun passkeySetupSaysBlankCodeFailedCreationAndAlreadyAdded() = withPlane { plane ->
        Elsewhere(plane).register() // the owner's passkey was added from another phone...
        CredentialStandIn.reset() // ...and this phone holds none
        home()
        compose.until("the passkey setup sheet") { s(R.string.passkey_setup_title) in compose.texts() }
        // Counts how often the failure line appears, so each refusal is checked as a new line
        // rather than the old one still showing.
        val failed = { compose.texts().count { it == s(R.string.passkey_failed) } }
        compose.click(s(R.string.passkey_create))
        compose.until("a blank code is refused") { failed() == 1 }
        compose.type(plane.setupCode)
        // The code is typed now, but the credential owner cancels, so creation fails a second
        // time.
        CredentialStandIn.owner = CredentialStandIn.Owner.CANCELS
        compose.click(s(R.string.passkey_create))
        compose.until("a passkey not made is said") { failed() == 2 }
        CredentialStandIn.owner = CredentialStandIn.Owner.ANSWERS
        compose.click(s(R.string.passkey_create))
        compose.until("409 says already added") { s(R.string.phone_already_added) in compose.texts() }
    }

    /**
     * The Plane's owner is asha here, so the saved coreUser shows that sign-in took the Plane's
     * account name.
     */
    @Test fun onboardingSignsInWithGoogleAndSetsUpTheChannelsOnThePlane() = withPlane(Plane(owner = "asha")) { plane ->
        val elsewhere = Elsewhere(plane).also { it.register() }
        compose.launch(MainActivity::class.java)
        compose.idle(200) // the light wakes by itself and says hello
        compose.click(s(R.string.onb_hello_hint))
        compose.click(s(R.string.onb_slips_2))
        compose.click(s(R.string.tone_pro))
        compose.click(s(R.string.this_one))
        compose.type("My sister", send = true)
        compose.click(s(R.string.theme_day))
        compose.click(s(R.string.keep_this))
        compose.click(s(R.string.onb_never_1))
        compose.type("Juniper")
        compose.click(app.getString(R.string.onb_name_ok, "Juniper"))
        compose.click(s(R.string.onb_google))
        compose.click(s(R.string.demo_owner_full)) // the account row: Plane nonce, Google's ID token, the Plane's account
        compose.until("the phone question") { s(R.string.onb_q_phone) in compose.texts() }
        assertEquals("asha", SharedPrefsStore(app).load().coreUser)
        compose.type("+91 98765 43210", send = true)
        compose.click(s(R.string.onb_yes))
        compose.click(s(R.string.ch_telegram))
        compose.type("@asha_r", send = true)
        compose.click(s(R.string.onb_channels_done))
        // Expected values: the phone without spaces, WhatsApp on that phone, WhatsApp as primary,
        // Telegram connected, and Telegram at the typed handle.
        val want = listOf("+919876543210", true, ChannelKind.WHATSAPP, ChannelStatus.CONNECTED, "@asha_r")
        compose.until("the Plane holds the channels") {
            // Rereads the channels from the Plane through Elsewhere on each try until all five
            // values match.
            Channels.parse(elsewhere.call("GET", "/plane/channels?user=asha"))!!.let {
                listOf(it.phone, it.whatsappOnPhone, it.primary, it.statusOf(ChannelKind.TELEGRAM), it.address[ChannelKind.TELEGRAM])
            } == want
        }
    }

    /** The Channels sheet's rows, in order, from the top window. */
    private fun value(row: String) = compose.topTexts().let { it.getOrNull(it.indexOf(row) + 1) }
    /**
     * Finds the first top-window node whose text contains row, then the first node at or after it
     * that carries the label, and invokes its click action directly. This picks the chip inside
     * that row even though other rows show the same label.
     */
    private fun chip(row: String, label: Int) {
        val nodes = compose.roots.last().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        val texts = nodes.map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        val at = texts.indexOfFirst { row in it }
        // first throws if no node after the row has the label, which fails the test.
        val i = (at until nodes.size).first { s(label) in texts[it] }
        nodes[i].config[SemanticsActions.OnClick].action!!()
        compose.idle()
    }
    /**
     * Waits until the text right after the row's name in the top window equals the status string.
     */
    private fun shows(row: String, status: Int) = compose.until("$row ${s(status)}") { value(row) == s(status) }

    @Test fun channelsSheetReadsConnectsDisconnectsAndMakesPrimaryOnThePlane() = withPlane { plane ->
        val elsewhere = Elsewhere(plane).also { it.register() }
        val vm = ViewModelProvider(home())[BeingViewModel::class.java]
        // The sheet reads from the Plane, so the test waits until the view model holds a session
        // bearer.
        compose.until("the session") { vm.bearer != null }
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.ui_more_settings))
        compose.click(s(R.string.channels_title))
        val (push, whatsapp, telegram, slack, voice) =
            listOf(R.string.ch_app_push, R.string.ch_whatsapp, R.string.ch_telegram, R.string.ch_slack, R.string.ch_voice_call).map(::s)
        shows(push, R.string.ch_status_connected) // read from the Plane
        chip(whatsapp, R.string.channels_connect)
        shows(whatsapp, R.string.ch_status_connected)
        chip(whatsapp, R.string.channels_make_primary)
        shows(whatsapp, R.string.channels_primary)
        chip(telegram, R.string.channels_connect)
        compose.type("@asha_r", send = true)
        shows(telegram, R.string.ch_status_connected)
        chip(telegram, R.string.channels_disconnect)
        shows(telegram, R.string.ch_status_not_connected)
        chip(voice, R.string.channels_connect)
        shows(voice, R.string.ch_status_connected)
        chip(voice, R.string.channels_make_primary)
        // Making voice primary is refused with PLAN_REQUIRED. The test waits until the upgrade
        // line appears twice in the top window.
        compose.until("PLAN_REQUIRED's line") { compose.topTexts().count { it == s(R.string.channels_voice_upgrade) } == 2 }
        chip(slack, R.string.channels_connect)
        compose.type("@asha", send = true)
        shows(slack, R.string.ch_status_connected)
        // Slack is disconnected on the Plane without the app's knowledge, so the next make-primary
        // is refused with NOT_CONNECTED.
        elsewhere.call("POST", "/plane/channels/disconnect", Channels.kindBody("owner", ChannelKind.SLACK))
        chip(slack, R.string.channels_make_primary) // the sheet still shows it connected
        compose.until("NOT_CONNECTED's line") { s(R.string.channels_not_connected) in compose.topTexts() }
        // Both later make-primary attempts were refused, so WhatsApp is still primary.
        assertEquals(s(R.string.channels_primary), value(whatsapp))
    }
}
