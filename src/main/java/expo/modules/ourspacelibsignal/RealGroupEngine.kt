/*
 * Wraps libsignal sender-key group messaging over a SignalProtocolStore. A sender calls
 * createDistribution for a distribution id and shares the returned bytes with members, who pass
 * them to processDistribution before they can decrypt. Encrypt and decrypt then use the sender
 * keys held in that same store.
 */
package expo.modules.ourspacelibsignal

import java.util.UUID

import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Sender-key group operations over the store's SenderKeyStore part.
 */
class RealGroupEngine(private val store: SignalProtocolStore) : GroupEngine {

    /**
     * distributionId must parse as a UUID, or UUID.fromString throws IllegalArgumentException;
     * encrypt has the same rule.
     */
    override fun createDistribution(selfName: String, selfDeviceId: Int, distributionId: String): ByteArray {
        val skdm = GroupSessionBuilder(store)
            .create(SignalProtocolAddress(selfName, selfDeviceId), UUID.fromString(distributionId))
        return skdm.serialize()
    }

    override fun processDistribution(senderName: String, senderDeviceId: Int, skdmBytes: ByteArray) {
        GroupSessionBuilder(store).process(
            SignalProtocolAddress(senderName, senderDeviceId),
            SenderKeyDistributionMessage(skdmBytes),
        )
    }

    override fun encrypt(selfName: String, selfDeviceId: Int, distributionId: String, plaintext: ByteArray): ByteArray {
        val ct = GroupCipher(store, SignalProtocolAddress(selfName, selfDeviceId))
            .encrypt(UUID.fromString(distributionId), plaintext)
        return ct.serialize()
    }

    /**
     * No distribution id is passed because the ciphertext carries it, and this sender's
     * distribution must already have been processed.
     */
    override fun decrypt(senderName: String, senderDeviceId: Int, ciphertext: ByteArray): ByteArray =
        GroupCipher(store, SignalProtocolAddress(senderName, senderDeviceId)).decrypt(ciphertext)
}
