package app.being.core

import java.io.IOException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// signs this device into an existing plane through the hub's sign-in
// routes: a one-shot nonce, and a Google id-token exchange.
class PlaneSignIn(private val transport: Transport) {
    // ask the hub for a one-shot sign-in nonce
    suspend fun nonce(): WireResult<String> = try {
        val j = transport.call("POST", Routes.SIGNIN_NONCE,
                               buildJsonObject {})
        val nonce = j.jsonObject["nonce"]?.jsonPrimitive?.contentOrNull
        // An empty or absent nonce throws IllegalArgumentException, caught below as Refused(0, "no
        // nonce").
        require(!nonce.isNullOrEmpty()) { "no nonce" }
        WireResult.Ok(nonce)
    } catch (e: WireError) { refusal(e) }
      catch (e: IOException) { WireResult.Unreachable }
      catch (e: IllegalArgumentException) { WireResult.Refused(0, e.message) }

    // the Google sign-in is one call: the id token goes to the hub, which
    // answers with the account it signed in. A missing user is a refusal;
    // a missing email or name becomes empty.
    suspend fun google(idToken: String): WireResult<PlaneAccount> = try {
        val j = transport.call("POST", Routes.SIGNIN_GOOGLE,
            buildJsonObject { put("id_token", idToken) })
        val o = j.jsonObject
        // A missing or JSON-null user becomes Refused(0, "no user").
        val user = field(o, "user") ?: throw IllegalArgumentException("no user")
        val email = field(o, "email") ?: ""
        val name = field(o, "name") ?: ""
        WireResult.Ok(PlaneAccount(user, email, name))
    } catch (e: WireError) { refusal(e) }
      catch (e: IOException) { WireResult.Unreachable }
      catch (e: IllegalArgumentException) { WireResult.Refused(0, e.message) }

    /**
     * A 5xx reports Unreachable, the same as an IOException; unlisted statuses keep their status
     * and error text.
     */
    private fun <T : Any> refusal(e: WireError): WireResult<T> = when (e.status) {
        401 -> WireResult.SignedOut
        409 -> WireResult.AlreadyAdded
        429 -> WireResult.Busy
        in 500..599 -> WireResult.Unreachable
        else -> WireResult.Refused(e.status, e.errorText)
    }

    /**
     * A JSON null gives null; an object or array value throws IllegalArgumentException, which
     * callers turn into Refused(0, …).
     */
    private fun field(o: JsonObject, key: String): String? =
        o[key]?.jsonPrimitive?.contentOrNull
}
