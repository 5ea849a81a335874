package app.being.core

import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * The wire's one Json configuration, with tolerant decoding: unknown
 * keys are ignored, defaults and nulls are left out when encoding.
 */
object Wire {
    val json = Json {
        // Fields the cloud adds later are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        encodeDefaults = false
        explicitNulls = false
    }
}

/**
 * Runs a wire call and folds every failure mode into the
 * [WireResult] vocabulary.
 */
inline fun <T> wireResult(block: () -> T): WireResult<T> =
    try {
        // Because this is inline, block may suspend when called from a coroutine.
        // CancellationException isn't caught here, so cancellation still propagates.
        WireResult.Ok(block())
    } catch (e: WireError) {
        when (e.status) {
            // 5xx answers fold into Unreachable like I/O failures; any status not listed becomes
            // Refused.
            401 -> WireResult.SignedOut
            409 -> WireResult.AlreadyAdded
            429 -> WireResult.Busy
            in 500..599 -> WireResult.Unreachable
            else -> WireResult.Refused(e.status, e.errorText)
        }
    } catch (e: IOException) {
        WireResult.Unreachable
    } catch (e: IllegalArgumentException) {
        // A malformed argument is a refusal, not a crash.
        WireResult.Refused(0, e.message)
    }
