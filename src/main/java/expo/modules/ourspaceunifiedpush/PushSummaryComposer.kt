/*
 * Turns a PushSummary into a ComposedWake with a fixed body, or null when neither unread messages
 * nor friend requests are positive. compose picks the combined, messages-only or requests-only
 * title by which counts are positive, and joinNames shows at most three sender names.
 */
package expo.modules.ourspaceunifiedpush

/** Builds the wake banner from an inbox summary.
 *  The title summarizes counts and sender/requester names only. */
object PushSummaryComposer {

  private const val BODY = "Tap to open VelreNex"

  fun compose(summary: PushSummary): ComposedWake? {
    val hasMessages = summary.unreadMessages > 0
    val hasRequests = summary.pendingFriendRequests > 0
    // Zero or negative counts are both treated as nothing to show, so they also give null.
    if (!hasMessages && !hasRequests) return null
    val title = when {
      hasMessages && hasRequests -> combinedLine(summary)
      hasMessages -> messagesLine(summary)
      else -> requestsLine(summary)
    }
    return ComposedWake(title, BODY)
  }

  private fun messagesLine(s: PushSummary): String {
    // The name is used only when there is one message and one name; for example, a count of 1 with
    // no names gives "1 new message".
    if (s.unreadMessages == 1 && s.messageSenders.size == 1) {
      return "New message from ${s.messageSenders[0]}"
    }
    val noun = if (s.unreadMessages == 1) "message" else "messages"
    val senders = joinNames(s.messageSenders, s.unreadMessages)
    val prefix = "${s.unreadMessages} new $noun"
    return if (senders != null) "$prefix from $senders" else prefix
  }

  private fun requestsLine(s: PushSummary): String {
    if (s.pendingFriendRequests == 1) {
      val requester = s.friendRequesters.firstOrNull()
      return if (requester != null) "Friend request from $requester" else "1 friend request"
    }
    return "${s.pendingFriendRequests} friend requests"
  }

  private fun combinedLine(s: PushSummary): String {
    val mNoun = if (s.unreadMessages == 1) "message" else "messages"
    val rNoun = if (s.pendingFriendRequests == 1) "request" else "requests"
    // This line leaves out names; for example, counts 2 and 1 give "2 new messages · 1 friend
    // request".
    return "${s.unreadMessages} new $mNoun · ${s.pendingFriendRequests} friend $rNoun"
  }

  private fun joinNames(names: List<String>, total: Int): String? {
    if (names.isEmpty()) return null
    val top = names.take(3)
    val list = when (top.size) {
      1 -> top[0]
      2 -> "${top[0]} and ${top[1]}"
      else -> "${top.dropLast(1).joinToString(", ")} and ${top.last()}"
    }
    // For example, names A, B, C, D with a total of 5 give "A, B and C and others"; when the total
    // equals the number of names shown, the suffix is left off.
    return if (total > top.size) "$list and others" else list
  }
}
