package expo.modules.ourspacelibsignal

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Expo native module exposing the libsignal identity, session and group
 * operations, all backed by the per-user Keystore-protected stores.
 */

class VelreNexLibsignalModule : Module() {
  // Per-user stores, created on first use.
  private val stores: LibsignalStores by lazy {
    // Built on first access, so the files directory is resolved then and not at module load.
    LibsignalStores(
      crypto = AndroidKeystoreMasterKeyCrypto(),
      filesDir = filesDir,
      codec = LibsignalIdentityKeyPairCodec(),
    )
  }

  /**
   * Throws LibsignalContextException when there is no React context. Because `stores` is a Kotlin
   * `lazy`, a failed first build is not cached and is retried on the next access.
   */
  private val filesDir: File
    get() = appContext.reactContext?.filesDir ?: throw LibsignalContextException()

  /**
   * The basic decoder rejects line breaks and the URL-safe alphabet. Any decode failure is
   * reported as a SelfCheck error carrying `what`.
   */
  private fun decodeB64OrThrow(value: String, what: String): ByteArray =
    try {
      Base64.getDecoder().decode(value)
    } catch (e: IllegalArgumentException) {
      throw LibsignalStoreError.SelfCheck(what)
    }

  /**
   * This only validates the input. Callers discard the UUID and pass the original string on.
   */
  private fun uuidOrThrow(distributionId: String): UUID =
    try {
      UUID.fromString(distributionId)
    } catch (e: IllegalArgumentException) {
      throw LibsignalStoreError.SelfCheck("distributionId is not a valid UUID")
    }

  override fun definition() = ModuleDefinition {
    Name("VelreNexLibsignal")

    // Install the active crypto user; the store-backed functions below
    // operate on this user's stores.
    Function("setActiveCryptoUser") { userId: String ->
      stores.setActiveUser(userId)
    }

    // Drop the in-memory active user (logout).
    Function("clearActiveCryptoUser") {
      stores.clearActiveUser()
    }

    // Generate the identity if none exists yet; returns its public part.
    AsyncFunction("generateIdentityIfAbsent") {
      val identityPublic = stores.identity.generateIdentityIfAbsent()
      mapOf("publicKeyB64" to identityPublic.publicKeyB64, "registrationId" to identityPublic.registrationId)
    }

    AsyncFunction("getIdentityPublic") {
      // Yields null to JS when no identity has been generated yet.
      stores.identity.getIdentityPublic()?.let {
        mapOf("publicKeyB64" to it.publicKeyB64, "registrationId" to it.registrationId)
      }
    }

    // Wipe the given crypto user's store.
    AsyncFunction("wipeCryptoUser") { userId: String -> stores.wipe(userId) }

    // Storage self-check over the active user's stores.
    AsyncFunction("storeSelfCheck") {
      stores.storeSelfCheck()
    }

    // Loopback session self-test.
    AsyncFunction("loopbackSelfTest") {
      stores.loopback().selfTest()
    }

    // Establish the loopback pair for manual sends.
    AsyncFunction("loopbackEstablish") {
      stores.loopback().establish()
    }

    // Send one message over the loopback pair.
    AsyncFunction("loopbackSend") { text: String, loop: String ->
      stores.loopback().send(loop, text)
    }

    AsyncFunction("loopbackStatus") {
      stores.loopback().status()
    }

    // Wipe the loopback store.
    AsyncFunction("wipeLoopback") {
      stores.loopback().wipe()
    }

    // Generate + persist this device's prekey bundle, returned as a JSON
    // string. Negative inputs are clamped to 0.
    AsyncFunction("libsignalGenerateBundle") {
        // Clamping turns, for example, opkCount -3 into 0. Positive values pass through
        // unchanged.
        opkCount: Int, kyberOneTimeCount: Int ->
      val s = stores.activeStores()
      LibsignalPublish.generateBundleJson(
        engine = RealBundleEngine(s.protocol),
        opkCount = maxOf(0, opkCount),
        kyberOneTimeCount = maxOf(0, kyberOneTimeCount),
      )
    }

    // Process a peer user's bundle JSON and establish the session under the
    // peer's lock. Returns { established, peerUserId, usedOneTimePreKey }.
    AsyncFunction("libsignalProcessPeerBundle") { bundleJson: String ->
      val s = stores.activeStores()
      val peer = LibsignalPublish.parsePeerBundle(bundleJson)
      // Locking by peer user and device serializes concurrent bundle processing for the same peer
      // device.
      s.protocol.locks.withLock(peer.peerUserId, peer.deviceId, ProcessPeerBundleAction(s, peer)::invoke)
      // The map is built only after the bundle is processed, so `established` is true whenever
      // no exception was thrown.
      mapOf(
        "established" to true,
        "peerUserId" to peer.peerUserId,
        "usedOneTimePreKey" to (peer.oneTimePreKey != null),
      )
    }

    AsyncFunction("libsignalSessionStatus") { peerUserId: String, peerDeviceId: Int ->
      stores.sessionStatus(peerUserId, peerDeviceId)
    }

    // Encrypt a 1:1 message to the peer. Returns { body, encoding }.
    AsyncFunction("libsignalEncryptMessage") {
        recipientUserId: String, recipientDeviceId: Int,
        plaintext: String ->
      val s = stores.activeStores()
      val session = LibsignalSession(
        store = s.protocol,
        engine = RealSessionEngine(s.native),
      )
      val ct = session.encrypt(
        localName = s.userId,
        localDeviceId = 1,
        remoteName = recipientUserId,
        remoteDeviceId = recipientDeviceId,
        plaintext = plaintext.toByteArray(Charsets.UTF_8),
      )
      mapOf("body" to ct.body, "encoding" to ct.encoding)
    }

    // Decrypt an incoming ciphertext; `encoding` selects PreKey vs. normal
    // message handling. Returns { plaintext, identityChanged, usedPreKeyMessage }.
    AsyncFunction("libsignalDecryptMessage") {
        peerUserId: String, peerDeviceId: Int,
        bodyB64: String, encoding: String ->
      val bytes = decodeB64OrThrow(bodyB64, "message body is not valid base64")
      val s = stores.activeStores()
      val session = LibsignalSession(
        store = s.protocol,
        engine = RealSessionEngine(s.native),
      )
      // The encoding string selects PreKey handling. When this is false the bytes are treated as a
      // normal message.
      val prekey = WireEncoding.isPreKeyEncoding(encoding)
      val pt = session.decryptInbound(
        selfName = s.userId,
        selfDeviceId = 1,
        peerName = peerUserId,
        peerDeviceId = peerDeviceId,
        ciphertext = bytes,
        isPreKey = prekey,
      )
      mapOf(
        "plaintext" to pt.plaintext,
        "identityChanged" to pt.identityChanged,
        "usedPreKeyMessage" to pt.usedPreKeyMessage,
      )
    }

    // The peer's identity public key (b64), read under the peer's lock.
    AsyncFunction("libsignalPeerIdentityKey") { peerUserId: String, peerDeviceId: Int ->
      val s = stores.activeStores()
      // Reading under the same per-peer lock keeps the read from overlapping bundle processing for
      // that peer.
      s.protocol.locks.withLock(peerUserId, peerDeviceId, IdentityBase64Lookup(s, peerUserId, peerDeviceId)::invoke)
    }

    // ── SenderKey group crypto ──

    // Create the sender key distribution message (SKDM) for a group; returns
    // it base64-encoded. `distributionId` is the group's UUID.
    AsyncFunction("libsignalGroupCreateDistribution") { distributionId: String ->
      uuidOrThrow(distributionId)
      val s = stores.activeStores()
      val skdm = LibsignalGroup(
        store = s.senderKeys,
        engine = RealGroupEngine(s.native),
      ).createDistribution(s.userId, 1, distributionId)
      Base64.getEncoder().encodeToString(skdm)
    }

    // Process a peer's SKDM to build the receive-side sender chain.
    // `skdmB64` is base64.
    AsyncFunction("libsignalGroupProcessDistribution") {
        peerUserId: String, peerDeviceId: Int, skdmB64: String ->
      val skdm = decodeB64OrThrow(skdmB64, "SKDM is not valid base64")
      val s = stores.activeStores()
      LibsignalGroup(
        store = s.senderKeys,
        engine = RealGroupEngine(s.native),
      ).processDistribution(peerUserId, peerDeviceId, skdm)
    }

    // Encrypt a group message under this device's sender chain. Returns the
    // base64 ciphertext as { body }.
    AsyncFunction("libsignalGroupEncrypt") { distributionId: String, plaintext: String ->
      uuidOrThrow(distributionId)
      val s = stores.activeStores()
      val ct = LibsignalGroup(
        store = s.senderKeys,
        engine = RealGroupEngine(s.native),
      ).encrypt(s.userId, 1, distributionId,
        plaintext.toByteArray(Charsets.UTF_8))
      // The ciphertext is returned as standard base64 so that libsignalGroupDecrypt can decode it
      // with the same decoder.
      mapOf("body" to Base64.getEncoder().encodeToString(ct))
    }

    // Decrypt a peer group message. `bodyB64` is the base64 ciphertext.
    AsyncFunction("libsignalGroupDecrypt") {
        peerUserId: String, peerDeviceId: Int, bodyB64: String ->
      val bytes = decodeB64OrThrow(bodyB64, "group message body is not valid base64")
      val s = stores.activeStores()
      val pt = LibsignalGroup(
        store = s.senderKeys,
        engine = RealGroupEngine(s.native),
      ).decrypt(peerUserId, peerDeviceId, bytes)
      mapOf("plaintext" to pt)
    }

    // Group crypto self-test.
    AsyncFunction("libsignalGroupSelfTest") {
      stores.groupSelfCheck()
    }
  }

}
