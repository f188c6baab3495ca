package expo.modules.ourspacelibsignal

import java.util.Base64

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

/** base64 helpers — the wire format is base64 of the libsignal-serialized bytes. */
internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
/**
 * Malformed base64 throws IllegalArgumentException, which reaches callers of buildPreKeyBundle.
 */
private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)

/** Build a libsignal [PreKeyBundle] (used to initiate a session) from fetched public material. */
fun buildPreKeyBundle(bundle: RawPeerBundle): PreKeyBundle = PreKeyBundle(
    bundle.registrationId, bundle.deviceId,
    bundle.oneTimePreKey?.keyId ?: -1,
    bundle.oneTimePreKey?.let { ECPublicKey(unb64(it.publicKeyB64)) },
    bundle.signedPreKeyId,
    ECPublicKey(unb64(bundle.signedPreKeyPubB64)),
    unb64(bundle.signedPreKeySigB64),
    IdentityKey(unb64(bundle.identityKeyB64), 0),
    bundle.kyberPreKeyId,
    KEMPublicKey(unb64(bundle.kyberPreKeyPubB64)),
    unb64(bundle.kyberPreKeySigB64),
)
