/*
 * Drives the home screen of MainActivity end to end through ComposeProbe, with the stored
 * preferences already marked as onboarded so the app opens at home rather than the setup chat.
 * Each test starts with home(), which must run before any clicks or typing because it saves those
 * preferences and launches the activity. The checks cover sending and answering chat messages,
 * opening and closing each side-panel sheet, the drawn background behind the thread, and renaming
 * plus the night/day switch. Each check reads back from what the probe lists as visible text, from
 * the saved SharedPrefsStore, or from BeingViewModel.
 */
package app.being.assistant.ui

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.BeingViewModel
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.R
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.UserPrefs
import app.being.host.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Home: chat, the sheets from the side panel, rename and night/day. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeTest {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * True only when the exact resolved string is one of the texts the probe currently lists, so
     * formatted strings must be given the same arguments the UI used.
     */
    private fun shows(id: Int, vararg args: Any) = s(id, *args) in compose.texts()

    /**
     * Grants the notification permission and saves preferences with onboarded and screenAsked set
     * before launching, so the activity opens straight at home. It then calls compose.later(3)
     * before handing back the activity.
     */
    private fun home(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", ownerName = "Asha Rao", screenAsked = true))
        return compose.launch(MainActivity::class.java).also { compose.later(3) }
    }

    @Test fun aMessageIsSentTrimmedAndAnswered_blankIsNot_andAChipSendsItsWords() {
        home()
        val field = s(R.string.ui_field)
        val answer = s(R.string.ack_message)
        // Three spaces are submitted with send = true; the following assertion expects no answer,
        // so blank input is never sent.
        compose.type("   ", field, send = true)
        compose.later(3)
        assertFalse(answer in compose.newest())
        compose.type("  Book the dentist  ", field)
        compose.click(s(R.string.ui_send))
        compose.later(3)
        // Filtering down to just these two strings checks both the trimming, since only the inner
        // words may appear, and the order, with the message listed before its answer.
        assertEquals(listOf("Book the dentist", answer), compose.newest().filter { it == "Book the dentist" || it == answer })
        val chip = app.resources.getStringArray(R.array.ui_chips)[0]
        compose.click(chip)
        compose.later(3)
        // Its words are sent and answered, under the chips that stay.
        assertEquals(listOf(answer, chip, answer, chip), compose.newest().filter { it == chip || it == answer })
    }

    @Test fun eachSheetOpensFromTheSidePanelAndCloses_memoryForgetsOne() {
        home()
        val close = s(androidx.compose.ui.R.string.close_sheet)
        // Each pair is a side-panel entry and a text that only its sheet shows, so the sheet is
        // proven open by that text appearing and closed by it going away.
        for ((chip, shown) in listOf(
            R.string.chip_needs_you to R.string.demo_pay_who, R.string.chip_allowed to R.string.allowed_title,
            R.string.chip_record to R.string.demo_rec_1, R.string.ui_more_settings to R.string.settings_title,
            R.string.chip_memory to R.string.demo_mem_1,
        )) {
            compose.click(s(R.string.menu_open))
            compose.click(s(chip))
            assertTrue(s(shown), shows(shown))
            compose.click(close)
            assertFalse(s(shown), shows(shown))
        }
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.chip_memory))
        compose.click(s(R.string.forget))
        // One tap on forget removes only the first memory, and the other two stay listed.
        assertEquals(listOf(false, true, true), listOf(R.string.demo_mem_1, R.string.demo_mem_2, R.string.demo_mem_3).map { shows(it) })
        compose.click(close)
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.ui_more_settings))
        compose.click(s(R.string.channels_title)) // Settings leads on to the channels
        assertTrue(shows(R.string.channels_sub))
        compose.click(close)
        assertFalse(shows(R.string.channels_sub))
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun theMotionFieldIsDrawnBehindTheThread() {
        val view = home().window.decorView
        // Needs the native graphics mode set above, since the decor view is drawn into a real ARGB
        // bitmap. The check below compares each pixel with the one two rows lower across the blue,
        // green and red bytes (shifts 0, 8 and 16), counting it when the summed difference is over
        // 24. It looks at 24 pixels on each edge, which is 12dp at xhdpi, over rows from an eighth
        // to five eighths of the height.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The bare 12dp margins beside the thread: Atmosphere alone is smooth there, the strands are not.
        val sharp = (bmp.height / 8 until bmp.height * 5 / 8).sumOf { y ->
            (0 until 24).plus(bmp.width - 24 until bmp.width).count { x ->
                val a = bmp.getPixel(x, y); val b = bmp.getPixel(x, y + 2)
                (0..16 step 8).sumOf { Math.abs((a shr it and 255) - (b shr it and 255)) } > 24
            }
        }
        // More than 100 sharp pixels across those edge strips are required, and the count is
        // printed if the check fails.
        assertTrue("$sharp", sharp > 100)
    }

    @Test fun renameKeepsTheCleanedName_andNightOrDayIsKept() {
        val vm = ViewModelProvider(home())[BeingViewModel::class.java]
        val name = "Ada Bo and a name far to" // 24 code points, control characters gone, spaces joined
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.ui_rename))
        // Traced: the tab and the bell character are dropped, the run of spaces joins into one,
        // giving "Ada Bo and a name far too long", and the first 24 code points are "Ada Bo and a
        // name far to".
        compose.type("  Ada \t Bo\u0007 and a name far too long ")
        compose.click(s(R.string.save))
        assertTrue(name in compose.texts())
        assertEquals(name, SharedPrefsStore(app).load().assistantName)
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.ui_rename))
        compose.type("  \u0000 ")
        compose.click(s(R.string.save)) // nothing usable: the name stays
        assertEquals(name, SharedPrefsStore(app).load().assistantName)
        compose.click(s(R.string.menu_open))
        compose.click(s(R.string.ui_day))
        // Day sets the view model's dark flag to false and also saves LIGHT, so the choice is both
        // applied and persisted.
        assertEquals(listOf(false, ThemeChoice.LIGHT), listOf(vm.dark, SharedPrefsStore(app).load().theme))
        compose.click(s(R.string.ui_night))
        assertEquals(listOf(true, ThemeChoice.DARK), listOf(vm.dark, SharedPrefsStore(app).load().theme))
    }
}
