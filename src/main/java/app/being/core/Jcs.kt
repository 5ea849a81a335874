/*
 * Writes a JsonElement tree recursively into one StringBuilder as canonical text, and hashes bytes
 * with SHA-256. Equal trees therefore give equal strings. Object keys are sorted, strings take
 * minimal escapes, and other primitives become true, false or a number rebuilt from its double.
 */
package app.being.core

import java.math.BigDecimal
import java.math.MathContext
import java.security.MessageDigest
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Canonical JSON (RFC 8785, JCS), the bytes the server recomputes: no whitespace, object keys
 * sorted by UTF-16 code units, strings with only the required escapes, numbers as ECMAScript
 * prints them.
 */
object Jcs {
    fun encode(e: JsonElement): String = StringBuilder().also { write(e, it) }.toString()

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun write(e: JsonElement, out: StringBuilder) {
        when (e) {
            is JsonObject -> {
                out.append('{')
                // Kotlin's String ordering compares UTF-16 code units one by one, so the source
                // object's key order is ignored.
                e.keys.sorted().forEachIndexed { i, k ->
                    if (i > 0) out.append(',')
                    string(k, out)
                    out.append(':')
                    write(e.getValue(k), out)
                }
                out.append('}')
            }
            is JsonArray -> {
                out.append('[')
                e.forEachIndexed { i, v -> if (i > 0) out.append(','); write(v, out) }
                out.append(']')
            }
            // JsonNull is itself a JsonPrimitive, so it must match first; otherwise its content
            // "null" would reach number() and throw.
            JsonNull -> out.append("null")
            is JsonPrimitive -> when {
                e.isString -> string(e.content, out)
                e.content == "true" || e.content == "false" -> out.append(e.content)
                else -> out.append(number(e.content))
            }
        }
    }

    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\b' -> out.append("\\b")
                '\u000c' -> out.append("\\f")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ') out.append("\\u%04x".format(c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    /** The shortest digits that read back as the same double, placed as ECMAScript's Number.toString does. */
    private fun number(raw: String): String {
        val d = raw.toDouble()
        require(d.isFinite()) { "not a finite number: $raw" }
        // -0.0 compares equal to 0.0 here, so both print as 0.
        if (d == 0.0) return "0"
        val exact = BigDecimal(d)
        // Keeps the first precision from 1 to 17 digits that reads back as d; 17 always suffices.
        // Stripping zeros turns 100 into unscaled 1 with scale -2.
        val bd = (1..17).asSequence().map { exact.round(MathContext(it)) }.first { it.toDouble() == d }.stripTrailingZeros()
        val digits = bd.unscaledValue().abs().toString()
        val k = digits.length
        // n is the decimal point's position after the leading digit run: 123.45 has digits 12345,
        // k 5, n 3.
        val n = k - bd.scale()
        val sign = if (d < 0) "-" else ""
        // In the else branch 1e21 has digits 1 and n 22, giving 1e+21, and 1.5e-7 has digits 15
        // and n -6, giving 1.5e-7.
        return sign + when {
            n in k..21 -> digits + "0".repeat(n - k)
            n in 1..21 -> digits.substring(0, n) + "." + digits.substring(n)
            n in -5..0 -> "0." + "0".repeat(-n) + digits
            else -> digits[0] + (if (k > 1) "." + digits.substring(1) else "") +
                "e" + (if (n - 1 > 0) "+" else "-") + abs(n - 1)
        }
    }
}
