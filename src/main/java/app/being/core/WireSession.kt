package app.being.core

import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * An owner's session with Being: JSON requests over a [Transport], answers
 * parsed into [Decision]s and lists.
 */
class WireSession(
    /** The transport every request goes through. */
    private val transport: Transport,
    private val user: String,
    private val fakeDeviceRoute: Boolean = transport is FakeCloud,
    /**
     * This install's device id. The device command and outcome routes need it
     * and refuse to run while it is blank.
     */
    private val deviceId: String = "",
) : BeingSession {

    private val json = Wire.json

    /** Say something to the being; the text is posted to the plane as a proposal. */
    override suspend fun say(text: String): JsonElement = transport.call(
        method = "POST",
        path = Routes.PROPOSE,
        body = buildJsonObject {
            put("user", user)
            put("text", text)
        },
    )

    /**
     * Propose one action for the signed-in owner. Off the fake device route the
     * phone answers with a denial itself and sends nothing.
     */
    override suspend fun propose(action: Action): Decision {
        // This check runs before the route check, so a mismatched user throws even where the phone
        // would deny locally.
        require(action.user == user) { "an action is always for the signed-in owner" }
        // This path returns DENY with no transport call at all.
        if (!fakeDeviceRoute) {
            return Decision(
                Verdict.DENY,
                Reason.POLICY_UNDECIDABLE,
                null,
                false,
                "the phone does not propose actions",
            )
        }
        val raw = transport.call(
            method = "POST",
            path = Routes.FAKE_DEVICE_PROPOSE,
            body = buildJsonObject { put("action", json.encodeToJsonElement(Action.serializer(), action)) },
        )
        return decision(raw)
    }

    /**
     * Fetch the commands waiting for this device. Entries that don't parse are
     * dropped; a response that isn't an array gives an empty list.
     */
    override suspend fun deviceCommands(): List<DeviceCommand> {
        require(deviceId.isNotBlank()) { "this install has no device id" }
        // URLEncoder form-encodes, so a space becomes "+". For example, "a b" is sent as "a+b".
        val path = Routes.DEVICE_COMMANDS +
            "?user=${URLEncoder.encode(user, "UTF-8")}" +
            "&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
        val raw = transport.call("GET", path)
        // Unlike feed, records and approvals, this list never throws on a wrong shape.
        return (raw as? JsonArray)
            ?.mapNotNull { DeviceCommand.parse(it) }
            ?: emptyList()
    }

    /**
     * Report the outcome of one command, named by its token. An outcome whose
     * canonical JSON is over 16 KiB is refused, never truncated.
     */
    override suspend fun deviceOutcome(token: String, outcome: JsonElement): JsonElement {
        require(deviceId.isNotBlank()) { "this install has no device id" }
        // The limit counts UTF-8 bytes of the Jcs output, not characters. A JSON string of 16,383
        // ASCII letters encodes with its quotes to 16,385 bytes and is refused. A character
        // outside ASCII counts 2 to 4 bytes.
        require(Jcs.encode(outcome).toByteArray(Charsets.UTF_8).size <= OUTCOME_MAX_BYTES) { "outcome too large" }
        return transport.call(
            method = "POST",
            path = Routes.DEVICE_OUTCOME,
            body = buildJsonObject {
                put("user", user)
                put("device_id", deviceId)
                put("token", token)
                put("outcome", outcome)
            },
        )
    }

    /** The being's feed for this owner, optionally only what came after [since]. */
    override suspend fun feed(since: String?): List<FeedItem> {
        val q = "user=${URLEncoder.encode(user, "UTF-8")}" +
            if (since == null) "" else "&since=${URLEncoder.encode(since, "UTF-8")}"
        val raw = transport.call("GET", "${Routes.FEED}?$q")
        // A body that is not a list of feed items throws instead of giving an empty list.
        return json.decodeFromJsonElement(ListSerializer(FeedItem.serializer()), raw)
    }

    /**
     * The answer to a question the being asked. A yes carries the device proof.
     * A reply that isn't a decision is taken as sent and still asking.
     */
    override suspend fun replyToAsk(approvalId: String, answer: Answer): Decision {
        val yes = answer is Answer.Yes
        val raw = transport.call(
            method = "POST",
            path = Routes.REPLY,
            body = buildJsonObject {
                put("user", user)
                put("approval_id", approvalId)
                put("answer", if (yes) "yes" else "no")
                // yes comes from the same type check, so this cast only runs on an Answer.Yes.
                if (yes) put("device", json.encodeToJsonElement(DeviceProof.serializer(), (answer as Answer.Yes).proof))
            },
        )
        // Only parsing sits inside runCatching, so a failed transport call still throws. A reply
        // body that is not a decision becomes ASK with the note "sent", and is not treated as an
        // error.
        return runCatching { decision(raw) }
            .getOrElse { Decision(Verdict.ASK, Reason.POLICY_UNDECIDABLE, null, false, "sent") }
    }

    /** The approvals still pending for this owner. */
    override suspend fun pendingApprovals(): List<Approval> {
        val raw = transport.call("GET", "${Routes.APPROVALS}?status=pending&user=${URLEncoder.encode(user, "UTF-8")}")
        return json.decodeFromJsonElement(ListSerializer(Approval.serializer()), raw)
    }

    /** Answer an approval with its method; a yes carries the device proof. */
    override suspend fun resolve(approval: Approval, answer: Answer): Decision {
        val yes = answer is Answer.Yes
        val raw = transport.call(
            method = "POST",
            path = Routes.resolve(approval.id),
            body = buildJsonObject {
                put("approved", yes)
                // The method is echoed from the approval as fetched, not chosen here.
                put("method", json.encodeToJsonElement(Method.serializer(), approval.method))
                if (yes) put("device", json.encodeToJsonElement(DeviceProof.serializer(), (answer as Answer.Yes).proof))
            },
        )
        return decision(raw)
    }

    override suspend fun records(): List<Record> {
        val raw = transport.call("GET", "${Routes.RECORDS}?user=${URLEncoder.encode(user, "UTF-8")}")
        return json.decodeFromJsonElement(ListSerializer(Record.serializer()), raw)
    }

    /** Whether the owner's record chain verifies. */
    override suspend fun chainOk(): Boolean {
        val raw = transport.call("GET", "${Routes.CHAIN_VERIFY}?user=${URLEncoder.encode(user, "UTF-8")}")
        return json.decodeFromJsonElement(ChainCheck.serializer(), raw).ok
    }

    /** Turn Stop on or off; returns the state the server reports back. */
    override suspend fun setStopped(on: Boolean, assertion: DeviceAssertion?): Boolean {
        val raw = transport.call(
            method = "POST",
            path = Routes.STOP,
            body = buildJsonObject {
                put("user", user)
                put("on", on)
                if (assertion != null) put("assertion", json.encodeToJsonElement(DeviceAssertion.serializer(), assertion))
            },
        )
        // getValue throws if "on" is absent. The server's value is returned even when it differs
        // from the requested one.
        return raw.jsonObject.getValue("on").jsonPrimitive.boolean
    }

    /** Parse a [Decision] out of a response, refusing a body that is not one. */
    private fun decision(e: JsonElement): Decision {
        // An object without a "decision" key is refused here rather than decoded, so the callers
        // that don't catch it throw IllegalArgumentException.
        require(e is JsonObject && e.containsKey("decision")) { "not a decision" }
        return json.decodeFromJsonElement(Decision.serializer(), e)
    }
}
