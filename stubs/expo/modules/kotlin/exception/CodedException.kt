// Stand-in for Expo's CodedException (expo-modules-core is not served as a Maven artifact):
// an exception that carries a code the JS side can read.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause) {
  constructor(message: String) : this("ERR_UNEXPECTED", message, null)
}
