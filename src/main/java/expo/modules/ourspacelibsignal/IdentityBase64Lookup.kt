/*
 * Reads the stored identity bytes for one peer user and device from the protocol store, returning
 * them Base64-encoded or null if absent.
 */
package expo.modules.ourspacelibsignal

import java.util.Base64
import kotlin.jvm.functions.Function0

internal class IdentityBase64Lookup(
  private val stores: LibsignalStores.ActiveStores,
  private val peerUserId: String,
  private val peerDeviceId: Int,
) : Function0<String?> {
  override fun invoke(): String? = stores.protocol.identity(peerUserId, peerDeviceId)?.let { Base64.getEncoder().encodeToString(it) }
}
