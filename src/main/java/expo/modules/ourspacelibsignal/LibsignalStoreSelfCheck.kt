package expo.modules.ourspacelibsignal

import java.io.File

/**
 * One-shot, write-path self-check of the encrypted libsignal store: runs each store family
 * in a throwaway scratch directory, proves the rules, and returns a per-spec
 * `{pass, detail}` map. The scratch directory is deleted in a `finally`, so nothing leaks
 * into real app state.
 */
object LibsignalStoreSelfCheck {

  /**
   * Run the self-check and return `{allPass, <spec>: {pass, detail}, ...}`. [parentDir] is a
   * scratch directory NOT owned by the real store layout (e.g. `cacheDir`). The scratch
   * dir `<parentDir>/selfcheck` is recursively deleted at the start and in the `finally`.
   */
  fun run(crypto: MasterKeyCrypto, userId: String, parentDir: File): Map<String, Any?> {
    // Cleared first so leftovers from an interrupted earlier run cannot make the "absent → null"
    // checks fail.
    val scratchDir = File(parentDir, "selfcheck").apply { deleteRecursively() }
    try {
      // The finally also runs when constructing the stores throws, so the scratch dir is always
      // removed.
      return runIn(crypto, userId, scratchDir)
    } finally {
      scratchDir.deleteRecursively()
    }
  }

  private fun runIn(crypto: MasterKeyCrypto, userId: String, scratch: File): Map<String, Any?> {
    // The identity case checks against these fixed bytes (9, 9, 9) and this registration id
    // (4242).
    val store = LibsignalProtocolStore(
      crypto,
      userId,
      scratch,
      byteArrayOf(9, 9, 9),
      4242,
    )
    val senderKeys = LibsignalSenderKeyStore(crypto, userId, scratch)
    val results = mutableMapOf<String, Any?>()
    var allPass = true

    /** Record one case's actual outcome as {pass, detail} (never throws). */
    fun runCase(name: String, body: () -> String) {
      try {
        results[name] = mapOf("pass" to true, "detail" to body())
      } catch (e: Throwable) {
        allPass = false
        results[name] = mapOf("pass" to false, "detail" to (e.message ?: e.toString()))
      }
    }

    runCase("preKey") {
      val record = byteArrayOf(1, 2, 3, 4)
      store.storePreKey(1, record)
      require(store.loadPreKey(1).contentEquals(record)) { "byte-equal" }
      store.removePreKey(1)
      // This IllegalArgumentException is not a NoSuchRecord, so it escapes the catch and runCase
      // records a failure.
      try { store.loadPreKey(1); throw IllegalArgumentException("removePreKey did not delete") } catch (e: LibsignalRecordError.NoSuchRecord) { /* expected */ }
      "store → load → byte-equal → remove → absent-throws"
    }

    runCase("signedPreKey") {
      val record = byteArrayOf(5, 6, 7)
      store.storeSignedPreKey(2, record)
      require(store.loadSignedPreKey(2).contentEquals(record)) { "byte-equal" }
      "store → load → byte-equal"
    }

    runCase("kyberPreKey") {
      val record = byteArrayOf(8, 9)
      store.storeKyberPreKey(3, record)
      require(store.loadKyberPreKey(3).contentEquals(record)) { "byte-equal" }
      val baseKey = byteArrayOf(10, 11, 12)
      store.markKyberPreKeyUsed(3, 2, baseKey)
      try {
        // Marking the same base key twice must raise ReusedBaseKey, while a different base key on
        // the next line must be accepted.
        store.markKyberPreKeyUsed(3, 2, baseKey); throw IllegalArgumentException("reuse-guard did not reject a duplicate base key")
      } catch (e: LibsignalRecordError.ReusedBaseKey) { /* expected */ }
      store.markKyberPreKeyUsed(3, 2, byteArrayOf(13, 14))
      // Marking the key as used must not delete the Kyber record.
      require(store.loadKyberPreKey(3).contentEquals(record)) { "record must survive markUsed (retained)" }
      "store → load → byte-equal; reuse-guard rejects dup / accepts new; record retained after markUsed"
    }

    runCase("identity") {
      val keyA = byteArrayOf(1)
      val keyB = byteArrayOf(2)
      require(store.identityKeyPairBytes().contentEquals(byteArrayOf(9, 9, 9))) { "self identity" }
      require(store.localRegistrationId() == 4242) { "self regId" }
      // Before anything is saved, an unknown peer is trusted.
      require(store.isTrustedIdentity("peer", 1, keyA)) { "TOFU should trust an unknown peer" }
      require(store.saveIdentity("peer", 1, keyA) == LibsignalProtocolStore.IdentityChange.NEW_OR_UNCHANGED) { "first save = newOrUnchanged" }
      require(store.saveIdentity("peer", 1, keyA) == LibsignalProtocolStore.IdentityChange.NEW_OR_UNCHANGED) { "re-save same = newOrUnchanged" }
      require(store.isTrustedIdentity("peer", 1, keyA)) { "stored key trusted" }
      // The mismatch is checked before keyB is saved. After the save below, keyB becomes the
      // trusted key.
      require(!store.isTrustedIdentity("peer", 1, keyB)) { "mismatched key NOT trusted" }
      require(store.saveIdentity("peer", 1, keyB) == LibsignalProtocolStore.IdentityChange.REPLACED_EXISTING) { "changed key = replacedExisting" }
      require(store.identity("peer", 1)!!.contentEquals(keyB)) { "identity() returns the latest" }
      "self identity/regId; TOFU→newOrUnchanged→replacedExisting; isTrusted match/mismatch"
    }

    runCase("session") {
      require(store.loadSession("peer", 1) == null) { "absent session → null" }
      val record = byteArrayOf(20, 21, 22)
      store.storeSession("peer", 1, record)
      require(store.loadSession("peer", 1)!!.contentEquals(record)) { "byte-equal" }
      try {
        // One session is present and one is absent. The call must throw rather than return only
        // the sessions it found.
        store.loadExistingSessions(listOf("peer" to 1, "ghost" to 1))
        throw IllegalArgumentException("loadExistingSessions must throw on a missing session")
      } catch (e: LibsignalRecordError.SessionNotFound) { /* expected */ }
      "absent→null; store→load→byte-equal; loadExistingSessions throws on missing"
    }

    runCase("senderKey") {
      val distributionId = "11111111-1111-1111-1111-111111111111"
      val record = byteArrayOf(30, 31, 32)
      require(senderKeys.loadSenderKey("alice", 1, distributionId) == null) { "absent → null" }
      senderKeys.storeSenderKey("alice", 1, distributionId, record)
      require(senderKeys.loadSenderKey("alice", 1, distributionId)!!.contentEquals(record)) { "byte-equal" }
      // Same sender, different distributionId must be absent (keyed by (name, deviceId, distributionId)).
      require(senderKeys.loadSenderKey("alice", 1, "22222222-2222-2222-2222-222222222222") == null) { "a different distributionId → absent" }
      "absent→null; store→load→byte-equal; per-distributionId keyed"
    }

    // Written after every case has run, so it is false if any case failed.
    results["allPass"] = allPass
    return results
  }
}
