/*
 * Invoking it passes the held peer bundle and the local user id to a new RealSessionEngine built
 * on the stores' native handle.
 */
package expo.modules.ourspacelibsignal

import kotlin.jvm.functions.Function0

internal class ProcessPeerBundleAction(
  private val stores: LibsignalStores.ActiveStores,
  private val bundle: RawPeerBundle,
) : Function0<Unit> {
  override fun invoke() {
    processBundle()
  }

  fun processBundle() {
    RealSessionEngine(stores.native).processPeerBundle(
      stores.userId,
      bundle,
    )
  }
}
