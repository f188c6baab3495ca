/*
 * Sealed errors for missing records, reused Kyber base keys and absent sessions; each subtype
 * builds a fixed "libsignal:" message from its arguments.
 */
package expo.modules.ourspacelibsignal

/** Record/lifecycle errors raised by the store layer. */
sealed class LibsignalRecordError(message: String) : Exception(message) {
  class NoSuchRecord(kind: String, id: String) :
    LibsignalRecordError("libsignal: no $kind with id $id")

  object ReusedBaseKey : LibsignalRecordError("libsignal: reused base key")

  class SessionNotFound(address: String) :
    LibsignalRecordError("libsignal: session not found for $address")
}
