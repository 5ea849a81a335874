/*
 * Tests RemoteConfig.verify against signed envelopes built here. The helpers sign a body with an
 * Ed25519 key made in this file, put the Base64 payload and signature into a JSON envelope, and
 * hand the matching public key to verify through its keys map. The tests check which envelopes
 * verify turns into null: size, version, kid, signature, audience, schema, min_app and the serial
 * floor. They also check how a verified result falls back to the caller's defaults for text,
 * lists, order, flags, accent and numbers that fail its checks.
 */
package app.being.assistant.domain

import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** A key made here (never the pinned one): envelopes it signs pass only through `verify`'s `keys`. */
private val sk = ByteArray(32) { (it * 7 + 1).toByte() }
private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
/**
 * Signs the exact payload bytes; the 64-byte result goes into the envelope's sig field unless a
 * test supplies its own.
 */
private fun sign(p: ByteArray) = ByteArray(64).also { Ed25519.sign(sk, 0, p, 0, p.size, it, 0) }
/**
 * Maps a kid to the Base64 public key derived from sk, so verify accepts envelopes from sign only
 * when this map is passed as keys.
 */
internal fun testKeys(kid: String = "t1") =
    mapOf(kid to b64(ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }))

internal fun envelope(payload: String, kid: String = "t1", v: Int = 1, sig: String? = null): String {
    val p = payload.toByteArray()
    // The payload is Base64 of the body's bytes. A given sig replaces the real signature, so a
    // test can put a malformed or mismatched signature into an otherwise good envelope.
    return """{"v":$v,"kid":"$kid","payload":"${b64(p)}","sig":"${sig ?: b64(sign(p))}"}"""
}

/**
 * extra is spliced in right after serial, so it must start with a comma to stay valid JSON, for
 * example ,"min_app":2.
 */
internal fun body(extra: String = "", serial: Int = 3, aud: String = RemoteConfig.AUD, schema: Int = 1) =
    """{"aud":"$aud","schema":$schema,"serial":$serial$extra}"""

class RemoteConfigTest {
    private val keys = testKeys()

    @Test fun goodEnvelopeVerifiesWithItsKeyButNotThePinnedOne() {
        assertEquals(3L, RemoteConfig.verify(envelope(body()), keys)?.serial)
        assertNotNull(RemoteConfig.verify(envelope(body()), keys, minSerial = 3)) // equal to the floor
        assertNull(RemoteConfig.verify(envelope(body(), kid = "rc1"))) // pinned kid, other key
    }

    @Test fun refusals() {
        val good = envelope(body())
        // The wrong-signature case signs the serial 4 body while the payload carries serial 3, so
        // the signature is well formed but over other bytes. The text-size case pads the whole
        // envelope past twice MAX_PAYLOAD while its payload stays small.
        val refused = mapOf(
            "text size" to good + " ".repeat(RemoteConfig.MAX_PAYLOAD * 2),
            "payload size" to envelope(body(""","pad":"${"a".repeat(RemoteConfig.MAX_PAYLOAD)}"""")),
            "version" to envelope(body(), v = 2),
            "unknown kid" to envelope(body(), kid = "t9"),
            "bad base64" to envelope(body(), sig = "not*base64"),
            "wrong signature" to envelope(body(), sig = b64(sign(body(serial = 4).toByteArray()))),
            "audience" to envelope(body(aud = "other.app")),
            "schema" to envelope(body(schema = 2)),
            "min_app 2" to envelope(body(""","min_app":2""")),
        )
        // Each key becomes the assertion message, so a failure names the refusal that let an
        // envelope through.
        refused.forEach { (why, env) -> assertNull(why, RemoteConfig.verify(env, keys)) }
        assertNull("below the floor", RemoteConfig.verify(good, keys, minSerial = 4))
    }

    @Test fun textKeepsDefaultOnHolesBadCharactersAndUnknownKeys() {
        val d = RemoteConfig.verify(envelope(body(""","copy":{
            "en":{"talk.greet":"Hey {name}","onboarding.hello":"Hi {name}","onboarding.sub":"a\u202Eb",
                  "channels.sub":"two\nlines","x.unknown":"Hi"},
            "hi":{"talk.greet":"नमस्ते {name}"}}""")), keys)!!
        assertEquals("Hey {name}", d.text("en", "talk.greet", "Hello {name}"))
        assertEquals("नमस्ते {name}", d.text("hi", "talk.greet", "Hello {name}"))
        assertEquals("Hi.", d.text("en", "onboarding.hello", "Hi.")) // hole added
        assertEquals("Sub", d.text("en", "onboarding.sub", "Sub")) // bidi override
        assertEquals("Sub", d.text("en", "channels.sub", "Sub")) // control character
        assertEquals("Hi.", d.text("en", "x.unknown", "Hi.")) // not a text key
    }

    @Test fun listOrderFlagAccentNumber() {
        val good = RemoteConfig.verify(envelope(body(""",
            "copy":{"en":{"talk.chips":["a","b"]},"hi":{"talk.chips":["ok",""]}},
            "layout":{"home.panel":["memory","memory","x"]},"flags":{"talk.show_chips":false},
            "tokens":{"accent":"#A1b2C3","glow":1.5,"radius":40}""")), keys)!!
        assertEquals(listOf("a", "b"), good.list("en", "talk.chips", listOf("d")))
        assertEquals(listOf("d"), good.list("hi", "talk.chips", listOf("d"))) // one blank chip
        // The listed keys come first in their listed order, with the repeated memory and the
        // unknown x dropped. Then come the defaults not yet named, in default order: memory,
        // needs, allowed, record.
        assertEquals(listOf("memory", "needs", "allowed", "record"),
            good.order("home.panel", listOf("needs", "allowed", "memory", "record")))
        assertEquals(false, good.flag("talk.show_chips", true))
        assertEquals("#A1b2C3", good.accent())
        assertEquals(1.5, good.number("glow")!!, 0.0)
        assertNull(good.number("radius")) // out of range

        val bad = RemoteConfig.verify(envelope(body(""","flags":{"talk.show_chips":"false"},
            "tokens":{"accent":"#fff","glow":"0.5"}""")), keys)!!
        // The string "false" is not a boolean, so the default true is kept. A three-digit #fff and
        // a quoted "0.5" are likewise refused by accent and number.
        assertEquals(true, bad.flag("talk.show_chips", true))
        assertNull(bad.accent())
        assertNull(bad.number("glow"))
    }
}
