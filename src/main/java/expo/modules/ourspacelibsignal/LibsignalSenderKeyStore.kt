/*
 * Stores one user's sender-key records through a SealedFileStore in a single "senderkeys"
 * subdirectory, one blob per sender name, device and distribution id. loadSenderKey returns the
 * store's read as is, so it is null where nothing is found. Both methods build the file name with
 * fileName.
 */
package expo.modules.ourspacelibsignal

import java.io.File
import java.util.Base64

/** Per-user namespace; file name is base64url(name).deviceId.distributionId.blob. */
class LibsignalSenderKeyStore(
  crypto: MasterKeyCrypto,
  userId: String,
  baseDir: File,
) {
  val locks = LibsignalAddressLocks()
  private val files = SealedFileStore(crypto, userId, baseDir)

  fun storeSenderKey(
    senderName: String,
    deviceId: Int,
    distributionId: String,
    recordBytes: ByteArray,
  ) {
    files.write(SUB, fileName(senderName, deviceId, distributionId), recordBytes)
  }

  fun loadSenderKey(
    senderName: String,
    deviceId: Int,
    distributionId: String,
  ): ByteArray? = files.read(SUB, fileName(senderName, deviceId, distributionId))

  companion object {
    const val SUB = "senderkeys"

    // Only the sender name is encoded, and distributionId goes in as given: sender "bob", device 2
    // and distribution "d1" give "Ym9i.2.d1.blob".
    fun fileName(senderName: String, deviceId: Int, distributionId: String): String {
      val encodedName = Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(senderName.toByteArray(Charsets.UTF_8))
      return "$encodedName.$deviceId.$distributionId.blob"
    }
  }
}
