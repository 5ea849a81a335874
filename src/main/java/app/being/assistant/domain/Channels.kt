package app.being.assistant.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Phone numbers, channel request bodies and channel config parsing. Pure. */
object Channels {

    // E.164: a plus sign, a country code that doesn't start with 0, 7 to 15 digits in all.
    private val E164 = Regex("^\\+[1-9]\\d{6,14}\$")

    /** Tidy to E.164, dropping spaces, brackets, dots and dashes. Null if it isn't a valid number. */
    fun normalizePhone(raw: String): String? {
        // Strips separators before matching, so "+1 (202) 555-0100" becomes "+12025550100". A
        // number without a leading plus is rejected, not guessed.
        val t = raw.trim().replace(Regex("""[\s().-]"""), "")
        return if (E164.matches(t)) t else null
    }

    /** Plan's default primary: WhatsApp if it's on their phone, else SMS. */
    fun defaultPrimary(whatsappOnPhone: Boolean?): ChannelKind =
        if (whatsappOnPhone == true) ChannelKind.WHATSAPP else ChannelKind.SMS

    /**
     * First state onboarding leaves. SMS and voice call are pending, WhatsApp is pending only if it's
     * on their phone, and every extra channel the owner gave an address for is pending.
     */
    fun afterOnboarding(
        phone: String,
        whatsapp: Boolean,
        extras: Map<ChannelKind, String>,
    ): ChannelsState {
        // Every kind starts as not connected, so the map always has an entry for each kind before
        // the overrides below.
        val status = ChannelKind.entries.associateWithTo(mutableMapOf()) { ChannelStatus.NOT_CONNECTED }
        status[ChannelKind.SMS] = ChannelStatus.PENDING
        status[ChannelKind.VOICE_CALL] = ChannelStatus.PENDING
        // Without WhatsApp on the phone the channel can't run at all.
        status[ChannelKind.WHATSAPP] =
            if (whatsapp) ChannelStatus.PENDING else ChannelStatus.UNAVAILABLE
        // Runs last, so any kind listed in extras ends up pending, even one set differently above.
        for (k in extras.keys) status[k] = ChannelStatus.PENDING
        return ChannelsState(
            phone = phone,
            whatsappOnPhone = whatsapp,
            primary = defaultPrimary(whatsapp),
            ownerPicked = false,
            status = status,
            address = extras,
        )
    }

    /** Body for setting up channels. */
    fun setupBody(user: String, phone: String, whatsapp: Boolean): JsonElement = buildJsonObject {
        put("user", user)
        put("phone", phone)
        put("whatsapp", whatsapp)
    }

    /** Body for connecting one channel; address only where the channel has one. */
    fun connectBody(user: String, kind: ChannelKind, address: String?): JsonElement = buildJsonObject {
        put("user", user)
        put("kind", kind.wire)
        if (address != null) put("address", address) // null means the field isn't sent
    }

    /** Body naming a user and one channel kind. */
    fun kindBody(user: String, kind: ChannelKind): JsonElement = buildJsonObject {
        put("user", user)
        put("kind", kind.wire)
    }

    /**
     * Read the channel config. Null if it isn't an object, has no channels object,
     * or its primary isn't a known kind: malformed, don't guess.
     */
    fun parse(e: JsonElement): ChannelsState? {
        val o = e as? JsonObject ?: return null
        val channels = o["channels"] as? JsonObject ?: return null
        // A missing or unknown primary fails the whole parse rather than falling back to SMS.
        val primary = ChannelKind.of((o["primary"] as? JsonPrimitive)?.contentOrNull) ?: return null
        // Every kind gets a status. A missing channel, a missing status field or an unknown value
        // reads as not connected.
        val status = ChannelKind.entries.associateWith { k ->
            val v = (channels[k.wire] as? JsonObject)?.get("status")
            ChannelStatus.of((v as? JsonPrimitive)?.contentOrNull)
        }
        // Kinds with no address, or a JSON null one, are left out, so this map may be empty.
        val address = ChannelKind.entries.mapNotNull { k ->
            val v = (channels[k.wire] as? JsonObject)?.get("address")
            (v as? JsonPrimitive)?.contentOrNull?.let { k to it }
        }.toMap()
        // ownerPicked is true only when primary_source is exactly "owner". Phone and
        // whatsappOnPhone stay null when they are absent or the wrong type.
        return ChannelsState(
            phone = (o["phone"] as? JsonPrimitive)?.contentOrNull,
            whatsappOnPhone = (o["whatsapp_on_phone"] as? JsonPrimitive)?.booleanOrNull,
            primary = primary,
            ownerPicked = (o["primary_source"] as? JsonPrimitive)?.contentOrNull == "owner",
            status = status,
            address = address,
        )
    }

    /** Map a refusal code; an unknown code becomes null. */
    fun refusal(code: String?): PrimaryRefusal? = when (code) {
        "PLAN_REQUIRED" -> PrimaryRefusal.PLAN_REQUIRED
        "NOT_CONNECTED" -> PrimaryRefusal.NOT_CONNECTED
        else -> null
    }
}
