package app.being.core

import java.security.MessageDigest

/**
 * Canonical approval challenge:
 *
 *   sign_bytes = SHA-256( id_bytes ‖ action_hash_ascii ‖ nonce_ascii )
 *
 * id_bytes are the UTF-8 bytes of the approval id; action_hash/nonce
 * contribute their ASCII bytes (the hex strings).
 */
object Challenges {

    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val HEX32 = Regex("^[0-9a-f]{32}$")

    /** sign_bytes for approvals. */
    fun approval(approvalId: String, actionHash: String, nonce: String): ByteArray {
        require(approvalId.isNotEmpty()) { "approval id is empty" }
        // Only lowercase fixed-length hex is accepted, because uppercase would hash to different
        // sign_bytes. The fixed lengths also keep the unseparated concatenation unambiguous.
        require(actionHash.matches(HEX64)) { "action_hash must be 64 lowercase hex characters" }
        require(nonce.matches(HEX32)) { "nonce must be 32 lowercase hex characters" }
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(approvalId.toByteArray(Charsets.UTF_8))
        digest.update(actionHash.toByteArray(Charsets.US_ASCII))
        digest.update(nonce.toByteArray(Charsets.US_ASCII))
        return digest.digest()
    }

    fun approval(approval: Approval): ByteArray =
        approval(approval.id, approval.actionHash, approval.nonce)

    private const val DIGITS = "0123456789abcdef"
    fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (b in bytes) {
            // Masking undoes sign extension: byte -1 becomes 255, giving "ff" instead of a
            // negative index.
            val v = b.toInt() and 0xff
            append(DIGITS[v ushr 4]).append(DIGITS[v and 0x0f])
        }
    }
}
