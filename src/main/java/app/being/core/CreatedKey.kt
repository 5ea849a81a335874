package app.being.core

/** A created key: its public key, its certificate chain and the chain's format. */
class CreatedKey(
    val publicKey: String,
    val chain: List<String>,
    val format: String = "android-key",
)
