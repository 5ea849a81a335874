/*
 * Drives BeingViewModel on Robolectric's paused main looper, sending onboarding events and then
 * advancing the clock so delayed work runs. The first case walks onboarding from a fresh install
 * and checks what is saved and which demo day is seeded. The second starts with onboarded prefs
 * already saved and toggles screen consent. Both read the outcome back from SharedPrefsStore, the
 * view model's lists and the global ScreenConsent.
 */
package app.being.assistant

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.device.ScreenConsent
import app.being.assistant.domain.AskCard
import app.being.assistant.domain.BeingSays
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.ChannelStatus
import app.being.assistant.domain.DoneCard
import app.being.assistant.domain.MoneyCard
import app.being.assistant.domain.OnboardingEvent
import app.being.assistant.domain.Sheet
import app.being.assistant.domain.Step
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.Tone
import app.being.assistant.domain.UserPrefs
import app.being.core.Method
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BeingViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Moves the looper's clock on three seconds, running every task posted with a delay in that
     * span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

    /**
     * ScreenConsent is global and outlives a test, so it is switched off after each one.
     */
    @After fun noConsent() = ScreenConsent.set(false)

    @Test fun demoOnboardingSavesThePrefsAndSeedsTheDemoDay() {
        val vm = BeingViewModel(app)
        // With nothing saved yet, the view model starts in demo mode with the default assistant
        // name and suggestion.
        assertTrue(vm.demo)
        assertEquals(app.getString(R.string.assistant_default_name), vm.displayName)
        assertEquals(app.getString(R.string.name_suggestion_default), vm.onboarding.suggestedName)
        listOf(
            OnboardingEvent.Ignited, OnboardingEvent.Woke, OnboardingEvent.HelloSeen,
            OnboardingEvent.Answered("  I forget birthdays "), OnboardingEvent.TonePicked(Tone.PROFESSIONAL), OnboardingEvent.Next,
            OnboardingEvent.Answered("my sister"), OnboardingEvent.ThemePicked(ThemeChoice.LIGHT), OnboardingEvent.Next,
            OnboardingEvent.Answered("money"), OnboardingEvent.NameTyped("Orbit"), OnboardingEvent.NameConfirmed,
        ).forEach(vm::onOnboarding)
        // Sign-in finishes only after idle(), and then leads to the phone step.
        vm.signInWithGoogle()
        idle()
        assertEquals(Step.ASK_PHONE, vm.onboarding.step)
        listOf(
            OnboardingEvent.PhoneGiven("+1 (202) 555-0100"), OnboardingEvent.WhatsAppAnswered(true),
            OnboardingEvent.ChannelOffered(ChannelKind.EMAIL, "asha@mail.example"), OnboardingEvent.ChannelsDone,
        ).forEach(vm::onOnboarding)
        idle()

        // A fresh store over the same app proves the prefs were persisted, not just held in
        // memory.
        val saved = SharedPrefsStore(app).load()
        assertTrue(saved.onboarded)
        // The owner name comes from the demo string, not from input, and the typed slip is saved
        // trimmed of its spaces.
        assertEquals(listOf("Orbit", app.getString(R.string.demo_owner_full), "I forget birthdays"),
            listOf(saved.assistantName, saved.ownerName, saved.slips))
        assertEquals(Tone.PROFESSIONAL to ThemeChoice.LIGHT, saved.tone to saved.theme)
        // Answering yes to WhatsApp makes it the primary channel, while the offered email stays
        // pending.
        assertEquals(ChannelKind.WHATSAPP to ChannelStatus.PENDING, vm.channels.primary to vm.channels.statusOf(ChannelKind.EMAIL))
        assertEquals(Sheet.SEE_SCREEN, vm.sheet)

        // The demo day: two approvals waiting, the records newest first, memory and the day's cards.
        assertEquals(listOf(Method.CHAT, Method.PASSKEY), vm.pending.map { it.method })
        assertEquals(listOf(R.string.demo_rec_2, R.string.demo_rec_1, R.string.demo_rec_4, R.string.demo_rec_3).map(app::getString),
            vm.records.map { it.plain })
        assertEquals(3, vm.memory.size)
        val said = vm.chat.filterIsInstance<BeingSays>().map { it.text }
        assertTrue(app.getString(R.string.welcome_first, "Asha", "Orbit") in said)
        assertTrue(app.getString(R.string.demo_morning_pro) in said)
        assertEquals(app.getString(R.string.demo_done_pro), vm.chat.filterIsInstance<DoneCard>().single().title)
        // The ask card belongs to the first pending approval (chat), and the money card to the
        // second (passkey).
        assertEquals(vm.pending[0].id, vm.chat.filterIsInstance<AskCard>().single().approvalId)
        assertEquals(vm.pending[1].id, vm.chat.filterIsInstance<MoneyCard>().single().approvalId)
    }

    @Test fun aLaterRunSeedsAtStartAndScreenConsentReachesPrefsAndTheLane() {
        // Saving onboarded prefs before construction makes the view model seed the demo day at
        // start, with no welcome line.
        SharedPrefsStore(app).save(UserPrefs(onboarded = true))
        val vm = BeingViewModel(app)
        idle()
        assertEquals(2, vm.pending.size)
        assertTrue(vm.chat.none { it.id == "welcome" })
        vm.setScreenConsent(true)
        idle()
        // One toggle must reach three places: the consent pref, the asked flag and the global
        // ScreenConsent.
        assertTrue(vm.prefs.screenConsent && vm.prefs.screenAsked && ScreenConsent.granted)
        vm.setScreenConsent(false)
        idle()
        assertFalse(vm.prefs.screenConsent || ScreenConsent.granted)
    }
}
