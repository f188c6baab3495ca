/*
 * Runs two native round-trip checks and returns {ok: true} only when both the setup and the
 * plaintext comparison succeed, throwing LibsignalStoreError.SelfCheck otherwise. The loopback
 * check needs establish() to report a session before it sends anything. The group check must feed
 * the sender's distribution to the receiver before it encrypts, so the receiver holds the
 * sender-key state that decrypt uses.
 */
package expo.modules.ourspacelibsignal

/**
 * Native loopback self-checks for the ops layer.
 */
object LibsignalOpsSelfCheck {

    /** Loopback session round trip: establish, then send and compare the plaintext. */
    fun loopbackSelfCheck(loopback: LibsignalLoopback): Map<String, Any> {
        // The cast throws a cast or null error, not the SelfCheck error, if establish() returns no
        // Boolean "established" entry.
        if (!(loopback.establish()["established"] as Boolean)) {
            throw LibsignalStoreError.SelfCheck("loopback: session not established")
        }
        val plaintext = "loopback-selftest".toByteArray()
        val roundTrip = loopback.send("a", plaintext)
        // contentEquals compares bytes; == on ByteArray would compare references and fail even for
        // equal plaintext.
        if (!roundTrip.contentEquals(plaintext)) {
            throw LibsignalStoreError.SelfCheck("loopback: round-trip plaintext mismatch")
        }
        return mapOf("ok" to true)
    }

    /** Sender-key arm: [LibsignalGroup] cross-party round trip. */
    fun groupOpsSelfCheck(
        senderGroup: LibsignalGroup,
        receiverGroup: LibsignalGroup,
        senderName: String,
        senderDeviceId: Int,
        distributionId: String,
    ): Map<String, Any> {
        val distribution = senderGroup.createDistribution(senderName, senderDeviceId, distributionId)
        receiverGroup.processDistribution(senderName, senderDeviceId, distribution)
        val plaintext = "group-selftest".toByteArray()
        val ciphertext = senderGroup.encrypt(senderName, senderDeviceId, distributionId, plaintext)
        val decrypted = receiverGroup.decrypt(senderName, senderDeviceId, ciphertext)
        // Here decrypt yields a String, so the value is compared with the literal by string
        // equality, not by bytes.
        if (decrypted != "group-selftest") {
            throw LibsignalStoreError.SelfCheck("group ops: cross-party round-trip plaintext mismatch")
        }
        return mapOf("ok" to true)
    }

}
