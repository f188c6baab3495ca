package expo.modules.ourspacelibsignal

import java.io.File
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

/**
 * The account-identity half of the store suite: generates, persists, and loads a user's
 * identity keypair and registration id, and wipes a user's key material.
 *
 * The identity blob is versioned and sealed at rest under a per-user master key held by
 * [MasterKeyCrypto]. With no active user, the read-only entry points return null; the
 * generating entry point throws [LibsignalStoreError.NoActiveUser].
 */
class LibsignalIdentityStore(
  private val crypto: MasterKeyCrypto,
  private val filesDir: File,
  private val codec: IdentityKeyPairCodec,
  private val registrationIdGenerator: () -> Int = { SecureRandom().nextInt(LibsignalIdentityStore.REGISTRATION_ID_BOUND) },
) {
  /** The active user's serialized identity keypair and registration id. */
  data class SelfMaterial(val userId: String, val serializedKeyPair: ByteArray, val registrationId: Int)

  /** Public identity half: base64 public key + registration id. */
  data class IdentityPublic(val publicKeyB64: String, val registrationId: Int)

  // Mutable state: the active user, guarded by [lock].
  private var activeUserId: String? = null
  private val lock = Any()

  // Reads the id under the lock once; callers keep that value, since it can change right after.
  private fun requireActiveUser(): String = synchronized(lock) {
    activeUserId ?: throw LibsignalStoreError.NoActiveUser
  }

  private fun activeUserOrNull(): String? = synchronized(lock) { activeUserId }

  fun activeUserIdOrThrow(): String = requireActiveUser()

  /**
   * Read the active user's identity material, or null when there is no active user or no
   * readable stored identity.
   */
  fun activeUserSelfMaterial(): SelfMaterial? {
    val userId = activeUserOrNull() ?: return null
    // The id becomes a directory name, so it is checked before any file path is built.
    LibsignalStoreCrypto.requireValidUserId(userId)
    val raw = loadRawIdentity(userId) ?: return null
    return SelfMaterial(userId, raw.first, raw.second)
  }

  fun setActiveUser(userId: String) {
    // No check here; each method validates the id before touching files.
    synchronized(lock) { activeUserId = userId }
  }

  /** Clear the active-user scope. */
  fun clearActiveUser() {
    synchronized(lock) { activeUserId = null }
  }

  // ---- identity ---------------------------------------------------------------------------

  /**
   * Ensure the identity keypair + registration id exist at rest for the active user,
   * generating and persisting them on first call. Returns the public half. An already-present
   * identity is returned as-is.
   */
  fun generateIdentityIfAbsent(): IdentityPublic {
    val userId = requireActiveUser()
    LibsignalStoreCrypto.requireValidUserId(userId)
    // A readable identity is returned as-is. An unreadable or version-mismatched one counts as
    // absent and is overwritten by a new one.
    loadIdentity(userId)?.let { return it }
    val material = codec.generate()
    val registrationId = registrationIdGenerator()
    // Example plaintext: {"v":1,"identityKeyPair":"<base64>","registrationId":1234}.
    val plaintext = JSONObject()
      .put("v", BLOB_VERSION)
      .put("identityKeyPair", Base64.getEncoder().encodeToString(material.serializedKeyPair))
      .put("registrationId", registrationId)
      .toString()
      .toByteArray(Charsets.UTF_8)
    writeIdentity(userId, plaintext)
    return IdentityPublic(Base64.getEncoder().encodeToString(material.serializedPublicKey), registrationId)
  }

  /**
   * The stored public identity, or null when there is no active user or no readable identity
   * (not yet generated, unreadable, version-mismatched, or with an invalid keypair).
   */
  fun getIdentityPublic(): IdentityPublic? {
    val userId = activeUserOrNull() ?: return null
    LibsignalStoreCrypto.requireValidUserId(userId)
    return loadIdentity(userId)
  }

  // ---- owner wipe -------------------------------------------------------------------------

  /** Remove a user's key material: the keystore master key and the user's directory. */
  fun wipe(userId: String) {
    LibsignalStoreCrypto.requireValidUserId(userId)
    // The identity blob is removed together with the user directory.
    crypto.deleteMasterKey(userId)
    LibsignalStoreCrypto.deleteUserDir(filesDir, userId)
  }

  // ---- internals --------------------------------------------------------------------------

  private fun identityFile(userId: String): File =
    File(LibsignalStoreCrypto.userDir(filesDir, userId), IDENTITY_FILE)

  /** Open the sealed identity blob to its plaintext keypair + registration id, or null
   * when absent or unreadable. */
  private fun loadRawIdentity(userId: String): Pair<ByteArray, Int>? {
    val file = identityFile(userId)
    if (!file.exists()) return null
    val sealed = try {
      file.readBytes()
    } catch (e: Exception) {
      return null
    }
    // A null result means the blob could not be opened under this user's key; it is treated as
    // absent.
    val plaintext = crypto.open(userId, sealed) ?: return null
    return try {
      val json = JSONObject(String(plaintext, Charsets.UTF_8))
      // A blob of any other version reads as absent rather than being parsed.
      if (json.getInt("v") != BLOB_VERSION) return null
      val keyPair = Base64.getDecoder().decode(json.getString("identityKeyPair"))
      keyPair to json.getInt("registrationId")
    } catch (e: Exception) {
      null
    }
  }

  private fun loadIdentity(userId: String): IdentityPublic? {
    val (keyPair, registrationId) = loadRawIdentity(userId) ?: return null
    return try {
      // publicKeyOf throws SelfCheck for bad keypair bytes, so a corrupt pair reads as absent.
      IdentityPublic(Base64.getEncoder().encodeToString(codec.publicKeyOf(keyPair)), registrationId)
    } catch (e: Exception) {
      null
    }
  }

  private fun writeIdentity(userId: String, plaintext: ByteArray) {
    val sealed = crypto.seal(userId, plaintext)
    val dir = LibsignalStoreCrypto.userDir(filesDir, userId).also { it.mkdirs() }
    // Write to a temp file, then rename it over the target; if the rename fails, delete the
    // target and retry once before giving up.
    val target = File(dir, IDENTITY_FILE)
    val tmp = File(dir, "$IDENTITY_FILE.tmp")
    // The target is only ever replaced whole, so a failed write leaves the previous blob intact.
    tmp.writeBytes(sealed)
    if (!tmp.renameTo(target)) {
      // File.renameTo may fail while the target exists, so the target is removed and the rename
      // tried once more.
      target.delete()
      if (!tmp.renameTo(target)) {
        // Deleting the temp file leaves no stray sealed copy behind the thrown error.
        tmp.delete()
        throw LibsignalStoreError.Seal
      }
    }
  }

  private companion object {
    // Version of the identity blob envelope; any other version reads as absent.
    const val BLOB_VERSION = 1

    const val IDENTITY_FILE = "identity.blob"

    // Registration ids are drawn from [0, 16384).
    const val REGISTRATION_ID_BOUND = 16384
  }
}
