/*
 * Runs the real app against a Plane started on this machine. It covers passkey setup, approvals
 * and feed items shown once, retrying while offline, signed answers, pause and resume, and paying
 * a money card. withPlane trusts the Plane, optionally starts it and always stops it. launchHome
 * saves an onboarded owner before launching, and makePasskey answers the setup sheet with the
 * Plane's setup code. State is seeded on the Plane before launch and checked afterwards through
 * WireSession on plane.cloud, so assertions read the Plane and not only the chat.
 */
package app.being.assistant.real

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.BeingViewModel
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.core.Action
import app.being.core.Label
import app.being.core.Labels
import app.being.core.Method
import app.being.core.Reason
import app.being.core.Verdict
import app.being.core.WireSession
import app.being.host.CredentialStandIn
import app.being.host.DeviceHost
import app.being.plane.Plane
import app.being.plane.PlaneTls
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The real variant against the Plane stand-in on this machine. */
@RunWith(AndroidJUnit4::class)
class RealModeTest {
    @get:Rule val host = DeviceHost()
    @get:Rule val compose = ComposeProbe()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The Plane is given the public key of CredentialStandIn's Google issuer, so the Google
     * sign-in during onboarding can be accepted.
     */
    private val plane = Plane(googleKey = CredentialStandIn.googleIssuer.public)
    /**
     * A payment action that three tests seed as a passkey approval; its payee is labelled EMAIL.
     */
    private val plumber = Action(user = "owner", compartment = "home", tool = "payment.pay",
        args = mapOf("payee" to Labels.text("Plumber", Label.EMAIL)))

    @Before fun notificationsAllowed() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Matches substrings in every text, so a line inside a longer bubble counts.
     */
    private fun shows(text: String) = compose.texts().any { text in it }

    /** The Plane runs for [block] only. */
    private fun withPlane(start: Boolean = true, block: () -> Unit) {
        PlaneTls.trust()
        // With start = false a test launches while the Plane is down and starts it later; the
        // Plane is stopped in either case.
        if (start) plane.start()
        try { block() } finally { plane.stop() }
    }

    /** A later run: onboarded as the Plane's owner. */
    private fun launchHome(): MainActivity {
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", coreUser = "owner", screenAsked = true))
        return compose.launch(MainActivity::class.java)
    }

    /** No passkey on the Plane yet: the setup sheet opens and its code registers one, then the session opens. */
    private fun makePasskey() {
        compose.until("the passkey setup sheet") { s(R.string.passkey_setup_title) in compose.texts() }
        compose.type(plane.setupCode)
        compose.click(s(R.string.passkey_create))
    }

    @Test fun noPasskeyOpensSetupThenTheSessionShowsThePlanesApproval_overlappingReReadsAddAFeedItemOnce_aCancelledPasskeySaysSo() = withPlane {
        plane.seedApproval("Pay the plumber 48 now?", plumber, Method.PASSKEY)
        val first = launchHome()
        makePasskey()
        compose.until("the Plane's approval in the chat") { shows("Pay the plumber 48 now?") }
        plane.post("message", "Your parcel came at noon.")
        val vm = ViewModelProvider(first)[BeingViewModel::class.java]
        plane.feedHeld = CountDownLatch(1) // a slow feed: both re-reads ask before either is answered
        repeat(2) { vm.viewModelScope.launch { vm.refresh() } } // two re-reads at once, as after a send and an answer
        // Gives both refreshes about a second of real time to reach the held feed before it is
        // released.
        repeat(10) { Thread.sleep(100); compose.idle(1) }
        // Releasing the latch answers both reads that were held.
        plane.feedHeld!!.countDown()
        compose.until("the feed item") { compose.newest().any { "Your parcel came at noon." in it } }
        compose.later(1)
        // Both reads returned the item, yet it must appear only once in the newest messages.
        assertEquals(1, compose.newest().count { "Your parcel came at noon." in it })
        assertEquals(vm.chat.map { it.id }.distinct(), vm.chat.map { it.id }) // the thread's keys: a repeat crashes it
        compose.finish(first)
        // The next launch's credential prompt is cancelled, so the app shows the cancelled line
        // and does not reopen the setup sheet.
        CredentialStandIn.owner = CredentialStandIn.Owner.CANCELS
        launchHome()
        compose.until("the cancelled line") { shows(s(R.string.passkey_cancelled)) }
        assertFalse(s(R.string.passkey_setup_title) in compose.texts())
    }

    @Test @Config(qualifiers = "w360dp-h1600dp")
    fun aNewOwnerOnboards_connectsWithTheirPasskey_thePlanesApprovalAndFeedShowOnce_aMessageIsProposedAndAnswered() = withPlane {
        plane.seedApproval("Pay the plumber 48 now?", plumber, Method.PASSKEY)
        plane.post("message", "Your parcel came at noon.")
        compose.launch(MainActivity::class.java)
        compose.later(3)
        compose.click(s(R.string.onb_hello_hint))
        listOf(R.string.onb_slips_2, R.string.tone_pro, R.string.this_one).forEach { compose.click(s(it)) }
        compose.type("My sister", send = true)
        listOf(R.string.theme_day, R.string.keep_this, R.string.onb_never_1).forEach { compose.click(s(it)) }
        compose.click(s(R.string.onb_name_ok, "Nova"))
        compose.click(s(R.string.onb_google))
        compose.click(s(R.string.demo_owner_full)) // Google's account picker: the Plane answers its owner
        compose.until("the phone question") { s(R.string.onb_q_phone) in compose.texts() }
        compose.type("+91 98765 43210", send = true)
        // Answers no where the onboarding test in the other file answers yes, then finishes the
        // channels step.
        compose.click(s(R.string.onb_no))
        compose.click(s(R.string.onb_channels_done))
        makePasskey()
        compose.until("the approval and the feed in the chat") { shows("Pay the plumber 48 now?") && shows("Your parcel came at noon.") }
        compose.type("Book the dentist", send = true)
        compose.until("the ack") { s(R.string.ack_message) in compose.texts() }
        // Only the typed message reached the Plane's cloud, exactly once.
        assertEquals(listOf("Book the dentist"), plane.cloud.said)
        plane.post("message", "Booked: Tuesday at 10.")
        compose.later(3)
        compose.until("the Plane's answer") { shows("Booked: Tuesday at 10.") }
        compose.later(6)
        compose.scrollToEnd()
        // After scrolling to the end, each of the three lines appears exactly once, so polling did
        // not repeat the seeded items or the answer.
        listOf("Pay the plumber 48 now?", "Your parcel came at noon.", "Booked: Tuesday at 10.")
            .forEach { t -> assertEquals(t, 1, compose.texts().count { t in it }) }
    }

    @Test fun thePlaneDown_theOfflineNoteShows_theAppChecksAgainAfter5Then10Seconds_andConnectsByItself() = withPlane(start = false) {
        launchHome()
        compose.until("the offline note") { shows(s(R.string.wire_offline)) }
        compose.later(5) // the second check, still down; the next waits 10 s
        Thread.sleep(300); compose.idle(1)
        // Started only after the second check has failed, so only a later check can find it.
        plane.start()
        compose.later(4)
        repeat(100) { compose.idle(1); Thread.sleep(15) } // to 12 s, slowly: a check were one due
        // The Plane is up, but no check is due before 15 s (5 s plus the 10 s wait), so the
        // offline note still shows.
        assertTrue(shows(s(R.string.wire_offline)))
        // The third check, at 15 s, finds the Plane. (The clock moves slowly: a jump would time out a check in flight.)
        compose.until("the session asks for the passkey") { s(R.string.passkey_setup_title) in compose.texts() }
        assertFalse(shows(s(R.string.wire_offline)))
    }

    @Test fun anAskAnsweredYesIsSignedAndTheOwnersPlaneApprovesIt_pauseAndASignedResumeReachThePlane() = withPlane {
        val ask = plane.seedApproval("Send Mira the photos?", Action(user = "owner", compartment = "personal", tool = "email.send",
            args = mapOf("to" to Labels.text("Mira", Label.EMAIL))), Method.CHAT)
        launchHome()
        makePasskey()
        compose.until("this phone added") { shows(s(R.string.phone_added)) }
        compose.until("the ask card") { shows("Send Mira the photos?") }
        compose.click(s(R.string.ui_yes))
        compose.until("the card answered") { shows(s(R.string.you_said_yes)) }
        assertEquals(2, host.prompts) // adding this phone, then the yes
        // Reads the Plane as the owner, bypassing the app, to see that the approval has left the
        // pending list and that a record with its action hash was allowed.
        val owner = WireSession(plane.cloud, "owner")
        runBlocking {
            assertTrue(owner.pendingApprovals().none { it.id == ask.id })
            assertTrue(owner.records().any { it.actionHash == ask.actionHash && it.decision == Verdict.ALLOW })
        }
        // Proposes a fresh read action on the Plane; its verdict shows whether the app's pause or
        // resume reached the Plane.
        fun proposed() = runBlocking { owner.propose(Action(user = "owner", compartment = "personal", tool = "email.read", args = emptyMap())) }
        compose.click(s(R.string.menu_open)); compose.click(s(R.string.ui_pause))
        compose.until("paused") { s(R.string.ui_paused) in compose.texts() }
        assertEquals(Reason.STOPPED, proposed().reason)
        compose.click(s(R.string.menu_open)); compose.click(s(R.string.ui_resume))
        compose.until("the settings sheet") { s(R.string.settings_title) in compose.topTexts() }
        // Resume is confirmed in the settings sheet on top; after it, a proposal is allowed again.
        compose.clickOnTop(s(R.string.resume_all))
        compose.until("resumed") { s(R.string.ui_paused) !in compose.texts() }
        assertEquals(Verdict.ALLOW, proposed().decision)
    }

    @Test fun aMoneyCardPaidWithTheFingerprintIsResolvedOnThePlane() = withPlane {
        val bill = plane.seedApproval("Pay the plumber 48 now?", plumber, Method.PASSKEY)
        launchHome()
        makePasskey()
        compose.until("this phone added") { shows(s(R.string.phone_added)) }
        compose.until("the money card") { shows("Pay the plumber 48 now?") }
        compose.click(s(R.string.ui_look_at_it))
        compose.until("the money moment") { s(R.string.money_pay_fingerprint) in compose.texts() }
        compose.click(s(R.string.money_pay_fingerprint))
        compose.until("paid") { shows(s(R.string.money_paid)) }
        // Paying with the fingerprint must remove the bill from the Plane's pending approvals.
        runBlocking { assertTrue(WireSession(plane.cloud, "owner").pendingApprovals().none { it.id == bill.id }) }
    }
}
