package app.being.assistant.data

import app.being.assistant.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the build talks to a being plane or simulates the interface.
 *
 * The app is in demo mode unless both the core and plane URLs are usable
 * HTTPS endpoints and a relying-party id is set.
 */
object Backend {
  val isDemo: Boolean
    get() = demo(
      BuildConfig.DEBUG,
      BuildConfig.DEMO_CLOUD,
      BuildConfig.CORE_URL,
      BuildConfig.PLANE_URL,
      BuildConfig.RP_ID,
    )

  /** Result of the last [check]; cached, not a fresh ping. */
  @Volatile
  var reachable: Boolean = true
    private set

  /**
   * Probe the plane pair concurrently and record the outcome in [reachable].
   * False on any failure or when the probe times out.
   */
  suspend fun check(
    core: String = BuildConfig.CORE_URL,
    plane: String = BuildConfig.PLANE_URL,
  ): Boolean {
    // The whole probe is capped at 2.5 s, above each 2 s socket timeout; a timeout yields null and
    // so false.
    val ok = withTimeoutOrNull(2500L) {
      coroutineScope {
        val a = async { healthy(core) }
        // A plane equal to core is not probed twice.
        val b = async { if (plane == core) true else healthy(plane) }
        a.await() && b.await()
      }
    } ?: false
    // Recorded on failure too, so a failed check clears an earlier true.
    reachable = ok
    return ok
  }

  private suspend fun healthy(base: String): Boolean = withContext(Dispatchers.IO) {
    // Bad URLs and I/O errors become false.
    runCatching {
      val c = URL("${base.trimEnd('/')}/healthz").openConnection() as HttpURLConnection
      c.connectTimeout = 2000
      c.readTimeout = 2000
      // Redirects are not followed, so a 3xx answer counts as unhealthy, as does any code but 200.
      c.instanceFollowRedirects = false
      try {
        c.responseCode == 200
      } finally {
        c.disconnect()
      }
    }.getOrDefault(false)
  }

  /**
   * Debug builds use [demoFlag] as given; other builds are in demo mode
   * whenever the backend is not [configured].
   */
  fun demo(
    debug: Boolean,
    demoFlag: Boolean,
    core: String,
    plane: String,
    rpId: String,
  ): Boolean =
    if (debug) demoFlag else !configured(core, plane, rpId)

  /** Reserved `.invalid` hosts are never treated as a usable backend. */
  fun configured(core: String, plane: String, rpId: String): Boolean =
    listOf(core, plane).all { it.startsWith("https://") && !it.contains(".invalid") } &&
      rpId.isNotBlank()
}
