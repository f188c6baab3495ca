package expo.modules.ourspaceunifiedpush

/**
 * The result of a summary GET: the HTTP status plus the response body, so a caller can
 * tell a rejected credential apart from a transient failure.
 */
data class SummaryHttpResult(val statusCode: Int, val body: String)
