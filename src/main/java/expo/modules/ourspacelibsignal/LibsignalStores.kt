package expo.modules.ourspacelibsignal

import java.io.File

/**
 * Facade over the per-account libsignal stores: identity lifecycle, the
 * memoized protocol / sender-key / native stores for the active user, and the
 * store and group self-checks.
 */
class LibsignalStores(
  /** The crypto boundary the stores use to seal their state. */
  val crypto: MasterKeyCrypto,
  private val filesDir: File,
  private val codec: IdentityKeyPairCodec,
) {
  /** Active-user + identity lifecycle. */
  val identity = LibsignalIdentityStore(crypto, filesDir, codec)

  /**
   * One bundle per user; native is built over the same protocol and sender-key instances held in
   * this bundle.
   */
  data class ActiveStores(
    val userId: String,
    val protocol: LibsignalProtocolStore,
    val senderKeys: LibsignalSenderKeyStore,
    val native: LibsignalNativeStore,
  )

  // Built once per active user and memoized. Cleared on any lifecycle change.
  private val lock = Any()
  /**
   * Written only under lock and holds at most one user's stores.
   */
  private var cached: ActiveStores? = null

  fun setActiveUser(userId: String) {
    // The cache is cleared even when userId matches the current user, so the next activeStores()
    // rebuilds the stores.
    synchronized(lock) { cached = null }
    identity.setActiveUser(userId)
  }

  fun clearActiveUser() {
    synchronized(lock) { cached = null }
    identity.clearActiveUser()
  }

  /**
   * The cache is cleared even when userId is not the active user.
   */
  fun wipe(userId: String) {
    synchronized(lock) { cached = null }
    identity.wipe(userId)
  }

  fun activeUserIdOrThrow(): String = identity.activeUserIdOrThrow()

  /**
   * Get-or-create the stores for the current active user, memoizing them.
   * The same instances are returned until a lifecycle change
   * (setActiveUser/clearActiveUser/wipe) clears the cache or the active user
   * changes.
   */
  fun activeStores(): ActiveStores {
    // This runs before taking the lock, so the identity exists before its material is read; if it
    // is still missing, SelfCheck is thrown below.
    identity.generateIdentityIfAbsent()
    synchronized(lock) {
      val userId = identity.activeUserIdOrThrow()
      val current = cached
      // The cached bundle is reused only when it belongs to the current active user; otherwise it
      // is rebuilt and replaced.
      if (current != null && current.userId == userId) return current

      val material = identity.activeUserSelfMaterial()
        ?: throw LibsignalStoreError.SelfCheck("identity.blob missing after generate")
      val dir = LibsignalStoreCrypto.userDir(filesDir, userId)
      val protocol = LibsignalProtocolStore(
        crypto = crypto,
        userId = userId,
        baseDir = dir,
        selfIdentityBytes = material.serializedKeyPair,
        selfRegistrationId = material.registrationId,
      )
      val senderKeys = LibsignalSenderKeyStore(crypto, userId, dir)
      val store = ActiveStores(
        userId = userId,
        protocol = protocol,
        senderKeys = senderKeys,
        native = LibsignalNativeStore(protocol, senderKeys),
      )
      // Published under the lock, so callers for the same user get these instances until the next
      // lifecycle call.
      cached = store
      return store
    }
  }

  /** Settings read-model: session status for a peer device under the active user. */
  fun sessionStatus(peerUserId: String, peerDeviceId: Int): Map<String, Any> =
    LibsignalPublish.sessionStatus(
      filesDir = filesDir,
      userId = activeUserIdOrThrow(),
      peerUserId = peerUserId,
      peerDeviceId = peerDeviceId,
    )

  /** Per-account store self-check under the active user. */
  fun storeSelfCheck(): Map<String, Any?> {
    val userId = identity.activeUserIdOrThrow()
    return LibsignalStoreSelfCheck.run(
      crypto = crypto,
      userId = userId,
      parentDir = LibsignalStoreCrypto.userDir(filesDir, userId),
    )
  }

  /** Build a loopback peer for the active user. */
  fun loopback(): RealLoopback = RealLoopback(
    crypto = crypto,
    userId = activeUserIdOrThrow(),
    filesDir = filesDir,
    codec = codec,
  )

  /**
   * Group self-check: two group scopes (alice + bob) in a scratch directory
   * under the active user's dir. Checks the cross-party sender-key round trip
   * and that a message decrypted under the wrong sender address is rejected.
   * The scratch directory is removed before and after.
   */
  fun groupSelfCheck(): Map<String, Any> {
    val userId = identity.activeUserIdOrThrow()
    val root = LibsignalStoreCrypto.userDir(filesDir, userId)
    // Leftovers from an earlier run are deleted first so both scopes start from a fresh directory.
    val scratch = File(root, "selfcheck-group").apply { deleteRecursively() }
    // The finally block deletes the scratch directory even when a check throws.
    try {
      val alice = groupScope(userId, File(scratch, "alice"))
      val bob = groupScope(userId, File(scratch, "bob"))
      val distributionId = "11111111-1111-1111-1111-111111111111"

      // Cross-party battery: alice SKDM → bob process → alice encrypt → bob decrypt.
      val cross = LibsignalOpsSelfCheck.groupOpsSelfCheck(alice, bob, "groupcheck-alice", 1, distributionId)
      // This cast throws if the result has no Boolean ok entry.
      val crossOk = cross["ok"] as Boolean
      // A sender-key message decrypted under the wrong sender address must be rejected.
      val aliceCiphertext = alice.encrypt("groupcheck-alice", 1, distributionId, "bound-to-alice".toByteArray())
      // Encrypted as groupcheck-alice, decrypted as groupcheck-mallory; any exception counts as
      // rejection, and a normal return fails the check.
      val wrongSenderRejected = try { bob.decrypt("groupcheck-mallory", 1, aliceCiphertext); false }
        catch (_: Exception) { true }

      // linkedMapOf keeps this key order in the report.
      return linkedMapOf(
        "crossPartyRoundTrip" to mapOf(
          "pass" to crossOk,
          "detail" to "alice SKDM → bob process → alice encrypt → bob decrypt recovers plaintext"),
        "wrongSenderRejected" to mapOf(
          "pass" to wrongSenderRejected,
          "detail" to "a message decrypted under the wrong sender address is rejected"),
        "allPass" to (crossOk && wrongSenderRejected),
      )
    } finally { scratch.deleteRecursively() }
  }

  /** A throwaway group scope over its own sender-key and protocol stores in [dir]. */
  private fun groupScope(userId: String, dir: File): LibsignalGroup {
    val senderKeys = LibsignalSenderKeyStore(crypto, userId, dir)
    // These scopes use fixed identity bytes and registration id, not the active user's identity
    // material.
    val protocol = LibsignalProtocolStore(crypto, userId, dir,
      selfIdentityBytes = byteArrayOf(9, 9, 9), selfRegistrationId = 4242)
    return LibsignalGroup(senderKeys, RealGroupEngine(LibsignalNativeStore(protocol, senderKeys)))
  }
}
