package app.being.assistant.domain

import app.being.assistant.BuildConfig
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Verifies a signed remote-config document and exposes fail-closed accessors over it.
 *
 * Every failure makes [verify] return null, so the caller keeps its baked-in defaults.
 *
 * ```
 * envelope := { "v":1, "kid":"<key id>", "payload":"<base64>", "sig":"<base64>" }
 *   sig     = Ed25519 over the exact payload bytes (as delivered)
 *   payload = JSON config
 *
 * config   := { "aud":"aiveyn.app.config", "schema":1, "serial":N, "min_app":M,
 *               "copy":{ <lang> : { <key> : value } }, "tokens":{...}, "flags":{...}, "layout":{...} }
 * ```
 *
 *  - **TEXT_KEYS**: a single string, checked by [textOk] and required to carry the same
 *    `{hole}` set as the baked-in default.
 *  - **LIST_KEYS**: 1..[MAX_CHIPS] strings, each at most [MAX_CHIP] code points; one bad
 *    element keeps the whole baked-in list.
 *  - **ORDER_KEYS**: a remote order of known ids; unknown and duplicate ids are skipped and
 *    the missing canonical ids are appended.
 *  - **FLAG_KEYS**: booleans.
 *  - tokens: `accent` as `#rrggbb`, and the numbers `glow` / `radius` within their ranges.
 */
object RemoteConfig {

    /** The envelope / schema version, the config URL and the expected audience. */
    const val LEVEL = 1
    const val AUD = "aiveyn.app.config"
    const val URL = BuildConfig.CONFIG_URL

    /** kid → raw 32-byte Ed25519 public key (base64). */
    val KEYS: Map<String, String> = mapOf(
        "rc1" to "XKtRa54jgMYPUBBeJjbQIYmFkeUuejz7bBobn7783Do=",
    )

    /** Largest accepted decoded payload, in bytes. */
    const val MAX_PAYLOAD = 65_536
    /** Chip length cap (code points) and chip count cap. */
    const val MAX_CHIP = 60
    const val MAX_CHIPS = 12

    /** Length cap of a single text value (code points). */
    const val MAX_TEXT = 280

    /** Keys a remote layout may reorder, with their canonical ids. */
    val ORDER_KEYS: Map<String, List<String>> = mapOf(
        "home.panel" to listOf("needs", "allowed", "memory", "record"),
    )

    /** Copy keys a remote config may override with a single string. */
    val TEXT_KEYS: Set<String> = setOf(
        "onboarding.hello",
        "onboarding.sub",
        "onboarding.q.slips",
        "onboarding.q.tone",
        "onboarding.q.who",
        "onboarding.q.theme",
        "onboarding.q.name",
        "onboarding.name_note",
        "talk.greet",
        "talk.greet_sub",
        "onboarding.q.phone",
        "onboarding.q.whatsapp",
        "onboarding.q.channels",
        "channels.title",
        "channels.sub",
        "channels.offline_note",
    )

    /** Copy keys holding a list of short strings (chips). */
    val LIST_KEYS: Set<String> = setOf("talk.chips")

    /** Boolean flags a remote config may set. */
    val FLAG_KEYS: Set<String> = setOf("talk.show_chips")

    /** Numeric tokens and the ranges a remote value must fall in. */
    private val RANGES: Map<String, ClosedFloatingPointRange<Double>> = mapOf(
        "glow" to 0.0..1.5,
        "radius" to 0.0..32.0,
    )

    // ── THE GATE — the hole rule for the copy keys ──
    //
    // A positional `{hole}` set in a remote replacement must equal the set in the
    // baked-in default for that key, else the default holds.

    // ── THE SANITIZE ──
    // A remote copy/chip string must not contain characters below 0x20, DEL, or the
    // bidi embedding/override (U+202A–U+202E) and isolate (U+2066–U+2069) characters.
    // A length cap keeps a value from filling the layout.

    private val BAD = Regex("[\\u0000-\\u001F\\u007F\\u202A-\\u202E\\u2066-\\u2069]")

    /** One copy string is safe to show verbatim: not blank, at most [cap] code points, and no
     *  control or bidi character anywhere in the raw string. */
    fun textOk(s: String, cap: Int): Boolean =
        !(s.isBlank() || s.codePointCount(0, s.length) > cap || BAD.containsMatchIn(s))

    /** A message's positional-hole set (a `{hole}` template), sorted into a LIST so
     *  a reorder does NOT falsely differ from the baked default string's set. */
    private fun holes(s: String): List<String> = HOLE.findAll(s).map { it.value }.sorted().toList()
    /**
     * Only lowercase letters and underscores form a hole: "{name}" counts, but "{Name}" and "{0}"
     * are plain text. "Hi {name}, {day}" yields ["{day}", "{name}"].
     */
    private val HOLE = Regex("\\{[a-z_]+\\}")

    // ── VERIFY ──
    //
    // Every failed check returns null (the caller keeps the baked default — fail closed).

    /**
     * Verify a remote-config DOCUMENT against the pinned [keys] and the last-good [minSerial]
     * floor, in this order: text size cap → envelope `v` → `kid` → key base64 → `payload`/`sig`
     * base64 → payload size cap, 64-byte sig, 32-byte key → Ed25519 over the raw payload →
     * payload JSON → `aud`/`schema` → `serial >= 1` and `>= minSerial` → `min_app` → a [Doc].
     * Any failure or exception → null.
     */
    fun verify(text: String, keys: Map<String, String> = KEYS, minSerial: Long = 0L): Doc? {
        return try {
            // Base64 grows bytes by 4/3, so a 65,536-byte payload is about 87,382 characters;
            // twice the byte cap, 131,072 characters, leaves room for that plus the envelope
            // fields while still refusing huge text before parsing.
            if (text.length > MAX_PAYLOAD * 2) return null // size cap before parsing

            // A top-level array or primitive is not an envelope and returns null.
            val env = json.parseToJsonElement(text) as? JsonObject ?: return null

            // 1 envelope v == 1
            if (env.lng("v") != LEVEL.toLong()) return null
            // 2 kid and its pinned public key
            val kid = env.str("kid") ?: return null
            // Only a kid present in the pinned map is accepted; an unknown kid never reaches
            // signature checking.
            val pubB64 = keys[kid] ?: return null
            val pub = b64(pubB64) ?: return null

            // 3 the raw payload bytes (signed AS DELIVERED) + 4 the signature
            val payloadRaw = env.str("payload") ?: return null
            // The standard alphabet is used, so URL-safe input with '-' or '_' fails to decode and
            // returns null.
            val payloadBytes = b64(payloadRaw) ?: return null
            val sigRaw = env.str("sig") ?: return null
            val sigBytes = b64(sigRaw) ?: return null

            // 5 caps — payload ≤ 64 KiB, sig exactly 64 bytes, key exactly 32 bytes
            if (payloadBytes.size > MAX_PAYLOAD || sigBytes.size != Ed25519.SIGNATURE_SIZE || pub.size != Ed25519.PUBLIC_KEY_SIZE) return null

            // 6 pure Ed25519 over the raw payload bytes
            if (!Ed25519.verify(sigBytes, 0, pub, 0, payloadBytes, 0, payloadBytes.size)) return null

            // 7 the payload JSON
            val p = json.parseToJsonElement(String(payloadBytes, Charsets.UTF_8)) as? JsonObject
                ?: return null

            // 8 audience + 9 schema
            if (p.str("aud") != AUD) return null
            // The schema number shares LEVEL with the envelope version, so both must be 1.
            if (p.lng("schema") != LEVEL.toLong()) return null

            // 10 int serial ≥ 1 AND ≥ minSerial — a stale / rolled-back doc is rejected.
            // present AND an exact (non-float) JSON number — a `12.0` fails this conversion.
            val serial = p.lng("serial") ?: return null
            // Equality with minSerial passes, so fetching the same document again is not treated
            // as a rollback.
            if (serial < 1 || serial < minSerial) return null

            // 11 min_app, when present, must be an integer not above this app's level.
            val minApp = if (p.containsKey("min_app")) p.lng("min_app") ?: return null else 1L
            // An absent min_app counts as 1; 0 or a negative value also passes, while 2 or more
            // rejects the document.
            if (minApp > 1) return null

            // The whole payload is kept, and each accessor below filters its own section.
            Doc(p, serial)
        } catch (_: Exception) {
            // A parse exception from either JSON layer lands here instead of escaping to the
            // caller.
            null // any malformed input → fail closed
        }
    }

    /** Strict (non-lenient) JSON parsing. */
    private val json = Json { isLenient = false }

    /** Standard base64 decode, or null when the input is malformed. */
    private fun b64(s: String): ByteArray? = try {
        // The decoder throws IllegalArgumentException on bad characters or padding, which becomes
        // null.
        Base64.getDecoder().decode(s)
    } catch (_: IllegalArgumentException) {
        null
    }

    // ── JSON member accessors ──

    /** A small accessor over a JSON object member. */
    private fun JsonObject.prim(k: String): JsonPrimitive? = this[k] as? JsonPrimitive

    /** A numeric member as an exact integer, else null (a string or a float such as `12.0`
     *  never converts to a Long). */
    private fun JsonObject.lng(k: String): Long? =
        prim(k)?.takeIf { !it.isString }?.longOrNull

    /**
     * A JSON number or null here gives null, so `"kid": 1` does not match a kid "1".
     */
    private fun JsonObject.str(k: String): String? =
        prim(k)?.takeIf { it.isString }?.content

    /**
     * A missing or non-object member becomes an empty object, so chained lookups return null
     * instead of throwing.
     */
    private fun JsonObject.obj(k: String): JsonObject =
        this[k] as? JsonObject ?: JsonObject(emptyMap())

    /**
     * A single verified signed document. The raw signer payload stays private; callers use the
     * fail-closed accessors below.
     */
    class Doc(private val p: JsonObject, val serial: Long) {

        /** The per-language copy lookup. */
        private fun copy(lang: String, key: String): JsonElement? =
            p.obj("copy").obj(lang)[key]

        /**
         * A fixed-key [TEXT_KEYS] copy string, or the caller's [default] when the key is unknown
         * or the remote value is absent or invalid. A remote value must pass [textOk] with
         * [MAX_TEXT] and carry the exact positional-hole set of the default ([holes]).
         */
        fun text(lang: String, key: String, default: String): String {
            if (key !in TEXT_KEYS) return default
            // An array or object under a text key falls back to the default.
            val v = copy(lang, key) as? JsonPrimitive ?: return default
            val s = v.takeIf { it.isString }?.content ?: return default
            // Holes compare as sorted lists, so a reorder passes, but adding, dropping or
            // repeating a hole does not: "{a}{a}" differs from "{a}".
            return if (textOk(s, MAX_TEXT) && holes(s) == holes(default)) s else default
        }

        /**
         * A [LIST_KEYS] copy array (`talk.chips`). A missing/invalid list keeps the caller's
         * baked-in default. A provided list of 1..[MAX_CHIPS] entries REPLACES it WHOLE — every
         * chip a string, non-blank and [MAX_CHIP]-capped; one bad element rejects the whole
         * replacement.
         */
        fun list(lang: String, key: String, default: List<String>): List<String> {
            if (key !in LIST_KEYS) return default
            val arr = copy(lang, key) as? JsonArray ?: return default
            // An empty array or one with more than 12 entries keeps the default.
            if (arr.size !in 1..MAX_CHIPS) return default
            // The `return default` is a non-local return from list(), since map is inline; one
            // non-string element abandons the whole list.
            val out = arr.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?: return default }
            return if (out.all { textOk(it, MAX_CHIP) }) out else default
        }

        /**
         * An ORDER_KEYS reorder. Remote ids that appear in [default] come first, in remote order
         * and without duplicates; the remaining default ids follow in their default order, so no
         * known section is ever dropped.
         */
        fun order(key: String, default: List<String>): List<String> {
            // Ids are filtered against the caller's default. Example: remote ["memory", "memory",
            // "x"] with default [needs, allowed, memory, record] gives [memory, needs, allowed,
            // record].
            if (key !in ORDER_KEYS) return default
            val out = mutableListOf<String>()
            (p.obj("layout")[key] as? JsonArray)?.forEach { el ->
                val id = (el as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                if (id != null && id in default && id !in out) out.add(id)
            }
            // Default ids the remote left out are appended in default order, so none is dropped.
            for (id in default) {
                if (id !in out) out.add(id)
            }
            return out
        }

        /**
         * A FLAG_KEYS boolean (`talk.show_chips`). A missing or non-boolean value keeps the
         * baked default.
         */
        fun flag(key: String, default: Boolean): Boolean {
            if (key !in FLAG_KEYS) return default
            val v = p.obj("flags")[key] as? JsonPrimitive ?: return default
            // The string "true" is refused; booleanOrNull alone would convert it.
            return if (v.isString) default else v.booleanOrNull ?: default
        }

        /** The `tokens.accent` colour as `#rrggbb`, or null when absent or malformed. */
        fun accent(): String? {
            val s = (p.obj("tokens")["accent"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return null
            // matches() needs the whole string, so "#fff" and "#ffffff00" fail; letter case is
            // returned unchanged.
            return if (Regex("#[0-9a-fA-F]{6}").matches(s)) s else null
        }

        /** A numeric token from [RANGES], or null when unknown, absent, non-finite or out of range. */
        fun number(key: String): Double? {
            val range = RANGES[key] ?: return null
            // A quoted number such as "0.5" is refused; doubleOrNull alone would parse its
            // content.
            val d = (p.obj("tokens")[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
                ?: return null
            // A literal like 1e400 parses to Infinity and is refused; the range ends are
            // inclusive, so 1.5 glow passes.
            return if (!d.isInfinite() && !d.isNaN() && d in range) d else null
        }

    }
}
