/*
 * Reads the live permit state for this app. It records which permits were asked in private
 * preferences, checks grants through ContextCompat, reads the rationale from an optional Activity
 * and the assistant role from RoleManager, and passes all of these to PermitPlan. It also builds
 * the settings intents where the user can change a permit.
 */
package app.being.assistant.device

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.ContextCompat

class Permits(private val context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("aiveyn.permits", Context.MODE_PRIVATE)

    /**
     * Asked flags are keyed by permit id, for example "asked.camera"; markAsked writes them
     * asynchronously through apply.
     */
    fun askedBefore(p: Permit) = sp.getBoolean("asked.${p.id}", false)
    fun markAsked(p: Permit) = sp.edit().putBoolean("asked.${p.id}", true).apply()

    fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun state(p: Permit, activity: Activity?): PermitState {
        val asked = askedBefore(p)
        // Without an Activity the rationale is false, so a permit that was asked before and is not
        // granted reads as BLOCKED.
        val rationale = activity != null &&
            p.permissions(Build.VERSION.SDK_INT).any { activity.shouldShowRequestPermissionRationale(it) }
        // The role is only checked for ASSISTANT; every other permit passes false.
        return PermitPlan.state(p, Build.VERSION.SDK_INT, ::granted, asked, rationale,
            p == Permit.ASSISTANT && assistantHeld())
    }

    private fun assistantHeld(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true

    fun appSettings(): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )

    /**
     * Candidate intents run from most to least specific: voice input, then default apps, then the
     * general settings screen.
     */
    fun assistantSettings(): List<Intent> = listOf(
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS),
        Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
        Intent(Settings.ACTION_SETTINGS),
    )
}
