/*
 * Walks a first run of MainActivity from an empty store through the whole setup conversation to
 * home, then launches again to check that the saved answers skip setup. Every step is a click or a
 * typed answer through ComposeProbe, so the order of the steps must match the order in which the
 * conversation asks its questions. At the end it reads the saved preferences back from
 * SharedPrefsStore, and on the second launch it reads the dark flag from BeingViewModel.
 */
package app.being.assistant.ui

import android.Manifest
import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.BeingViewModel
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.Tone
import app.being.host.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first run's wake-up and setup chat through to home; a later run starts at home. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OnboardingFlowTest {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun shows(id: Int, vararg args: Any) = s(id, *args) in compose.texts()

    @Test fun firstRunWakesUpAndTalksItThroughToHome_theNextStartGoesStraightHome() {
        // Unlike the home tests, nothing is saved before the launch, so the store is empty and the
        // app begins at the wake-up screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val first = compose.launch(MainActivity::class.java)
        assertEquals(emptyList<String>(), compose.texts()) // the dark, a spark only
        compose.later(3) // the light wakes by itself and says hello
        compose.click(s(R.string.onb_hello_hint)) // a tap skips the wait
        compose.type("   ", send = true) // a blank answer is refused
        // After the blank answer the slips question is still shown and the tone question has not
        // appeared, so the conversation did not move on.
        assertTrue(shows(R.string.onb_q_slips) && !shows(R.string.onb_q_tone))
        compose.click(s(R.string.onb_slips_2))
        compose.click(s(R.string.tone_pro))
        compose.click(s(R.string.this_one))
        // The professional tone chosen above gets its own acknowledgement, which must be the
        // newest message.
        assertTrue(s(R.string.onb_tone_ok_pro) in compose.newest())
        compose.type("  My sister ", send = true)
        assertTrue("My sister" in compose.newest())
        compose.click(s(R.string.theme_day))
        compose.click(s(R.string.keep_this))
        compose.click(s(R.string.onb_never_1))
        compose.type(" Juni\u0007per ")
        compose.click(s(R.string.onb_name_ok, "Juniper"))
        compose.click(s(R.string.onb_google)) // the demo account sheet, closed without a pick
        compose.click(s(androidx.compose.ui.R.string.close_sheet))
        assertTrue(s(R.string.onb_sign_in_declined) in compose.newest())
        compose.click(s(R.string.onb_google))
        compose.click(s(R.string.demo_owner_full))
        compose.later(1)
        compose.type("12345", send = true) // not a phone number: warned, asked again
        assertTrue(s(R.string.onb_phone_invalid) in compose.newest())
        compose.type("+91 98765 43210", send = true)
        // The number is echoed back with its spaces removed, so "+91 98765 43210" becomes
        // "+919876543210".
        assertTrue("+919876543210" in compose.newest())
        compose.click(s(R.string.onb_yes))
        compose.click(s(R.string.ch_email))
        compose.type("asha@being.test", send = true)
        compose.click(s(R.string.onb_channels_done))
        compose.later(3)

        // Home: asked once about the screen, then the demo day under the welcome line.
        compose.clickOnTop(s(R.string.not_now))
        compose.scrollTo(s(R.string.welcome_first, "Asha", "Juniper"))
        compose.scrollTo(s(R.string.demo_morning_pro))
        compose.scrollTo(s(R.string.demo_ask_text))
        compose.scrollTo(s(R.string.demo_money_text))
        val saved = SharedPrefsStore(app).load()
        // Both lists are in the same order, so each saved field lines up with the answer given
        // above, including LIGHT from the day theme and PROFESSIONAL from the tone.
        assertEquals(listOf(true, "Juniper", ThemeChoice.LIGHT, Tone.PROFESSIONAL, "Bills and payments", "My sister", "Asha Rao", true),
            listOf(saved.onboarded, saved.assistantName, saved.theme, saved.tone, saved.slips, saved.whoMatters, saved.ownerName, saved.screenAsked))

        // The second launch reuses what the first run saved, so it must open at home with no hello
        // and no screen question, and stay in day mode.
        compose.finish(first)
        val again = compose.launch(MainActivity::class.java)
        compose.later(3)
        assertTrue("Juniper" in compose.texts())
        assertFalse(shows(R.string.onb_hello) || shows(R.string.see_screen_title))
        assertFalse(ViewModelProvider(again)[BeingViewModel::class.java].dark)
    }
}
