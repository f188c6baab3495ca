// Stand-in for Expo's AppContext and module registry (expo-modules-core is not served as a
// Maven artifact). It creates each module the package list names, gives it this context,
// reads its definition and runs its OnCreate; it lets a caller do the JS app's part: find a
// module by its Name, call its functions with JS values, and receive the events it sends.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList

class AppContext(val reactContext: Context?) {
  private val modules = LinkedHashMap<String, ModuleHolder>()

  /** A loaded module: its instance, its definition and the events it has sent to JS. */
  class ModuleHolder(val module: Module, val definition: ModuleDefinitionData) {
    val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()

    /**
     * Calls a Function or AsyncFunction as JS does. An async one settles at once: its value is
     * returned, its error thrown.
     */
    fun call(function: String, vararg args: Any?): Any? {
      val entry = definition.functions[function]
        ?: throw IllegalArgumentException("${definition.name} has no function $function")
      require(args.size == entry.parameterTypes.size) {
        "$function takes ${entry.parameterTypes.size} arguments, got ${args.size}"
      }
      // JS numbers arrive as doubles; an Int parameter takes the whole number.
      val converted = args.mapIndexed { i, arg ->
        if (entry.parameterTypes[i].classifier == Int::class && arg is Number) arg.toInt() else arg
      }
      // A Kotlin Unit reaches JS as undefined.
      return entry.body(converted).takeUnless { it == Unit }
    }
  }

  val moduleNames: Set<String> get() = modules.keys

  fun module(name: String): ModuleHolder =
    modules[name] ?: throw IllegalArgumentException("no module named $name is loaded")

  fun load(moduleClassNames: List<String>) {
    for (className in moduleClassNames) {
      val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      modules[definition.name] = ModuleHolder(module, definition)
      definition.onCreate()
    }
  }

  fun destroy() {
    modules.values.forEach { it.definition.onDestroy() }
    modules.clear()
  }

  internal fun emit(module: Module, name: String, body: Map<String, Any?>?) {
    modules.values.first { it.module === module }.events += name to body
  }
}
