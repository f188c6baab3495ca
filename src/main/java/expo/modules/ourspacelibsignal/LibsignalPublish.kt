/*
 * Converts between JSON bundles and the key-bundle types of the engines. generateBundleJson takes
 * fresh material from a BundleEngine and serializes it. parsePeerBundle turns a peer's JSON into a
 * RawPeerBundle, and processPeerBundle hands that to a SessionEngine and returns only a metadata
 * map. sessionStatus checks for a session file on disk without reading or decrypting it.
 */
package expo.modules.ourspacelibsignal

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object LibsignalPublish {

  const val SIGNED_PREKEY_ID = 1
  const val LAST_RESORT_KYBER_ID = 1000

  /** Generate a fresh bundle and return it as JSON. */
  fun generateBundleJson(
    engine: BundleEngine,
    opkCount: Int,
    kyberOneTimeCount: Int,
  ): String {
    val material = engine.generateBundleMaterial(opkCount, kyberOneTimeCount)
    // The published shape holds arrays of one-time and kyber prekeys, while parsePeerBundle reads
    // one kyberPreKey, an optional oneTimePreKey and an address object.
    return JSONObject()
      .put("registrationId", material.registrationId)
      .put("identityKey", material.identityKeyB64)
      .put(
        "signedPreKey",
        JSONObject()
          .put("keyId", material.signedPreKey.keyId)
          .put("publicKey", material.signedPreKey.publicKeyB64)
          .put("signature", material.signedPreKey.signatureB64),
      )
      .put(
        "oneTimePreKeys",
        JSONArray().apply {
          for (preKey in material.oneTimePreKeys) {
            put(
              JSONObject()
                .put("keyId", preKey.keyId)
                .put("publicKey", preKey.publicKeyB64),
            )
          }
        },
      )
      .put(
        "kyberPreKeys",
        JSONArray().apply {
          // Each kyber entry carries its own lastResort flag, taken from the material as given.
          for (kyberKey in material.kyberPreKeys) {
            put(
              JSONObject()
                .put("keyId", kyberKey.keyId)
                .put("publicKey", kyberKey.publicKeyB64)
                .put("signature", kyberKey.signatureB64)
                .put("lastResort", kyberKey.lastResort),
            )
          }
        },
      )
      .toString()
  }

  /**
   * Parse the peer bundle JSON into a [RawPeerBundle].
   * Throws [LibsignalStoreError.SelfCheck] on malformed input.
   */
  fun parsePeerBundle(bundleJson: String): RawPeerBundle {
    // Any text that does not parse as an object, such as "[]" or an empty string, fails here with
    // the "not a JSON object" message.
    val root = try {
      JSONObject(bundleJson)
    } catch (error: Exception) {
      throw LibsignalStoreError.SelfCheck("peer bundle is not a JSON object")
    }
    // getJSONObject, getInt and getString throw on missing keys or values they cannot convert, and
    // these errors become "malformed peer bundle". oneTimePreKey is optional, but if present its
    // keyId and publicKey are both required.
    try {
      val address = root.getJSONObject("address")
      val signedPreKey = root.getJSONObject("signedPreKey")
      val kyberPreKey = root.getJSONObject("kyberPreKey")
      val rawOneTime = root.optJSONObject("oneTimePreKey")?.let {
        PreKeyPublic(
          keyId = it.getInt("keyId"),
          publicKeyB64 = it.getString("publicKey"),
        )
      }
      return RawPeerBundle(
        peerUserId = address.getString("userId"),
        deviceId = address.getInt("deviceId"),
        registrationId = root.getInt("registrationId"),
        identityKeyB64 = root.getString("identityKey"),
        signedPreKeyId = signedPreKey.getInt("keyId"),
        signedPreKeyPubB64 = signedPreKey.getString("publicKey"),
        signedPreKeySigB64 = signedPreKey.getString("signature"),
        kyberPreKeyId = kyberPreKey.getInt("keyId"),
        kyberPreKeyPubB64 = kyberPreKey.getString("publicKey"),
        kyberPreKeySigB64 = kyberPreKey.getString("signature"),
        oneTimePreKey = rawOneTime,
      )
    } catch (error: LibsignalStoreError) {
      // Rethrowing keeps a LibsignalStoreError raised inside the block from being replaced by the
      // generic message below.
      throw error
    } catch (error: Exception) {
      throw LibsignalStoreError.SelfCheck("malformed peer bundle")
    }
  }

  /**
   * Process a peer key bundle, establishing the 1:1 session from the raw public
   * bundle via [SessionEngine]. Returns
   * `{ established: true, peerUserId, usedOneTimePreKey }` — metadata only, never
   * material.
   */
  fun processPeerBundle(
    engine: SessionEngine,
    selfUserId: String,
    bundleJson: String,
  ): Map<String, Any> {
    // Parse errors propagate before the engine is touched, so a malformed bundle changes no
    // session state.
    val bundle = parsePeerBundle(bundleJson)
    engine.processPeerBundle(selfUserId, bundle)
    return mapOf(
      "established" to true,
      "peerUserId" to bundle.peerUserId,
      "usedOneTimePreKey" to (bundle.oneTimePreKey != null),
    )
  }

  /**
   * Whether a session record exists on disk for the `(peerUserId, peerDeviceId)`
   * 1:1 address under [userId]'s namespace.
   */
  fun sessionStatus(
    filesDir: File,
    userId: String,
    peerUserId: String,
    peerDeviceId: Int,
  ): Map<String, Any> {
    // "sessions" and addressFile match LibsignalProtocolStore's SUB_SESSIONS and file naming, so
    // this checks the same path that store writes for that address.
    val sessions = File(LibsignalStoreCrypto.userDir(filesDir, userId), "sessions")
    // Only existence is checked: any file at that path counts as a session, whatever its contents.
    val established = File(sessions, LibsignalProtocolStore.addressFile(peerUserId, peerDeviceId)).exists()
    return mapOf("hasSession" to established)
  }

}
