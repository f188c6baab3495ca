/*
 * Declares the session operations: check or inspect a peer, build a session from a bundle,
 * encrypt, and decrypt. Decryption is split by message kind, so callers must choose decryptPreKey
 * or decryptWhisper to match SessionCiphertext.isPreKeyMessage.
 */
package expo.modules.ourspacelibsignal

interface SessionEngine {
    fun hasSession(remoteName: String, remoteDeviceId: Int): Boolean
    fun peerIdentity(remoteName: String, remoteDeviceId: Int): ByteArray?
    fun processPeerBundle(selfUserId: String, bundle: RawPeerBundle)
    fun encrypt(
        localName: String, localDeviceId: Int, remoteName: String, remoteDeviceId: Int,
        plaintext: ByteArray,
    ): SessionCiphertext
    fun identityInPreKeyMessage(ciphertext: ByteArray): ByteArray
    fun decryptPreKey(
        selfName: String, selfDeviceId: Int, peerName: String, peerDeviceId: Int,
        ciphertext: ByteArray,
    ): ByteArray
    fun decryptWhisper(
        selfName: String, selfDeviceId: Int, peerName: String, peerDeviceId: Int,
        ciphertext: ByteArray,
    ): ByteArray
}
