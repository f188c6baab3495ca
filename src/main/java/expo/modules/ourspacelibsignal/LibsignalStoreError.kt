package expo.modules.ourspacelibsignal

/** Typed errors raised by the libsignal-core encrypted store. */
sealed class LibsignalStoreError(message: String) : Exception(message) {
  /** A `userId` was empty or contained a character outside `[A-Za-z0-9_-]` (path-traversal guard). */
  object InvalidUserId : LibsignalStoreError("libsignal: invalid userId")

  /** No active crypto user has been set. */
  object NoActiveUser : LibsignalStoreError("libsignal: no active crypto user — call setActiveCryptoUser first")

  /**
   * The detail text is carried in the message only; no cause is attached.
   */
  class Keystore(detail: String) : LibsignalStoreError("libsignal: keystore error ($detail)")

  /**
   * This is a singleton with a fixed message, so callers cannot tell which seal step failed.
   */
  object Seal : LibsignalStoreError("libsignal: failed to seal blob")

  /** A failed self-check, carrying the failure detail. */
  class SelfCheck(detail: String) : LibsignalStoreError("libsignal: store self-check failed: $detail")
}
