/*
 * Drives MainActivity under Robolectric through each path where the owner's yes must be signed by
 * the phone's device key: the demo ask card, the money sheet, resuming after a pause, and removing
 * or adding this phone. Each test starts from home() and acts on the Compose tree through the
 * ComposeProbe rule. It reads the DeviceHost rule's prompt count, and sets its scripted owner
 * answer, to check how many fingerprint prompts appeared and what each outcome showed. The last
 * two tests go under the UI: they take BeingViewModel's transport and pending approvals, call
 * WireSession directly and read the cloud's verdict.
 */
package app.being.assistant

import android.Manifest
import android.app.Application
import android.content.Intent
import android.security.keystore.KeyProperties
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.auth.DeviceKey
import app.being.assistant.data.DeviceIdentity
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.core.Action
import app.being.core.Answer
import app.being.core.Challenges
import app.being.core.DeviceKeys
import app.being.core.DeviceProof
import app.being.core.Reason
import app.being.core.Verdict
import app.being.core.WireSession
import app.being.host.AndroidKeyStoreStandIn
import app.being.host.DeviceHost
import app.being.host.OwnerAnswer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Every yes signed by the phone's key behind the fingerprint: ask cards, money, resume, this phone. */
@RunWith(AndroidJUnit4::class)
class SigningJobsTest {
    /**
     * Both rules are properties so JUnit wraps each test in them. The tests read compose for what
     * is on screen, and use host to count prompts, script the owner's answer and change the key.
     */
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Resolves a resource, so assertions compare against the same text the screen shows.
     */
    private fun s(id: Int) = app.getString(id)

    /** A later run: home with the demo day. */
    private fun home(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        // The prefs are saved before launch, so the activity starts as an onboarded user and lands
        // on home rather than onboarding.
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", ownerName = "Asha Rao", screenAsked = true))
        // The notification permission is granted up front, so no test here depends on it being
        // asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return compose.launch(MainActivity::class.java, intent).also { compose.later() }
    }

    /**
     * Every screen switch goes through the menu: open it, then tap the item by its label.
     */
    private fun menu(item: Int) { compose.click(s(R.string.menu_open)); compose.click(s(item)) }
    /**
     * Reads FLAG_SECURE off the live window. The tests expect it set only while the money sheet
     * shows, and cleared after close or back.
     */
    private fun secure(a: MainActivity) = a.window.attributes.flags and FLAG_SECURE != 0
    /**
     * Opens the demo money card from the home thread and lets the sheet come up before pay() or
     * secure() is checked.
     */
    private fun lookAtMoney() { compose.scrollTo(s(R.string.demo_money_text)); compose.click(s(R.string.ui_look_at_it)); compose.later(1) }
    /**
     * Each tap on pay raises at most one prompt, which the tests count through host.prompts.
     */
    private fun pay() { compose.click(s(R.string.money_pay_fingerprint)); compose.later() }

    /**
     * Two signed yeses raise exactly two prompts, one for the ask card and one for the payment.
     * The record must then list rec_said_yes twice, once per approval.
     */
    @Test fun theDaysAskAnsweredYesAndItsPaymentPaid_bothSettle_andTheRecordListsBoth() {
        val a = home()
        compose.scrollTo(s(R.string.demo_ask_text))
        compose.click(s(R.string.ui_yes)); compose.later()
        assertEquals(1, host.prompts)
        compose.scrollTo(s(R.string.you_said_yes))
        lookAtMoney()
        // The window is secure while the money sheet shows, and closing the sheet clears the flag
        // again.
        assertTrue(secure(a))
        pay()
        assertEquals(2, host.prompts)
        compose.node(s(R.string.money_paid))
        compose.click(s(R.string.close)); compose.later()
        assertFalse(secure(a))
        compose.scrollTo(s(R.string.settled))
        menu(R.string.chip_record)
        assertEquals(2, compose.topTexts().count { it == s(R.string.rec_said_yes) })
    }

    /**
     * A no needs no signature, so no prompt appears. Afterwards the needs-you sheet keeps only the
     * payment, which shows the ask has left it.
     */
    @Test fun noIsSentAtOnceAndRecorded_theQuestionIsNotAskedAgain() {
        home()
        compose.scrollTo(s(R.string.demo_ask_text))
        compose.click(s(R.string.ui_no)); compose.later()
        assertEquals(0, host.prompts)
        compose.scrollTo(s(R.string.you_said_no))
        menu(R.string.chip_record)
        assertTrue(s(R.string.rec_said_no) in compose.topTexts())
        menu(R.string.chip_needs_you)
        // Filtering to the two demo "who" labels ignores every other line in the sheet. Only the
        // payment's label must remain.
        assertEquals(listOf(s(R.string.demo_pay_who)), compose.topTexts().filter { it == s(R.string.demo_pay_who) || it == s(R.string.demo_ask_who) })
    }

    /**
     * Removing the phone deletes its key, so a yes shows yes_needs_phone and raises no prompt.
     * Adding the phone again lets the same yes prompt once and go through.
     */
    @Test fun aRemovedPhoneCannotSayYes_addedAgainItSignsFromTheNeedsYouSheet() {
        home()
        menu(R.string.ui_more_settings)
        compose.node(s(R.string.this_phone_added))
        compose.clickOnTop(s(R.string.remove_this_phone))
        compose.node(s(R.string.this_phone_not_added))
        assertFalse(DeviceKey().exists())
        menu(R.string.chip_needs_you)
        compose.clickOnTop(s(R.string.yes)); compose.later()
        assertEquals(0, host.prompts)
        compose.scrollTo(s(R.string.yes_needs_phone))
        menu(R.string.ui_more_settings)
        compose.clickOnTop(s(R.string.add_this_phone))
        compose.node(s(R.string.this_phone_added))
        menu(R.string.chip_needs_you)
        compose.clickOnTop(s(R.string.yes)); compose.later()
        assertEquals(1, host.prompts)
        compose.scrollTo(s(R.string.you_said_yes))
    }

    /**
     * A cancelled prompt still counts, but it sends nothing, so the ask card stays. After
     * host.keyChanged() the next yes reports confirm_key_changed, and the phone is shown as not
     * added.
     */
    @Test fun askCardYes_cancelledSendsNothing_aChangedKeySaysSoAndUnaddsThePhone() {
        home()
        host.owner = OwnerAnswer.CANCEL
        compose.scrollTo(s(R.string.demo_ask_text))
        compose.click(s(R.string.ui_yes)); compose.later()
        assertEquals(1, host.prompts)
        compose.scrollTo(s(R.string.demo_ask_text))
        host.owner = OwnerAnswer.CONFIRM
        host.keyChanged()
        compose.click(s(R.string.ui_yes)); compose.later()
        // Still 1: with the key changed, the yes is turned away without a second prompt.
        assertEquals(1, host.prompts)
        compose.scrollTo(s(R.string.confirm_key_changed))
        assertFalse(s(R.string.you_said_yes) in compose.texts())
        menu(R.string.ui_more_settings)
        compose.node(s(R.string.this_phone_not_added))
    }

    /**
     * Declining the payment from the needs-you sheet needs no fingerprint. Back must close the
     * sheet and clear FLAG_SECURE.
     */
    @Test fun moneyFromTheNeedsYouSheet_declinedIsNotPaid_backCloses() {
        val a = home()
        menu(R.string.chip_needs_you)
        compose.clickOnTop(s(R.string.look_at_it)); compose.later(1)
        assertTrue(secure(a))
        compose.click(s(R.string.ui_dont_pay)); compose.later()
        compose.node(s(R.string.money_not_paid))
        assertEquals(0, host.prompts)
        a.onBackPressedDispatcher.onBackPressed(); compose.later()
        assertFalse(secure(a))
        compose.scrollTo(s(R.string.settled))
    }

    /**
     * EXTRA_OPEN set to OPEN_MONEY opens the money sheet on launch. Both the payment and the ask
     * are then signed with a key the cloud does not hold. The payment shows money_refused and the
     * ask shows phone_refused, never you_said_yes.
     */
    @Test fun moneyFromTheLaunchExtra_andTheAsk_signedByAKeyTheCloudDoesNotHold_areRefused() {
        val a = home(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN, MainActivity.OPEN_MONEY))
        assertTrue(secure(a))
        DeviceKey().create(null) // a new key the cloud never registered
        pay()
        compose.node(s(R.string.money_refused))
        a.onBackPressedDispatcher.onBackPressed(); compose.later()
        compose.scrollTo(s(R.string.demo_ask_text))
        compose.click(s(R.string.ui_yes)); compose.later()
        compose.scrollTo(s(R.string.phone_refused))
        assertFalse(s(R.string.you_said_yes) in compose.texts())
    }

    /**
     * Each failed prompt answer shows its own line and leaves the pay button in place. The
     * key-changed and deleted-key cases raise no prompt, so the total is 3, one per answer in the
     * loop.
     */
    @Test fun eachFailedPromptGivesItsOwnLine_andNothingIsPaid() {
        home()
        lookAtMoney()
        for ((answer, line) in listOf(OwnerAnswer.CANCEL to R.string.money_fail_cancelled,
            OwnerAnswer.NOT_ENROLLED to R.string.money_fail_setup, OwnerAnswer.LOCKED_OUT to R.string.money_fail_locked)) {
            host.owner = answer
            pay()
            compose.node(s(line))
        }
        host.owner = OwnerAnswer.CONFIRM
        host.keyChanged()
        pay()
        compose.node(s(R.string.confirm_key_changed))
        DeviceKey().delete()
        pay()
        compose.node(s(R.string.yes_needs_phone))
        assertEquals(3, host.prompts)
        // The pay button is still showing, so nothing was paid.
        compose.node(s(R.string.money_pay_fingerprint))
    }

    /**
     * Signs the payment's challenge and sends that signature as the yes to the ask. The cloud must
     * deny it with APPROVAL_MISMATCH, so a signature made for one approval cannot answer another.
     */
    @Test fun aSignatureOverAnotherApprovalsChallengeIsRefused() {
        val vm = ViewModelProvider(home())[BeingViewModel::class.java]
        // pending destructures into the demo ask and the payment, in that order.
        val (ask, pay) = vm.pending
        val key = DeviceKey()
        AndroidKeyStoreStandIn.current()!!.granted = KeyProperties.AUTH_BIOMETRIC_STRONG // the owner's fingerprint, for this one signature
        val signature = key.signer()!!.run { update(Challenges.approval(pay)); sign() }
        // The proof carries this device's id, the base64 signature and the key's id. Only the
        // bytes that were signed belong to the other approval.
        val proof = DeviceProof(DeviceIdentity(app).deviceId, DeviceKeys.b64(signature), key.keyId())
        val d = runBlocking { WireSession(vm.transport, BeingViewModel.OWNER).replyToAsk(ask.id, Answer.Yes(proof)) }
        assertEquals(Verdict.DENY to Reason.APPROVAL_MISMATCH, d.decision to d.reason)
    }

    /**
     * While paused, the cloud answers every proposal with STOPPED. A cancelled resume prompt
     * leaves it STOPPED. Only a confirmed, signed resume lets the next proposal through, making
     * two prompts in all.
     */
    @Test fun whilePausedTheCloudDeniesProposals_onlyASignedResumeResumes() {
        val vm = ViewModelProvider(home())[BeingViewModel::class.java]
        // Sends a fixed email.read proposal as the owner straight over the view model's transport,
        // so the test reads the cloud's state without going through the screen.
        fun propose() = runBlocking {
            WireSession(vm.transport, BeingViewModel.OWNER).propose(Action(user = BeingViewModel.OWNER, compartment = "personal", tool = "email.read", args = emptyMap()))
        }
        menu(R.string.ui_pause); compose.later()
        assertTrue(s(R.string.ui_paused) in compose.texts())
        assertEquals(Reason.STOPPED, propose().reason)
        menu(R.string.ui_resume)
        host.owner = OwnerAnswer.CANCEL
        compose.clickOnTop(s(R.string.resume_all)); compose.later()
        assertEquals(Reason.STOPPED, propose().reason)
        host.owner = OwnerAnswer.CONFIRM
        compose.clickOnTop(s(R.string.resume_all)); compose.later()
        assertEquals(2, host.prompts)
        assertEquals(Verdict.ALLOW, propose().decision)
        assertFalse(s(R.string.ui_paused) in compose.texts())
    }
}
