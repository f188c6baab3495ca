/*
 * Generates this device's publishable pre-key material. Each private record is written into the
 * LibsignalProtocolStore under its key id, and only the base64 public keys and signatures come
 * back in a BundleMaterial. The stored identity key signs the signed pre-key and every Kyber key,
 * and one timestamp covers every record from a call.
 */
package expo.modules.ourspacelibsignal

import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

class RealBundleEngine(private val protocol: LibsignalProtocolStore) : BundleEngine {

    override fun generateBundleMaterial(opkCount: Int, kyberOneTimeCount: Int): BundleMaterial {
        val identity = IdentityKeyPair(protocol.identityKeyPairBytes())
        val identityPriv: ECPrivateKey = identity.privateKey
        val now = System.currentTimeMillis()

        // Signed pre-key — id 1, signed with the identity private key.
        val spk = ECKeyPair.generate()
        // The signature covers the serialized public key, which peers verify against the published
        // identity key.
        val spkSig = identityPriv.calculateSignature(spk.publicKey.serialize())
        val signedRecord = SignedPreKeyRecord(LibsignalPublish.SIGNED_PREKEY_ID, now, spk, spkSig)
        protocol.storeSignedPreKey(LibsignalPublish.SIGNED_PREKEY_ID, signedRecord.serialize())

        // One-time pre-keys — ids 1..opkCount.
        val opks = ArrayList<PreKeyPublic>(opkCount)
        // Ids restart at 1 on each call, so repeated calls store under the same ids; opkCount 3
        // gives ids 1, 2, 3, and 0 gives an empty range and no one-time keys.
        for (id in 1..opkCount) {
            val kp = ECKeyPair.generate()
            protocol.storePreKey(id, PreKeyRecord(id, kp).serialize())
            opks += PreKeyPublic(id, b64(kp.publicKey.serialize()))
        }

        // The capacity is the one-time count plus one for the last-resort key.
        val kyber = ArrayList<KyberPreKeyPublic>(kyberOneTimeCount + 1)
        // Kyber pre-keys — one-time ids 1..kyberOneTimeCount, then a last-resort key with id 1000.
        fun makeKyberPreKey(id: Int, lastResort: Boolean): KyberPreKeyPublic {
            val kp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val sig = identityPriv.calculateSignature(kp.publicKey.serialize())
            val record = KyberPreKeyRecord(id, now, kp, sig)
            protocol.storeKyberPreKey(id, record.serialize())
            return KyberPreKeyPublic(id, b64(kp.publicKey.serialize()), b64(sig), lastResort)
        }
        for (id in 1..kyberOneTimeCount) kyber += makeKyberPreKey(id, false)
        // This is appended after the loop, so kyberOneTimeCount 2 yields ids 1, 2 and then the
        // last-resort id flagged true.
        kyber += makeKyberPreKey(LibsignalPublish.LAST_RESORT_KYBER_ID, true)

        return BundleMaterial(
            registrationId = protocol.localRegistrationId(),
            identityKeyB64 = b64(identity.publicKey.serialize()),
            signedPreKey = SignedPreKeyPublic(LibsignalPublish.SIGNED_PREKEY_ID, b64(spk.publicKey.serialize()), b64(spkSig)),
            oneTimePreKeys = opks,
            kyberPreKeys = kyber,
        )
    }

}
