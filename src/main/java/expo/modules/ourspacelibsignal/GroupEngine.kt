/*
 * The sender calls createDistribution for a distributionId and shares the bytes it returns. Each
 * receiver passes those bytes to processDistribution under the sender's name and device id. After
 * that, decrypt can read that sender's encrypt output.
 */
package expo.modules.ourspacelibsignal

import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.InvalidMessageException
import org.signal.libsignal.protocol.LegacyMessageException
import org.signal.libsignal.protocol.NoSessionException

/**
 * Sender-key group operations over the native Signal store.
 */
interface GroupEngine {
    fun createDistribution(selfName: String, selfDeviceId: Int, distributionId: String): ByteArray
    fun processDistribution(senderName: String, senderDeviceId: Int, skdmBytes: ByteArray)
    fun encrypt(selfName: String, selfDeviceId: Int, distributionId: String, plaintext: ByteArray): ByteArray

    /**
     * Lists these checked exceptions so Java callers can catch duplicate, invalid, legacy or
     * session-less ciphertexts.
     */
    @Throws(
        DuplicateMessageException::class,
        InvalidMessageException::class,
        LegacyMessageException::class,
        NoSessionException::class,
    )
    fun decrypt(senderName: String, senderDeviceId: Int, ciphertext: ByteArray): ByteArray
}
