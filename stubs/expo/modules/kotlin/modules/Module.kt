// Stand-in for Expo's Module base class (expo-modules-core is not served as a Maven artifact).
// The host (AppContext) creates the module, hands it its app context and reads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  /** Hands an event to the JS side of the host. */
  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.emit(this, name, body)
}
