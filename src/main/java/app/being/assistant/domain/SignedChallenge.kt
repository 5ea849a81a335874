package app.being.assistant.domain

/** A challenge, its base64 signature and the id of the signing key. */
class SignedChallenge(val challenge: ByteArray, val signatureB64: String, val keyId: String)
