/*
 * Adapts a libsignal SignalProtocolStore to SessionEngine by turning each name and device id pair
 * into a SignalProtocolAddress. processPeerBundle starts a session through SessionBuilder, and
 * encrypt and both decrypt methods open a fresh SessionCipher over the same store, so all session
 * state stays in the store.
 */
package expo.modules.ourspacelibsignal

import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.message.CiphertextMessage
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.SignalProtocolStore

class RealSessionEngine(
    private val store: SignalProtocolStore,
) : SessionEngine {

    override fun hasSession(remoteName: String, remoteDeviceId: Int): Boolean =
        store.containsSession(SignalProtocolAddress(remoteName, remoteDeviceId))

    override fun peerIdentity(remoteName: String, remoteDeviceId: Int): ByteArray? =
        store.getIdentity(SignalProtocolAddress(remoteName, remoteDeviceId))
            ?.serialize()

    override fun processPeerBundle(selfUserId: String, bundle: RawPeerBundle) {
        // The session is keyed by the bundle's peerUserId and deviceId, so later encrypt and
        // decrypt calls must pass that same pair to find it.
        val peerAddress = SignalProtocolAddress(bundle.peerUserId, bundle.deviceId)
        val builder = SessionBuilder(store, peerAddress)
        // process() rejects a bundle whose signatures don't verify, so a
        // wrong-peer signature throws rather than being tolerated.
        builder.process(buildPreKeyBundle(bundle))
    }

    override fun encrypt(
        localName: String, localDeviceId: Int, remoteName: String, remoteDeviceId: Int,
        plaintext: ByteArray,
    ): SessionCiphertext {
        val remote = SignalProtocolAddress(remoteName, remoteDeviceId)
        // SessionCipher reads and updates the session record in the store on each call, so the
        // ratchet advances durably without a cached cipher.
        val message = SessionCipher(store, remote).encrypt(plaintext)
        return SessionCiphertext(
            bytes = message.serialize(),
            isPreKeyMessage = message.type == CiphertextMessage.PREKEY_TYPE,
        )
    }

    /**
     * Only parses the message, so the sender's identity key can be checked before decryptPreKey
     * commits a session.
     */
    override fun identityInPreKeyMessage(ciphertext: ByteArray): ByteArray =
        PreKeySignalMessage(ciphertext).identityKey.serialize()

    override fun decryptPreKey(
        selfName: String, selfDeviceId: Int, peerName: String, peerDeviceId: Int,
        ciphertext: ByteArray,
    ): ByteArray {
        val remote = SignalProtocolAddress(peerName, peerDeviceId)
        // A prekey message can create the receiving session here and consume the one-time prekey
        // it names.
        return SessionCipher(store, remote).decrypt(PreKeySignalMessage(ciphertext))
    }

    override fun decryptWhisper(
        selfName: String, selfDeviceId: Int, peerName: String, peerDeviceId: Int,
        ciphertext: ByteArray,
    ): ByteArray {
        val remote = SignalProtocolAddress(peerName, peerDeviceId)
        // Needs an existing session for this peer, or libsignal throws.
        return SessionCipher(store, remote).decrypt(SignalMessage(ciphertext))
    }
}
