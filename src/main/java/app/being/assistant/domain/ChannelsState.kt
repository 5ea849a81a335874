package app.being.assistant.domain

/**
 * The channel config: the owner's phone, whether WhatsApp is on it, the primary channel
 * and each channel's status and address.
 */
data class ChannelsState(
    val phone: String? = null, // E.164
    val whatsappOnPhone: Boolean? = null,
    val primary: ChannelKind = ChannelKind.SMS,
    val ownerPicked: Boolean = false, // primary set by the owner
    val status: Map<ChannelKind, ChannelStatus> = ChannelKind.entries.associateWith { ChannelStatus.NOT_CONNECTED },
    /** Each channel's address: "how to reach me". */
    val address: Map<ChannelKind, String> = emptyMap(),
) {
    // A kind missing from the map reads as not connected. A partial map still answers for every
    // kind, and a missing kind can't be primary.
    fun statusOf(k: ChannelKind): ChannelStatus = status[k] ?: ChannelStatus.NOT_CONNECTED

    /** Only a usable channel (pending or connected) can be primary. */
    fun canBePrimary(k: ChannelKind): Boolean = statusOf(k).usable
}
