package expo.modules.ourspaceunifiedpush

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Derive the summary URL from the persisted wake URL. Returns null if it has
 *  no trailing `/wake` (guards against a malformed stored value). */
fun summaryUrlFromWakeUrl(wakeUrl: String): String? =
  if (wakeUrl.endsWith("/wake")) wakeUrl.removeSuffix("/wake") + "/summary" else null

/** Parse the summary JSON. Returns null (not throws) on any bad
 *  shape so the caller can fall back to the generic banner. */
fun parsePushSummary(body: String): PushSummary? = try {
  // Missing keys or a non-object body throw JSONException, caught below.
  val json = JSONObject(body)
  PushSummary(
    unreadMessages = json.getInt("unreadMessages"),
    messageSenders = json.getJSONArray("messageSenders").toStringList(),
    pendingFriendRequests = json.getInt("pendingFriendRequests"),
    friendRequesters = json.getJSONArray("friendRequesters").toStringList(),
    otherNotifications = json.getInt("otherNotifications"),
  )
} catch (_: JSONException) {
  null
} catch (_: ClassCastException) {
  // Caught alongside JSON errors so no body shape can crash the push receive path.
  null
}

private fun JSONArray.toStringList(): List<String> =
  (0 until length()).map { getString(it) }

/** Map a summary fetch result to the banner to post. Null when the fetch failed,
 *  returned a non-200 or an unparseable body, or when the summary has nothing
 *  worth waking the user for (0 messages AND 0 requests). */
fun resolveWakeNotification(fetcher: PushSummaryFetcher): ComposedWake? {
  val result = fetcher.fetch() ?: return null          // no session / bad url / network
  // Only exactly 200 is accepted; other 2xx codes also fall back.
  if (result.statusCode != 200) return null            // non-200 → fall back to generic
  val summary = parsePushSummary(result.body) ?: return null
  return PushSummaryComposer.compose(summary)
}
