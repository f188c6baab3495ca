package expo.modules.ourspaceunifiedpush

/**
 * Pure SSE line classifier + reassembler for the two signals the wake endpoint emits:
 * a `data:` frame and a `:` heartbeat comment. Lines are told apart only by whether they
 * begin with "data" (WAKE) or ":" (HEARTBEAT).
 *
 * Kept free of any Android/OkHttp dependency; a reader feeds raw decoded chunks in via
 * [feed] and acts on the returned classified lines.
 *
 * Classification is per COMPLETE line (terminated by "\n"). A partial trailing line is
 * buffered until its newline arrives.
 */
class WakeSseParser {
  /** The classified meaning of one complete SSE line. */
  enum class Signal {
    /** A `data...` line — a wake. */
    WAKE,

    /** A `:`-comment line — a keepalive ping; no wake. */
    HEARTBEAT,

    /** Anything else (ignored). */
    NONE,
  }

  private val buffer = StringBuilder()

  /**
   * Append a decoded chunk and return the classification of every COMPLETE line now
   * available, in order. A trailing partial line stays buffered for the next call.
   *
   * The classified line is the text between the newline delimiters, with a trailing "\r"
   * trimmed so a "\r\n" line classifies the same as a "\n" one.
   */
  fun feed(chunk: String): List<Signal> {
    buffer.append(chunk)
    val signals = mutableListOf<Signal>()
    while (true) {
      // One chunk may complete several lines, and each yields its own signal, so a multi-line data
      // event produces several WAKEs.
      val newline = buffer.indexOf("\n")
      if (newline < 0) break
      // A lone "\r" never ends a line here; only "\n" does.
      val line = buffer.substring(0, newline).trimEnd('\r')
      // Drop the consumed line (including its newline) from the buffer.
      buffer.delete(0, newline + 1)
      // The blank line that ends an SSE event classifies as NONE.
      signals.add(classify(line))
    }
    return signals
  }

  companion object {
    /**
     * Classify a single COMPLETE line. `data...` (covering a bare `data:` and `data: ...`)
     * -> WAKE; a `:` comment -> HEARTBEAT; everything else -> NONE. Tolerates the optional
     * leading space after the colon either way.
     */
    fun classify(line: String): Signal =
        when {
          // The colon test runs first, so ":data" counts as a heartbeat.
          line.startsWith(":") -> Signal.HEARTBEAT
          // This is a bare prefix match, so any field beginning with "data", such as "datax:",
          // also counts as a wake.
          line.startsWith("data") -> Signal.WAKE
          else -> Signal.NONE
        }
  }
}
