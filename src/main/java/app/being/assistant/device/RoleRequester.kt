package app.being.assistant.device

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build

/** Asks the system for a [DeviceRole], and tells whether there is anything to ask. */
class RoleRequester(private val context: Context) {

    /**
     * RoleManager exists only from Android Q; below it, or where the phone has no such role, the
     * role is not on this phone.
     */
    private val roles: RoleManager? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) context.getSystemService(RoleManager::class.java) else null

    fun step(role: DeviceRole): RoleStep {
        val rm = roles ?: return RoleStep.NOT_ON_THIS_PHONE
        if (!rm.isRoleAvailable(role.role)) return RoleStep.NOT_ON_THIS_PHONE
        if (rm.isRoleHeld(role.role)) return RoleStep.ALREADY_HELD
        // The system grants the role only to an app that declares its service.
        val own = Intent(role.service).setPackage(context.packageName)
        if (context.packageManager.queryIntentServices(own, 0).isEmpty()) return RoleStep.NOT_READY
        return RoleStep.REQUEST
    }

    /** The system's role dialog, or null when there is nothing to request. */
    fun requestIntent(role: DeviceRole): Intent? =
        if (step(role) == RoleStep.REQUEST) roles?.createRequestRoleIntent(role.role) else null
}
