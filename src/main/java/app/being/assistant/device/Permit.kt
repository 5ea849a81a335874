/*
 * Lists what the being can be given leave to reach, and maps each permit to the Android runtime
 * permissions to request for it at a given SDK level. minSdk marks the lowest SDK where the permit
 * exists at all.
 */
package app.being.assistant.device

import android.Manifest
import android.os.Build

/** What the being can be given leave to reach. */
enum class Permit(val id: String, val minSdk: Int = 1) {
    NOTIFICATIONS("notifications", minSdk = Build.VERSION_CODES.TIRAMISU),
    MICROPHONE("microphone"), CAMERA("camera"), PHOTOS("photos"), LOCATION("location"),
    CONTACTS("contacts"), CALENDAR("calendar"), ASSISTANT("assistant", minSdk = Build.VERSION_CODES.Q),
    ;

    /**
     * An empty list means there is nothing to request: PHOTOS and ASSISTANT never have one, and
     * NOTIFICATIONS has none below TIRAMISU.
     */
    fun permissions(sdk: Int, precise: Boolean = false): List<String> = when (this) {
        NOTIFICATIONS -> if (sdk >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        MICROPHONE -> listOf(Manifest.permission.RECORD_AUDIO)
        CAMERA -> listOf(Manifest.permission.CAMERA)
        PHOTOS -> emptyList()
        // Precise location asks for coarse and fine together, so the coarse grant is kept when
        // upgrading.
        LOCATION -> if (precise)
            listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        else listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        CONTACTS -> listOf(Manifest.permission.READ_CONTACTS)
        CALENDAR -> listOf(Manifest.permission.READ_CALENDAR)
        ASSISTANT -> emptyList()
    }
}
