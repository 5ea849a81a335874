package app.being.assistant.data

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import app.being.assistant.domain.RemoteConfig
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Signed remote config, used to localise built-in text. The last accepted envelope
 * is cached in SharedPreferences together with the highest serial seen.
 */
object RemoteConfigStore {
    private const val PREFS = "remote_config"
    private const val KEY = "envelope"
    private const val HIGH = "highest_serial"

    private val _doc = MutableStateFlow<RemoteConfig.Doc?>(null)
    val doc: StateFlow<RemoteConfig.Doc?> = _doc

    /** Load the cached signed doc synchronously, if one exists. */
    fun load(context: Context) {
        // Once a doc is held in memory, the cached envelope is not read or verified again.
        if (_doc.value != null) return
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // With no cached envelope, or one that fails verify, the doc stays null.
        val raw = sp.getString(KEY, null) ?: return
        // The highest serial seen so far is supplied on every verify.
        _doc.value = RemoteConfig.verify(
            raw,
            minSerial = sp.getLong(HIGH, 0L),
        )
    }

    /** Fetch the signed remote config and keep it if it is newer than the current one. */
    suspend fun refresh(context: Context) {
        // Loading first brings the cached doc's serial into the comparison below.
        load(context)

        val raw = withContext(Dispatchers.IO) { fetch() } ?: return
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Never accept a config weaker than one already seen.
        val highestSerialSeen = maxOf(
            sp.getLong(HIGH, 0L),
            _doc.value?.serial ?: 0L,
        )
        val newDoc = RemoteConfig.verify(raw, minSerial = highestSerialSeen) ?: return
        // An equal serial is rejected too, so fetching the same envelope again never rewrites the
        // cache.
        if (newDoc.serial <= (_doc.value?.serial ?: 0L)) return
        // Envelope and serial are written in one edit so the stored pair stays matched.
        sp.edit().putString(KEY, raw).putLong(HIGH, newDoc.serial).apply()
        _doc.value = newDoc
    }

    private fun fetch(): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(RemoteConfig.URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000
                // Redirects are not followed, so a 3xx response counts as no config.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
            }
            if (conn.responseCode != 200) return null
            // Read one byte past the limit to detect oversized bodies.
            val bytes = conn.inputStream.use { it.readNBytesCompat(128 * 1024 + 1) }
            // A body over 128 KiB (131072 bytes) is dropped whole rather than truncated.
            if (bytes.size > 128 * 1024) null else String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // Any network or I/O failure yields null, which keeps the current doc.
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun InputStream.readNBytesCompat(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192); var r = 0; var got = 0
        // Stops at n bytes or at end of stream, so a shorter body comes back at its real length.
        while (got < n && this.read(buf, 0, minOf(buf.size, n - got)).also { r = it } >= 0) {
            out.write(buf, 0, r); got += r
        }
        return out.toByteArray()
    }
}

val LocalRemoteConfig = staticCompositionLocalOf<RemoteConfig.Doc?> { null }

/** Remote-config text for [key], falling back to the string resource [default]. */
@Composable
fun rcString(key: String, default: Int): String {
    val fallback = stringResource(default)
    val doc = LocalRemoteConfig.current ?: return fallback
    val cfg = LocalConfiguration.current
    // Locale: this build carries en + hi.
    val lang = if (cfg.locales[0].language == "hi") "hi" else "en"
    return doc.text(lang, key, fallback)
}
