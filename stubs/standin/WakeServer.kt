// Stand-in for the app's server (the wake stream and the inbox summary), listening on
// 127.0.0.1 on a port of its choosing. It holds an inbox of messages and the bearer token it
// issued: GET /wake streams ":" heartbeat comments and one "data:" line for each message added
// to the inbox while the stream is open; GET /summary answers the inbox's count and senders at
// that moment (it holds no friend requests or other notifications); any other token, or the
// issued one once revoked, gets 401.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class WakeServer : AutoCloseable {
  private val lock = Object()

  /** The sender of each message, in arrival order. */
  private val inbox = mutableListOf<String>()
  @Volatile private var revoked = false
  @Volatile private var closed = false
  private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  /** The bearer token this server issued and accepts. */
  val token: String = UUID.randomUUID().toString()

  /** Wake streams open now. */
  val openStreams = AtomicInteger()

  val wakeUrl: String get() = "http://127.0.0.1:${server.address.port}/wake"

  init {
    server.executor = executor
    server.createContext("/wake") { if (authorized(it)) stream(it) }
    server.createContext("/summary") { if (authorized(it)) summary(it) }
    server.start()
  }

  fun addMessage(from: String) = synchronized(lock) {
    inbox += from
    lock.notifyAll()
  }

  /** From now on the token is refused, and open wake streams end. */
  fun revokeToken() {
    revoked = true
    synchronized(lock) { lock.notifyAll() }
  }

  override fun close() {
    closed = true
    synchronized(lock) { lock.notifyAll() }
    server.stop(0)
    executor.shutdownNow()
  }

  private fun authorized(exchange: HttpExchange): Boolean {
    if (!revoked && exchange.requestHeaders.getFirst("Authorization") == "Bearer $token") return true
    exchange.sendResponseHeaders(401, -1)
    exchange.close()
    return false
  }

  private fun stream(exchange: HttpExchange) {
    exchange.responseHeaders.set("Content-Type", "text/event-stream")
    exchange.sendResponseHeaders(200, 0)
    var sent = synchronized(lock) { inbox.size }
    openStreams.incrementAndGet()
    try {
      exchange.responseBody.use { out ->
        var chunk = ":\n"
        while (!revoked && !closed) {
          out.write(chunk.toByteArray())
          out.flush()
          val items = synchronized(lock) {
            if (inbox.size == sent) lock.wait(HEARTBEAT_MS)
            inbox.subList(sent, inbox.size).toList()
          }
          sent += items.size
          chunk = if (items.isEmpty()) ":\n" else items.joinToString("") { "data: message\n\n" }
        }
      }
    } catch (_: IOException) {
      // The client went away.
    } finally {
      openStreams.decrementAndGet()
    }
  }

  private fun summary(exchange: HttpExchange) {
    val body = synchronized(lock) {
      JSONObject()
        .put("unreadMessages", inbox.size)
        .put("messageSenders", JSONArray(inbox.distinct()))
        .put("pendingFriendRequests", 0)
        .put("friendRequesters", JSONArray())
        .put("otherNotifications", 0)
        .toString()
        .toByteArray()
    }
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }

  private companion object {
    const val HEARTBEAT_MS = 5_000L
  }
}
