package expo.modules.ourspacelibsignal

import kotlin.jvm.functions.Function0
import org.signal.libsignal.protocol.state.SignalProtocolStore

/**
 * Runs peer bundle processing as a no-argument callback, using the stores captured at
 * construction.
 */
internal class ProcessPeerBundleAction(
  private val stores: LibsignalStores.ActiveStores,
  private val bundle: RawPeerBundle,
) : Function0<Unit> {
  override fun invoke() {
    processBundle()
  }

  fun processBundle() {
    // The cast throws ClassCastException unless stores.native implements SignalProtocolStore.
    RealSessionEngine(stores.native as SignalProtocolStore).processPeerBundle(
      stores.userId,
      bundle,
    )
  }
}
