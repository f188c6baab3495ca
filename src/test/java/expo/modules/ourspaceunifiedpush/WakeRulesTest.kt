/*
 * Checks the pure rules the wake service combines, with no Android or network: the SSE line
 * parser, the reconnect backoff, the banner composer, and summary parsing and fetching. Each test
 * feeds fixed input and compares exact output.
 */
package expo.modules.ourspaceunifiedpush

import expo.modules.ourspaceunifiedpush.WakeSseParser.Signal.HEARTBEAT
import expo.modules.ourspaceunifiedpush.WakeSseParser.Signal.NONE
import expo.modules.ourspaceunifiedpush.WakeSseParser.Signal.WAKE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the wake jobs rest on. */
class WakeRulesTest {
  @Test
  fun `the SSE parser classifies whole lines only, across chunks and with CRLF`() {
    val parser = WakeSseParser()
    // "da" is an incomplete line, so it is held back and yields nothing.
    assertEquals(emptyList<WakeSseParser.Signal>(), parser.feed("da"))
    // "data: 1" completes as WAKE and the blank line as NONE; the trailing ":" waits for the next
    // chunk.
    assertEquals(listOf(WAKE, NONE), parser.feed("ta: 1\r\n\r\n:"))
    // ": ping" completes as HEARTBEAT; "event: x" counts as NONE.
    assertEquals(listOf(HEARTBEAT, NONE), parser.feed(" ping\nevent: x\n"))
  }

  @Test
  fun `the backoff doubles to its cap, jitters down by at most half, and resets`() {
    var random = 0.0
    // Jitter comes from the injected random, so each delay can be predicted.
    val backoff = WakeBackoff(random = { random })
    assertEquals(listOf(1_000L, 2_000L, 4_000L), List(3) { backoff.nextDelayMs() })
    // After 13 calls the doubling would pass 300000 (1000·2^9 = 512000), so the delay is capped.
    repeat(10) { backoff.nextDelayMs() }
    assertEquals(300_000L, backoff.nextDelayMs())
    random = 0.999
    // 300000 less 0.999 of half: 300000 − 149850 = 150150.
    assertEquals(150_150L, backoff.nextDelayMs())
    backoff.reset()
    random = 0.5
    // Reset returns to 1000; 0.5 of half takes off 250, giving 750.
    assertEquals(750L, backoff.nextDelayMs())
  }

  private fun summary(messages: Int, senders: List<String>, requests: Int = 0, requesters: List<String> = emptyList()) =
    PushSummary(messages, senders, requests, requesters, otherNotifications = 0)

  @Test
  fun `the banner title names senders and requesters from the summary`() {
    assertEquals(ComposedWake("New message from ana", "Tap to open VelreNex"), PushSummaryComposer.compose(summary(1, listOf("ana"))))
    // Three senders are named, then "and others".
    assertEquals(
      "5 new messages from ana, ben and cy and others",
      PushSummaryComposer.compose(summary(5, listOf("ana", "ben", "cy", "dee")))!!.title,
    )
    assertEquals("Friend request from eve", PushSummaryComposer.compose(summary(0, emptyList(), 1, listOf("eve")))!!.title)
    // Several requests show only the count, not the requester.
    assertEquals("3 friend requests", PushSummaryComposer.compose(summary(0, emptyList(), 3, listOf("eve")))!!.title)
    assertEquals("2 new messages · 1 friend request", PushSummaryComposer.compose(summary(2, listOf("ana"), 1, listOf("eve")))!!.title)
    // Nothing pending gives no banner.
    assertNull(PushSummaryComposer.compose(summary(0, emptyList())))
  }

  @Test
  fun `a bad summary, a wake URL without wake, or a non-200 answer give no composed banner`() {
    // A summary missing required fields is rejected as well as non-JSON.
    assertNull(parsePushSummary("""{"unreadMessages":1}"""))
    assertNull(parsePushSummary("not json"))
    assertNull(summaryUrlFromWakeUrl("https://api.example/stream"))
    assertEquals("https://api.example/summary", summaryUrlFromWakeUrl("https://api.example/wake"))

    val body = """{"unreadMessages":1,"messageSenders":["ana"],"pendingFriendRequests":0,"friendRequesters":[],"otherNotifications":0}"""
    // Every fetcher answers the same full body, so only the status differs between the two cases.
    fun answering(status: Int) = object : PushSummaryFetcher {
      override fun fetch() = SummaryHttpResult(status, body)
    }
    assertTrue(resolveWakeNotification(answering(200)) != null)
    assertNull(resolveWakeNotification(answering(401)))
  }
}
