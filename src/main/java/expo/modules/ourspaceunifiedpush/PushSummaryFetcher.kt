package expo.modules.ourspaceunifiedpush

/** Side-effecting piece (HTTP) is abstracted behind [PushSummaryFetcher] so the
 *  URL derivation + parse + compose + resolve are pure and unit-testable.
 *  The real impl lives in [ContentlessWakeNotifier]. */
interface PushSummaryFetcher {
  /** Blocking GET of the inbox summary. Returns null when there is no usable
   *  session or the HTTP call failed (network/timeout). Otherwise returns the
   *  raw body + status so [resolveWakeNotification] can decide to compose or
   *  fall back. */
  fun fetch(): SummaryHttpResult?
}
