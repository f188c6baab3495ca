package expo.modules.ourspaceunifiedpush

/** Inbox summary fetched for a wake notification. */
data class PushSummary(
  val unreadMessages: Int,
  val messageSenders: List<String>,
  val pendingFriendRequests: Int,
  val friendRequesters: List<String>,
  val otherNotifications: Int,
)
