package app.being.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The fields shown for a request, in this order: who, what data, amount, consequence, why. */
@Serializable
data class Shown(
    val who: String,
    @SerialName("what_data") val whatData: String,
    val amount: String? = null,
    val consequence: String,
    val why: String,
)
