/*
 * Keeps a device id and an added flag in the private being.device preferences; the id is generated
 * on first read and reused afterward.
 */
package app.being.assistant.data

import android.content.Context
import android.content.SharedPreferences
import app.being.core.Challenges
import java.security.SecureRandom

/**
 * A stable pseudonymous device id, generated once and kept in preferences.
 */
class DeviceIdentity(context: Context) {
  private val prefs: SharedPreferences =
    context.applicationContext.getSharedPreferences("being.device", Context.MODE_PRIVATE)

  val deviceId: String
    /**
     * Synchronized so two concurrent first reads cannot each generate, store and return a
     * different id.
     */
    @Synchronized get() {
    prefs.getString("device_id", null)?.let { return it }
    val b = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val id = "android-${Challenges.hex(b)}"
    prefs.edit().putString("device_id", id).apply()
    return id
  }

  var added: Boolean
    get() = prefs.getBoolean("added", false)
    set(v) {
      prefs.edit().putBoolean("added", v).apply()
    }
}
