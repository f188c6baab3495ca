/*
 * Persists one user's libsignal protocol records as blobs through a SealedFileStore, with one
 * subdirectory per record kind. Identity and session files are named by addressFile, and prekey
 * files by numeric id. The local identity key pair and registration id stay in memory from the
 * constructor and are never read from disk. Required prekey loads throw LibsignalRecordError when
 * the read is null, while identity and session loads return null. markKyberPreKeyUsed keeps a JSON
 * list of seen base keys for each (kyber id, signed prekey id) pair.
 */
package expo.modules.ourspacelibsignal

import java.io.File
import java.util.Base64
import org.json.JSONArray

class LibsignalProtocolStore(
  crypto: MasterKeyCrypto,
  userId: String,
  baseDir: File,
  private val selfIdentityBytes: ByteArray,
  private val selfRegistrationId: Int,
) {
  val locks = LibsignalAddressLocks()
  private val files = SealedFileStore(crypto, userId, baseDir)

  fun identityKeyPairBytes(): ByteArray = selfIdentityBytes

  fun localRegistrationId(): Int = selfRegistrationId

  /** Replaces any existing identity; reports whether the value changed. */
  fun saveIdentity(name: String, deviceId: Int, identityBytes: ByteArray): IdentityChange {
    // The read must come before the write; reading afterwards would always match the new bytes.
    val previous = files.read(SUB_IDENTITIES, addressFile(name, deviceId))
    files.write(SUB_IDENTITIES, addressFile(name, deviceId), identityBytes)
    // A first save, where previous is null, counts as NEW_OR_UNCHANGED; only a stored value with
    // different bytes yields REPLACED_EXISTING.
    return if (previous != null && !previous.contentEquals(identityBytes)) {
      IdentityChange.REPLACED_EXISTING
    } else {
      IdentityChange.NEW_OR_UNCHANGED
    }
  }

  /** TOFU: no stored identity → trusted; otherwise byte-compare. */
  fun isTrustedIdentity(name: String, deviceId: Int, identityBytes: ByteArray): Boolean {
    // A missing identity returns true without storing anything, so the first key is pinned only
    // when the caller later calls saveIdentity.
    val saved = files.read(SUB_IDENTITIES, addressFile(name, deviceId)) ?: return true
    return saved.contentEquals(identityBytes)
  }

  fun identity(name: String, deviceId: Int): ByteArray? =
    files.read(SUB_IDENTITIES, addressFile(name, deviceId))

  /**
   * Prekeys live at "<id>.blob", e.g. id 7 is "7.blob"; a null read becomes NoSuchRecord("prekey",
   * "7").
   */
  fun loadPreKey(id: Int): ByteArray =
    files.read(SUB_PREKEYS, "$id.blob")
      ?: throw LibsignalRecordError.NoSuchRecord("prekey", id.toString())

  fun storePreKey(id: Int, recordBytes: ByteArray) {
    files.write(SUB_PREKEYS, "$id.blob", recordBytes)
  }

  fun removePreKey(id: Int) {
    files.delete(SUB_PREKEYS, "$id.blob")
  }

  fun loadSignedPreKey(id: Int): ByteArray =
    files.read(SUB_SIGNEDPREKEYS, "$id.blob")
      ?: throw LibsignalRecordError.NoSuchRecord("signed prekey", id.toString())

  fun storeSignedPreKey(id: Int, recordBytes: ByteArray) {
    files.write(SUB_SIGNEDPREKEYS, "$id.blob", recordBytes)
  }

  fun loadKyberPreKey(id: Int): ByteArray =
    files.read(SUB_KYBERPREKEYS, "$id.blob")
      ?: throw LibsignalRecordError.NoSuchRecord("kyber prekey", id.toString())

  fun storeKyberPreKey(id: Int, recordBytes: ByteArray) {
    files.write(SUB_KYBERPREKEYS, "$id.blob", recordBytes)
  }

  /** A reused base key is a replay → hard-fail. */
  fun markKyberPreKeyUsed(id: Int, signedPreKeyId: Int, baseKeyBytes: ByteArray) {
    // The file is keyed by both ids, so kyber id 1000 with signed prekey 1 uses "1000.1.blob" and
    // keeps its own list.
    val file = "$id.$signedPreKeyId.blob"
    val encodedBase = Base64.getEncoder().encodeToString(baseKeyBytes)
    val used = files.read(SUB_KYBERUSED, file)
      ?.let {
        try {
          JSONArray(String(it, Charsets.UTF_8))
        } catch (error: Exception) {
          null
        }
      }
      ?: JSONArray()
    // Base64 strings compare equal exactly when the underlying bytes do, so a string match means
    // the same base key was already recorded.
    for (index in 0 until used.length()) {
      if (used.optString(index) == encodedBase) throw LibsignalRecordError.ReusedBaseKey
    }
    used.put(encodedBase)
    files.write(SUB_KYBERUSED, file, used.toString().toByteArray(Charsets.UTF_8))
  }

  fun loadSession(name: String, deviceId: Int): ByteArray? =
    files.read(SUB_SESSIONS, addressFile(name, deviceId))

  fun storeSession(name: String, deviceId: Int, recordBytes: ByteArray) {
    files.write(SUB_SESSIONS, addressFile(name, deviceId), recordBytes)
  }

  fun deleteSession(name: String, deviceId: Int) {
    files.delete(SUB_SESSIONS, addressFile(name, deviceId))
  }

  /**
   * The result is all or nothing: the first missing address throws SessionNotFound naming
   * "name.deviceId", and an empty list returns an empty list.
   */
  fun loadExistingSessions(addresses: List<Pair<String, Int>>): List<ByteArray> =
    addresses.map { (name, deviceId) ->
      loadSession(name, deviceId)
        ?: throw LibsignalRecordError.SessionNotFound("$name.$deviceId")
    }

  /**
   * addressFile keeps raw names out of paths: "bob" at device 2 becomes "Ym9i.2.blob". The
   * base64url alphabet has no '/' or '.', so a name cannot leave the subdirectory or split the
   * dot-separated fields.
   */
  companion object {
    const val SUB_IDENTITIES = "identities"
    const val SUB_PREKEYS = "prekeys"
    const val SUB_SIGNEDPREKEYS = "signedprekeys"
    const val SUB_KYBERPREKEYS = "kyberprekeys"
    const val SUB_KYBERUSED = "kyberused"
    const val SUB_SESSIONS = "sessions"

    /** base64url(name).deviceId.blob */
    fun addressFile(name: String, deviceId: Int): String =
      "${
        Base64.getUrlEncoder().withoutPadding().encodeToString(name.toByteArray(Charsets.UTF_8))
      }.$deviceId.blob"
  }

  /**
   * Returned by saveIdentity so that callers can tell a changed peer identity from a first or
   * repeated save.
   */
  enum class IdentityChange {
    NEW_OR_UNCHANGED,
    REPLACED_EXISTING,
  }
}
