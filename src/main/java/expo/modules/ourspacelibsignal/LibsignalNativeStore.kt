/*
 * Adapts libsignal's protocol-store interface to byte-array storage. Each override splits an
 * address into its name and device id, serializes libsignal records before passing them to the
 * protocol or sender-key store, and rebuilds record objects from the bytes it gets back. A missing
 * prekey of any kind comes back as LibsignalRecordError.NoSuchRecord. Loads rethrow it as
 * InvalidKeyIdException, and contains checks turn it into false. Sessions differ: a missing
 * session is a null return. The class holds no state of its own beyond the two stores.
 */
package expo.modules.ourspacelibsignal

import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Adapts the byte-array persistence in [LibsignalProtocolStore] and [LibsignalSenderKeyStore]
 * to libsignal's `SignalProtocolStore` interface.
 */
class LibsignalNativeStore(
    private val protocol: LibsignalProtocolStore,
    private val senderKeys: LibsignalSenderKeyStore,
) : SignalProtocolStore {

    /**
     * Rebuilds the key pair from the stored bytes on every call; nothing is cached here.
     */
    override fun getIdentityKeyPair(): IdentityKeyPair =
        IdentityKeyPair(protocol.identityKeyPairBytes())

    override fun getLocalRegistrationId(): Int = protocol.localRegistrationId()

    /**
     * The when has no else branch, so it must cover every value of the store's IdentityChange;
     * adding a value there stops this from compiling until it is mapped.
     */
    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): IdentityKeyStore.IdentityChange =
        when (protocol.saveIdentity(address.name, address.deviceId, identityKey.serialize())) {
            LibsignalProtocolStore.IdentityChange.REPLACED_EXISTING -> IdentityKeyStore.IdentityChange.REPLACED_EXISTING
            LibsignalProtocolStore.IdentityChange.NEW_OR_UNCHANGED -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
        }

    // The trust decision is delegated to the protocol store; the direction is not consulted.
    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean =
        protocol.isTrustedIdentity(address.name, address.deviceId, identityKey.serialize())

    /**
     * Parses the stored bytes from offset 0, so they must begin with the serialized key. An
     * unknown address yields null.
     */
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        protocol.identity(address.name, address.deviceId)?.let { IdentityKey(it, 0) }

    // ----- PreKeys -----
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        try {
            // Missing ids are rethrown as libsignal's InvalidKeyIdException, keeping the store's
            // message.
            PreKeyRecord(protocol.loadPreKey(preKeyId))
        } catch (e: LibsignalRecordError.NoSuchRecord) {
            throw InvalidKeyIdException(e.message)
        }

    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) =
        protocol.storePreKey(preKeyId, record.serialize())

    /**
     * Existence is tested by a full load whose bytes are then dropped; only NoSuchRecord means
     * absent, and any other error propagates.
     */
    override fun containsPreKey(preKeyId: Int): Boolean =
        try {
            protocol.loadPreKey(preKeyId); true
        } catch (_: LibsignalRecordError.NoSuchRecord) {
            false
        }

    override fun removePreKey(preKeyId: Int) = protocol.removePreKey(preKeyId)

    // ----- SignedPreKeys -----
    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        try {
            SignedPreKeyRecord(protocol.loadSignedPreKey(signedPreKeyId))
        } catch (e: LibsignalRecordError.NoSuchRecord) {
            throw InvalidKeyIdException(e.message)
        }

    /**
     * Always empty, whatever signed prekeys are stored, so callers that enumerate them see none.
     */
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = emptyList()

    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) =
        protocol.storeSignedPreKey(signedPreKeyId, record.serialize())

    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
        try {
            protocol.loadSignedPreKey(signedPreKeyId); true
        } catch (_: LibsignalRecordError.NoSuchRecord) {
            false
        }

    override fun removeSignedPreKey(signedPreKeyId: Int) { /* never reclaimed in loopback */ }

    // ----- KyberPreKeys -----
    override fun loadKyberPreKey(kyberPreKeyId: Int): KyberPreKeyRecord =
        try {
            // Same translation as for one-time prekeys: NoSuchRecord becomes
            // InvalidKeyIdException.
            KyberPreKeyRecord(protocol.loadKyberPreKey(kyberPreKeyId))
        } catch (e: LibsignalRecordError.NoSuchRecord) {
            throw InvalidKeyIdException(e.message)
        }

    /**
     * Always empty, like loadSignedPreKeys.
     */
    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> = emptyList()

    override fun storeKyberPreKey(kyberPreKeyId: Int, record: KyberPreKeyRecord) =
        protocol.storeKyberPreKey(kyberPreKeyId, record.serialize())

    override fun containsKyberPreKey(kyberPreKeyId: Int): Boolean =
        try {
            protocol.loadKyberPreKey(kyberPreKeyId); true
        } catch (_: LibsignalRecordError.NoSuchRecord) {
            false
        }

    /**
     * Passes the base key's serialized form, so the store sees which base key was used with this
     * Kyber and signed prekey pair.
     */
    override fun markKyberPreKeyUsed(kyberPreKeyId: Int, signedPreKeyId: Int, baseKey: ECPublicKey) {
        try {
            protocol.markKyberPreKeyUsed(kyberPreKeyId, signedPreKeyId, baseKey.serialize())
        } catch (e: LibsignalRecordError.ReusedBaseKey) {
            // A reuse reported by the store surfaces as libsignal's ReusedBaseKeyException rather
            // than the store's own error.
            throw ReusedBaseKeyException(e.message)
        }
    }

    // ----- Sessions -----
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        protocol.loadSession(address.name, address.deviceId)?.let { SessionRecord(it) } ?: SessionRecord()

    /**
     * Unlike loadSession, this fails on the first address with no stored bytes, throwing
     * NoSessionException instead of returning a fresh record, so the result is all-or-nothing.
     */
    override fun loadExistingSessions(addresses: List<SignalProtocolAddress>): List<SessionRecord> =
        addresses.map { address ->
            val bytes = protocol.loadSession(address.name, address.deviceId)
                ?: throw NoSessionException(address, "no session for $address")
            SessionRecord(bytes)
        }

    // Only device id 1 is ever tracked per name.
    override fun getSubDeviceSessions(name: String): List<Int> =
        if (protocol.loadSession(name, 1) != null) listOf(1) else emptyList()

    /**
     * The whole record is serialized on each store and filed under the address's name and device
     * id.
     */
    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) =
        protocol.storeSession(address.name, address.deviceId, record.serialize())

    /**
     * Checks for stored session bytes without decoding them.
     */
    override fun containsSession(address: SignalProtocolAddress): Boolean =
        protocol.loadSession(address.name, address.deviceId) != null

    override fun deleteSession(address: SignalProtocolAddress) =
        protocol.deleteSession(address.name, address.deviceId)

    /**
     * Deletes only device 1, matching getSubDeviceSessions; sessions stored for the same name
     * under other device ids remain.
     */
    override fun deleteAllSessions(name: String) = protocol.deleteSession(name, 1)

    // ----- SenderKeys (group messaging; loopback is 1:1, but satisfy the contract) -----
    override fun storeSenderKey(sender: SignalProtocolAddress, distributionId: UUID, record: SenderKeyRecord) =
        senderKeys.storeSenderKey(sender.name, sender.deviceId, distributionId.toString(), record.serialize())

    /**
     * The distribution id is keyed by its string form, and a missing entry returns null instead of
     * throwing.
     */
    override fun loadSenderKey(sender: SignalProtocolAddress, distributionId: UUID): SenderKeyRecord? =
        senderKeys.loadSenderKey(sender.name, sender.deviceId, distributionId.toString())?.let { SenderKeyRecord(it) }
}
