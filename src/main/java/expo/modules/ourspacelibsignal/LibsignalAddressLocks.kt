/*
 * Runs a body under a per-address reentrant lock, so work for one name/device pair never overlaps.
 */
package expo.modules.ourspacelibsignal

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Per-address reentrant locks, keyed by name and device id. */
class LibsignalAddressLocks {
  private val locks = ConcurrentHashMap<String, ReentrantLock>()

  fun <T> withLock(name: String, deviceId: Int, body: () -> T): T {
    val key = "$name.$deviceId"
    // Concurrent first callers still end up sharing one stored lock.
    val lock = locks.getOrPut(key) { ReentrantLock() }
    lock.withLock { return body() }
  }
}
