// Stand-in for Expo's module definition DSL (expo-modules-core is not served as a Maven
// artifact): only the entries the project's modules declare. A function's parameter types are
// kept so that the host can turn JS values (numbers are doubles) into them.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ModuleFunction(val parameterTypes: List<KType>, val body: (List<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, ModuleFunction>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name: String? = null
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  @PublishedApi
  internal val functions = LinkedHashMap<String, ModuleFunction>()

  fun Name(name: String) {
    this.name = name
  }

  /** This host hands on every event a module sends, declared or not. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = ModuleFunction(emptyList()) { body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = ModuleFunction(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
  }

  // This host settles an async function at once, so it is registered as a plain function.
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) = Function(name, body)

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    Function(name, body)

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = Function(name, body)

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = Function(name, body)

  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "a module definition needs a Name" },
    functions.toMap(),
    onCreate,
    onDestroy,
  )
}
