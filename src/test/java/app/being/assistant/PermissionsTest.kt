/*
 * Exercises the app's permission flows through MainActivity, on home and on the Settings screen
 * reached from the menu. The system permission dialog is caught as a started activity and answered
 * with a denial. Before that answer, the rationale flag is set, which decides between an ordinary
 * denial and a blocked permit. Settings screens opened from the reason sheet are caught the same
 * way. A return from them is simulated by granting the permission and restarting the activity
 * through ComposeProbe.
 */
package app.being.assistant

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.device.Permit
import app.being.assistant.device.Permits
import app.being.assistant.domain.UserPrefs
import app.being.assistant.ui.title
import app.being.host.DeviceHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Permits: the once-only ask on home, the Settings list, and where the reason sheet leads. */
@RunWith(AndroidJUnit4::class)
class PermissionsTest {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int) = app.getString(id)

    private fun home(): Activity {
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", ownerName = "Asha Rao", screenAsked = true))
        // Three seconds on the looper's clock and then frames, so home's delayed work has run
        // before any click.
        return compose.launch(MainActivity::class.java).also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); compose.idle() }
    }

    private fun settings(): Activity {
        // Notifications are granted so home does not ask first, then the menu leads to the
        // settings list.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return home().also { compose.click(s(R.string.menu_open)); compose.click(s(R.string.ui_more_settings)) }
    }

    /** The user answers the system dialog with a denial; Android then offers a rationale or not. */
    private fun deny(a: Activity, permission: String, rationale: Boolean) {
        // The runtime request is caught as a started activity, with the asked permissions in an
        // extra; only one may be asked at a time.
        val dialog = shadowOf(a).nextStartedActivityForResult.intent
        val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(permission), names.toList())
        // Set before the result arrives, so the app reads the new flag while handling the denial.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, rationale)
        shadowOf(a).receiveResult(dialog, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        compose.idle()
    }

    /**
     * A permit row merges its texts, and the last one is its status.
     */
    private fun row(title: Int) = compose.node(s(title)).config[SemanticsProperties.Text].map { it.text }.last()

    @Test fun homeAsksForNotificationsOnce() {
        val a = home()
        compose.click(s(R.string.perm_continue))
        deny(a, Manifest.permission.POST_NOTIFICATIONS, rationale = true)
        // After one denial the reason is gone, and a new launch does not ask again, even though a
        // rationale is allowed.
        assertFalse(s(R.string.perm_notifications_why) in compose.texts())
        compose.launch(MainActivity::class.java)
        assertFalse(s(R.string.perm_notifications_why) in compose.texts())
    }

    @Test fun aPermitDeniedThenBlockedGoesToTheAppsSettings_andIsReReadOnResume() {
        val a = settings()
        assertTrue(compose.texts().containsAll(Permit.entries.map { s(it.title()) }))
        assertTrue(s(R.string.perm_per_use) in compose.texts())
        assertEquals(s(R.string.power_off), row(R.string.perm_microphone))
        compose.click(s(R.string.perm_microphone))
        compose.click(s(R.string.perm_continue))
        deny(a, Manifest.permission.RECORD_AUDIO, rationale = true)
        assertEquals(s(R.string.power_off), row(R.string.perm_microphone))
        compose.click(s(R.string.perm_microphone))
        compose.click(s(R.string.perm_continue))
        // A second denial with no rationale left turns the row to blocked.
        deny(a, Manifest.permission.RECORD_AUDIO, rationale = false)
        assertEquals(s(R.string.perm_blocked), row(R.string.perm_microphone))

        compose.click(s(R.string.perm_microphone))
        compose.click(s(R.string.perm_open_android))
        val to = shadowOf(a).nextStartedActivityForResult.intent
        // A blocked permit leads to this app's own details page in Android's settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", to.action to to.dataString)
        // Switched on there; back in the app the row reads it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Pause to resume again, so the row must re-read the grant on resume to read on.
        compose.leaveAndReturn(a)
        assertEquals(s(R.string.power_on), row(R.string.perm_microphone))
    }

    @Test fun theAssistantPermitOpensTheFirstSettingsScreenThatResolves() {
        val a = settings()
        compose.click(s(R.string.perm_assistant))
        compose.click(s(R.string.perm_open_android))
        // With no settings screen able to take it, nothing is started and the sheet closes.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        assertFalse(s(R.string.perm_open_android) in compose.texts())

        // Once a settings activity handles the default-apps action, that screen is the one opened.
        val screen = ComponentName("com.android.settings", "com.android.settings.DefaultApps")
        shadowOf(app.packageManager).addActivityIfNotPresent(screen)
        shadowOf(app.packageManager).addIntentFilterForActivity(screen,
            IntentFilter(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        compose.click(s(R.string.perm_assistant))
        compose.click(s(R.string.perm_open_android))
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(a).nextStartedActivityForResult.intent.action)
    }
}
