/*
 * Error raised when no Android application context is available.
 */
package expo.modules.ourspacelibsignal

import expo.modules.kotlin.exception.CodedException

internal class LibsignalContextException : CodedException(
  "libsignal: no Android application context available"
)
