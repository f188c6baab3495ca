package expo.modules.ourspaceunifiedpush

/**
 * Exponential backoff with jitter for wake-endpoint reconnects.
 *
 * The window grows as `min(cap, base << attempt)` ms, where attempt counts consecutive
 * calls since the last [reset]. Jitter spreads reconnects across devices so they don't
 * all retry on the same schedule.
 *
 * Pure (no Android/clock dependency besides the injected `random`). `random()` must
 * return [0, 1); the default is `Math::random`.
 */
class WakeBackoff(
    private val baseMs: Long = 1_000,
    private val capMs: Long = 300_000,
    private val jitterFraction: Double = 0.5,
    private val random: () -> Double = Math::random,
) {
  private var attempt: Int = 0

  /**
   * The delay to sleep before the next connect attempt, then advance the attempt counter.
   *
   * The window is `min(cap, base << attempt)`, and the sleep is the window reduced by
   * `window * jitterFraction * random()`, so it lands in `(window*(1-jitterFraction), window]`.
   * The result is clamped to `[0, capMs]`. One increment per call; [reset] on a successful
   * connect.
   */
  fun nextDelayMs(): Long {
    // Bound the shift so it can't overflow before the capMs clamp.
    val shift = minOf(attempt, 30)
    // With the defaults the window doubles from 1000 ms: attempt 3 gives 8000 ms, and from attempt
    // 9 on (512000 ms) it stays at the 300000 ms cap.
    val window = minOf(capMs, baseMs shl shift)
    attempt += 1
    // With window 8000, jitterFraction 0.5 and random() 0.25, the sleep is 8000 - 2000 = 6000 ms.
    return (window - (window * jitterFraction * random()).toLong())
        .coerceIn(0, capMs)
  }

  /**
   * Reset after a successful connect so the next disconnect starts from a small window
   * rather than staying pinned at cap.
   */
  fun reset() {
    attempt = 0
  }
}
