/*
 * Watches a chain's JSON-RPC endpoints for deposits to config.addresses and reports each deposit
 * through Listener. Live state is handled on the Scheduler's thread, except the volatile stopped
 * flag, which stop() sets directly. start, update and stop post their work to that thread, and
 * socket callbacks re-post onto it. A new head, whether from the HTTP tick or a newHeads
 * notification, goes to catchUp, which runs scanBlock for each block; each matching hash then goes
 * to handlePayment, which waits for the receipt, sums the native and token amounts, prices them
 * and emits a Payment. lastBlock advances only after a block scans without throwing, so a failure
 * retries that block on the next head.
 */
package expo.modules.paymentlistener

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.math.BigDecimal
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * Deposit detection for the configured addresses: native transfers in the
 * block body and ERC-20 Transfer logs.
 *
 * Detection:
 *  - cursor + backfill: catchUp walks lastBlock..head (capped) on every new head.
 *  - HTTP polling ~1s, all RPC endpoints round-robined on I/O failure.
 *  - optional WebSocket newHeads subscription with a heartbeat; falls back to
 *    HTTP polling after repeated socket failures.
 *  - cap of 20 blocks per catch-up; a failed block is retried next time from lastBlock.
 *  - receipt-wait for accurate token amounts: native value from the transaction,
 *    ERC-20 Transfer logs parsed from the receipt.
 *  - seen-set: a tx may match both the block body and a log — counted once.
 *  - per-tx claim across concurrent scan paths (PaymentClaims).
 */
class PaymentWatcher(
  private val context: Context,
  initial: ListenerConfig,
  private val listener: Listener,
  private val handler: Scheduler = HandlerScheduler(),
) {

  /**
   * Single worker queue: the watcher relies on tasks running one at a time in post order, so its
   * state needs no locking. removeCallbacks must be given the same Runnable instance, which is why
   * the periodic tasks are kept in fields.
   */
  interface Scheduler {
    fun post(task: Runnable)
    fun postDelayed(task: Runnable, delayMs: Long)
    fun removeCallbacks(task: Runnable)
    fun quit()
  }

  /**
   * Default Scheduler backed by a dedicated HandlerThread that starts at construction; quitSafely
   * lets messages already due run and discards delayed ones.
   */
  class HandlerScheduler : Scheduler {
    private val thread = HandlerThread("PelmeTixPaymentWatcher").apply { start() }
    private val handler = Handler(thread.looper)
    override fun post(task: Runnable) {
      handler.post(task)
    }

    override fun postDelayed(task: Runnable, delayMs: Long) {
      handler.postDelayed(task, delayMs)
    }

    override fun removeCallbacks(task: Runnable) {
      handler.removeCallbacks(task)
    }

    override fun quit() {
      thread.quitSafely()
    }
  }

  /**
   * money and phrase are null when the USD value or the exchange rate cannot be found; an unlisted
   * payment also carries both as null.
   */
  data class Payment(
    val hash: String,
    val chainKey: String,
    val blockNumber: Long,
    val money: String?,
    val phrase: Phrase?,
    val unlisted: Boolean = false,
  )

  /**
   * Both callbacks run on the watcher's worker thread, not on the caller's thread.
   */
  interface Listener {
    fun onPayment(payment: Payment)
    fun onStatus(status: String)
  }

  // --- tunables ---------------------------------------------------------------
  private val httpIntervalMs = 1_000L
  /**
   * Number of consecutive socket drops after which the HTTP loop starts alongside the continuing
   * reconnect attempts.
   */
  private val httpAfterFailures = 3
  /**
   * catchUp treats a cursor more than this many blocks beyond head as invalid and restarts just
   * below head.
   */
  private val resyncAhead = 1_000L
  /**
   * Each call scans at most this many blocks, ending at head; older unscanned blocks are skipped,
   * not queued.
   */
  private val maxCatchUp = 20L
  private val heartbeatMs = 20_000L
  /**
   * A heartbeat reply cancels the pending timeout; without a reply the socket is dropped this long
   * after the probe.
   */
  private val heartbeatTimeoutMs = 10_000L
  /**
   * Caps the reconnect delay: 1 s doubled on each attempt would reach 32 s at the sixth attempt,
   * which is cut to 30 s.
   */
  private val maxBackoffMs = 30_000L
  /**
   * Connect and read timeout, in ms, for the price and FX fetches, which run inline while a
   * payment is handled.
   */
  private val priceTimeoutMs = 1_000
  /**
   * Six hours; when fxUrl is set, an FX rate older than this is fetched again.
   */
  private val rateMaxAgeMs = 6 * 60 * 60 * 1000L

  /**
   * Used only for the WebSocket; RPC calls go through HttpURLConnection.
   */
  private val client by lazy {
    OkHttpClient.Builder()
      .readTimeout(0, TimeUnit.MILLISECONDS) // ws is long-lived
      .build()
  }

  /**
   * Replaced as a whole by update(); methods read it again on each call, so a change applies from
   * the next block.
   */
  private var config: ListenerConfig = initial

  // --- live state (handler-thread only) ---------------------------------------
  @Volatile private var stopped = true
  /**
   * Last value passed to onStatus, used to suppress repeats.
   */
  private var status = "off"
  /**
   * Highest block fully scanned. Null means there is no cursor, and catchUp then starts at the
   * current head.
   */
  private var lastBlock: Long? = null
  /**
   * Insertion-ordered so the oldest hash can be evicted once the set grows past 2000 entries.
   */
  private val seen = LinkedHashSet<String>()
  /**
   * Incremented on each endpoint failure and taken modulo the endpoint count, so the next call
   * starts at the endpoint after the one that failed.
   */
  private var rpcIndex = 0
  /**
   * One counter serves socket requests and HTTP bodies; starting at 1 keeps 0 free to mean "no id"
   * in onSocketMessage.
   */
  private var nextId = 1
  /**
   * -1 until the first request of each kind is sent; replies are matched by comparing their id
   * against these fields.
   */
  private var subscribeId = -1
  private var heartbeatId = -1

  // foreground HTTP loop
  private var httpRunning = false
  /**
   * Consecutive failed ticks; any successful eth_blockNumber resets it.
   */
  private var httpFailures = 0

  // websocket
  private var socket: WebSocket? = null
  /**
   * Set from the eth_subscribe reply; while it is non-null the HTTP loop leaves the status alone.
   */
  private var subscriptionId: String? = null
  /**
   * Consecutive socket drops since the last confirmed subscription; it drives the backoff and the
   * HTTP fallback.
   */
  private var wsAttempts = 0

  // prices, seeded from the config and refreshed from the price APIs
  private var nativeUsd: Double? = initial.nativeUsd
  /**
   * Copied into a mutable map so fetched prices can be cached without touching the config.
   */
  private val tokenUsd: MutableMap<String, Double> = initial.tokenUsd.toMutableMap()
  private var rate: Double? = initial.rate
  /**
   * Time in ms when the rate was obtained, compared against rateMaxAgeMs.
   */
  private var rateAt: Long = initial.ratesAt
  /**
   * Token decimals looked up on chain; entries in config.announceDecimals take precedence over
   * this cache.
   */
  private val decimals = mutableMapOf<String, Int>()

  // ==================== Lifecycle ============================================

  fun start() = handler.post {
    // A repeated start is ignored while the watcher is running.
    if (!stopped) return@post
    stopped = false
    begin()
  }

  /**
   * New prices overwrite the cached ones, and an absent price keeps the cached value; rateAt moves
   * only together with a new rate. A network change while running restarts from the cursor saved
   * for the new chainKey.
   */
  fun update(next: ListenerConfig) = handler.post {
    val networkChanged = next.chainKey != config.chainKey ||
      next.rpcUrls != config.rpcUrls || next.wsUrl != config.wsUrl
    config = next
    next.nativeUsd?.let { nativeUsd = it }
    tokenUsd.putAll(next.tokenUsd)
    next.rate?.let {
      rate = it
      rateAt = next.ratesAt
    }
    if (networkChanged && !stopped) {
      teardown()
      lastBlock = null // fresh network → starting block applies again
      begin()
    }
  }

  /**
   * stopped is set at once on the calling thread, so running loops see it at their next check;
   * teardown and quit then run in order on the worker.
   */
  fun stop() {
    stopped = true
    handler.post {
      teardown()
      setStatus("off")
      handler.quit()
    }
  }

  /**
   * Restores the cursor persisted for this chain, then uses the socket when wsUrl is set and
   * polling otherwise.
   */
  private fun begin() {
    lastBlock = ListenerPrefs.lastBlock(context, config.chainKey)
    if (config.wsUrl != null) connectWs() else startHttp()
  }

  /**
   * Cancels every scheduled task and the socket; resetting wsAttempts makes the next connect
   * report "connecting" rather than "reconnecting".
   */
  private fun teardown() {
    stopHttp()
    handler.removeCallbacks(connectRunnable)
    handler.removeCallbacks(heartbeatRunnable)
    handler.removeCallbacks(heartbeatTimeoutRunnable)
    socket?.cancel()
    socket = null
    subscriptionId = null
    wsAttempts = 0
  }

  private fun setStatus(next: String) {
    if (status == next) return
    status = next
    listener.onStatus(next)
  }

  // ==================== HTTP loop ============================================

  private fun startHttp() {
    // The guard keeps a single chain of ticks; a second post would double the polling rate.
    if (httpRunning || stopped) return
    httpRunning = true
    // Leaves a "reconnecting" status from the socket path in place.
    if (status == "off") setStatus("connecting")
    handler.post(httpTick)
  }

  private fun stopHttp() {
    httpRunning = false
    handler.removeCallbacks(httpTick)
  }

  /**
   * Each run polls the head, scans up to it, then reschedules itself. A scan error from catchUp
   * lands in the same catch as a network error and counts as a failure.
   */
  private val httpTick = object : Runnable {
    override fun run() {
      if (stopped || !httpRunning) return
      try {
        val head = hexToLong(rpc("eth_blockNumber", JSONArray()))
        httpFailures = 0
        // While a subscription is live, the socket path owns the status.
        if (subscriptionId == null) setStatus("live-http")
        if (head != null) catchUp(head)
      } catch (_: Exception) {
        httpFailures++
        // brief disconnection doesn't flicker the indicator; only surface a
        // sustained outage (the loop keeps retrying regardless)
        if (httpFailures >= 5 && subscriptionId == null) setStatus("reconnecting")
      }
      // Rescheduled after the work, so a slow scan delays the next poll instead of overlapping it.
      if (httpRunning && !stopped) handler.postDelayed(this, httpIntervalMs)
    }
  }

  // ==================== WebSocket (optional fast path) =======================

  private val connectRunnable = Runnable { connectWs() }

  /**
   * Every socket callback moves onto the worker and checks identity against socket, so events from
   * a replaced or dropped socket are ignored.
   */
  private fun connectWs() {
    if (stopped) return
    // Without wsUrl, for example after update() removed it, the watcher falls back to polling.
    val url = config.wsUrl ?: return startHttp()
    // While the HTTP fallback runs, its status is left untouched.
    if (!httpRunning) setStatus(if (wsAttempts > 0) "reconnecting" else "connecting")
    val request = Request.Builder().url(url).build()
    socket = client.newWebSocket(
      request,
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          handler.post {
            if (socket !== webSocket) return@post
            // The returned id is recorded so the subscription reply can be recognised in
            // onSocketMessage.
            subscribeId = send(webSocket, "eth_subscribe", JSONArray().put("newHeads"))
          }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          handler.post { if (socket === webSocket) onSocketMessage(webSocket, text) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          // drop() ignores any socket that is no longer the current one.
          handler.post { drop(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          handler.post { drop(webSocket) }
        }
      },
    )
  }

  /**
   * Sends a request without waiting; the returned id is the only way to pair the request with its
   * reply.
   */
  private fun send(sock: WebSocket, method: String, params: JSONArray): Int {
    val id = nextId++
    sock.send(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
    return id
  }

  private fun onSocketMessage(sock: WebSocket, text: String) {
    val msg = try {
      JSONObject(text)
    } catch (_: Exception) {
      return
    }
    // Notifications carry no id. 0 is never a request id, and unlike -1 it cannot match a request
    // that was not sent yet, so a notification is never taken for a reply.
    val id = msg.optInt("id", 0)

    // Subscription confirmed: the socket takes over, polling stops and heartbeats begin. One HTTP
    // head fetch then scans the blocks missed while connecting.
    if (id == subscribeId && msg.has("result")) {
      subscriptionId = msg.optString("result")
      wsAttempts = 0
      // the ws is the fast path; the HTTP loop is the safety net
      stopHttp()
      setStatus("live-ws")
      handler.removeCallbacks(heartbeatRunnable)
      handler.postDelayed(heartbeatRunnable, heartbeatMs)
      try {
        val head = hexToLong(rpc("eth_blockNumber", JSONArray()))
        if (head != null) catchUp(head)
      } catch (_: Exception) {
      }
      return
    }
    // A subscribe reply without a result drops the socket and goes through the backoff path.
    if (id == subscribeId) {
      drop(sock)
      return
    }
    if (id == heartbeatId) {
      handler.removeCallbacks(heartbeatTimeoutRunnable)
      return
    }
    // Anything that is not a notification for the current subscription is ignored.
    if (msg.optString("method") != "eth_subscription") return
    val params = msg.optJSONObject("params") ?: return
    if (params.optString("subscription") != subscriptionId) return
    val number = hexToLong(params.optJSONObject("result")?.optString("number"))
    if (number != null) {
      // Errors are swallowed; the cursor stays where it is and the next head retries the scan.
      try {
        catchUp(number)
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Sends eth_blockNumber every heartbeatMs and arms the timeout; only the reply's id is checked,
   * not its content.
   */
  private val heartbeatRunnable = object : Runnable {
    override fun run() {
      val sock = socket ?: return
      heartbeatId = send(sock, "eth_blockNumber", JSONArray())
      handler.postDelayed(heartbeatTimeoutRunnable, heartbeatTimeoutMs)
      handler.postDelayed(this, heartbeatMs)
    }
  }

  private val heartbeatTimeoutRunnable = Runnable {
    socket?.let { drop(it) }
  }

  /**
   * The single teardown path for a socket. Example: on the third drop the delay is 4000 ms scaled
   * by a random factor in 0.8..1.2, giving 3200 to 4800 ms. With httpAfterFailures at 3, that drop
   * also starts polling while reconnects continue.
   */
  private fun drop(sock: WebSocket) {
    if (socket !== sock) return
    socket = null
    subscriptionId = null
    handler.removeCallbacks(heartbeatRunnable)
    handler.removeCallbacks(heartbeatTimeoutRunnable)
    sock.cancel()
    // After stop(), no reconnect is scheduled.
    if (stopped) return
    wsAttempts++
    if (wsAttempts >= httpAfterFailures) startHttp() else setStatus("reconnecting")
    val backoff = min(maxBackoffMs.toDouble(), 1000.0 * 2.0.pow((wsAttempts - 1).toDouble()))
    handler.postDelayed(connectRunnable, (backoff * (0.8 + Math.random() * 0.4)).toLong())
  }

  // ==================== Scanning =============================================

  // a failing block throws; the next call resumes from lastBlock
  private fun catchUp(head: Long) {
    // Example: with lastBlock 100 and head 130, first = max(101, 130 - 19) = 111, so blocks
    // 101..110 are never scanned. With lastBlock 125 and head 130, blocks 126..130 are scanned.
    var last = lastBlock ?: (head - 1).also { lastBlock = it } // start at current head — no history
    if (last > head + resyncAhead) { // cursor far ahead of the chain head → resync
      last = head - 1
      lastBlock = last
    }
    val first = maxOf(last + 1, head - (maxCatchUp - 1))
    if (first > head) return
    // Each block is persisted right after it scans. An exception leaves lastBlock at the previous
    // block and propagates to the caller.
    for (number in first..head) {
      // A stop() during the loop ends the scan after the current block.
      if (stopped) break
      scanBlock(number)
      lastBlock = number
      ListenerPrefs.saveLastBlock(context, config.chainKey, number)
    }
  }

  /**
   * Gathers candidate hashes from two sources: body transactions sending positive value to a
   * watched address, and Transfer logs whose recipient topic is a watched address. It throws when
   * the block is not served yet, so catchUp retries it.
   */
  private fun scanBlock(n: Long) {
    val addresses = config.addresses
    val hex = "0x" + n.toString(16)
    val block = rpc("eth_getBlockByNumber", JSONArray().put(hex).put(true)) as? JSONObject
      ?: throw IOException("block $n not available yet")
    val logsResult = rpc(
      "eth_getLogs",
      JSONArray().put(
        JSONObject()
          .put("fromBlock", hex)
          .put("toBlock", hex)
          .put("topics", JSONArray().put(TRANSFER_TOPIC).put(JSONObject.NULL).put(JSONArray(addresses.map { toTopic(it) }))),
      ),
    )

    // block-body matches: tx hash -> body tx (null: log-only match)
    val found = LinkedHashMap<String, JSONObject?>()
    val txs = block.optJSONArray("transactions") ?: JSONArray()
    for (i in 0 until txs.length()) {
      val tx = txs.optJSONObject(i) ?: continue
      // This check matches only if config.addresses holds lowercase, 0x-prefixed addresses.
      if (tx.optString("to").lowercase() !in addresses) continue
      if (hexToBig(tx.optString("value")).signum() <= 0) continue
      found[tx.optString("hash").lowercase()] = tx
    }
    // ERC-20 logs to deposit addresses: the Transfer-to-address topic filter
    // above already restricts this to value sent TO us
    val logs = logsResult as? JSONArray ?: JSONArray()
    for (i in 0 until logs.length()) {
      val log = logs.optJSONObject(i) ?: continue
      val hash = log.optString("transactionHash").lowercase()
      // A hash already found in the body keeps its body tx; a log-only hash maps to null, so
      // handlePayment fetches the transaction.
      if (hash.isNotEmpty() && !found.containsKey(hash)) found[hash] = null
    }

    for ((hash, blockTx) in found) {
      // A hash handled on an earlier scan is skipped.
      if (!seen.add(hash)) continue
      if (seen.size > 2000) seen.remove(seen.first()) // drop the oldest entry
      // on failure release the claim and forget the hash so the block's
      // retry handles this transaction again
      try {
        handlePayment(hash, n, blockTx)
      } catch (e: Exception) {
        PaymentClaims.release(context, hash)
        seen.remove(hash)
        throw e
      }
    }
  }

  // ==================== Payment handling =====================================

  private fun handlePayment(hash: String, blockNumber: Long, blockTx: JSONObject?) {
    // The claim is shared across scan paths; when it is refused, this transaction is left to the
    // path that holds it.
    if (!PaymentClaims.claim(context, hash)) return

    // receipt-wait for accurate token amounts, aggregating logs per token
    var receipt = rpc("eth_getTransactionReceipt", JSONArray().put(hash)) as? JSONObject
    // Two more tries after the first, 800 ms apart, so the worker thread can sleep for about 1.6 s
    // in total.
    var extraWaits = 2
    while (receipt == null && extraWaits-- > 0) {
      Thread.sleep(800)
      receipt = rpc("eth_getTransactionReceipt", JSONArray().put(hash)) as? JSONObject
    }
    if (receipt == null) {
      // not served yet → release the claim and throw, so the block is scanned again
      PaymentClaims.release(context, hash)
      throw IOException("receipt for $hash not available yet")
    }
    // A receipt without success status returns while still holding the claim, so the hash is not
    // reported.
    if (receipt.optString("status") != "0x1") return // failed transaction

    val addresses = config.addresses
    val amounts = mutableListOf<Pair<String?, BigDecimal>>() // token address|null=native -> amount
    // A log-only match has no body tx, so the transaction is fetched by hash.
    val tx = blockTx ?: rpc("eth_getTransactionByHash", JSONArray().put(hash)) as? JSONObject
    if (tx != null && tx.optString("to").lowercase() in addresses) {
      val value = hexToBig(tx.optString("value"))
      // The native value is shifted 18 places: 0x16345785d8a0000 (10^17) becomes 0.1.
      if (value.signum() > 0) amounts.add(null to BigDecimal(value).movePointLeft(18))
    }
    val perToken = mutableMapOf<String, BigInteger>()
    val logs = receipt.optJSONArray("logs")
    if (logs != null) {
      for (i in 0 until logs.length()) {
        val log = logs.optJSONObject(i) ?: continue
        val topics = log.optJSONArray("topics") ?: continue
        // Only Transfer logs with three topics are counted; the amount is read from the log's
        // data.
        if (topics.length() != 3) continue
        if (topics.optString(0).lowercase() != TRANSFER_TOPIC) continue
        // recipient = last 20 bytes of topics[2]
        val to = topics.optString(2).takeLast(40).lowercase()
        if ("0x$to" in addresses) {
          val token = log.optString("address").lowercase()
          // Several transfers of the same token to watched addresses within one transaction are
          // summed.
          perToken[token] = (perToken[token] ?: BigInteger.ZERO).add(hexToBig(log.optString("data")))
        }
      }
    }
    if (amounts.isEmpty() && perToken.isEmpty()) return // nothing paid this address
    for ((token, raw) in perToken) {
      // Unannounced tokens never get a decimals lookup. They make the payment unlisted only when
      // no announced amount remains.
      if (config.isAnnounced(token)) amounts.add(token to BigDecimal(raw).movePointLeft(decimalsOf(token)))
    }

    // enabled-list filter (non-announced only → unlisted payment)
    val announced = amounts.filter { config.isAnnounced(it.first) }
    if (announced.isEmpty()) {
      listener.onPayment(Payment(hash, config.chainKey, blockNumber, null, null, unlisted = true))
      return
    }

    // A currency saved in ListenerPrefs takes precedence over the config's currency.
    val currency = ListenerPrefs.currency(context) ?: config.currency
    val cur = config.currencyOf(currency)
    val usd = valueUsd(announced)
    val rateNow = currentRate(cur)
    // Example: 25.0 USD at a rate of 110.0 gives 2750.0. A missing price or rate leaves money and
    // phrase null, but the payment is still reported.
    val local = if (usd != null && rateNow != null) usd * rateNow else null

    Log.i(
      LOG_TAG,
      "$hash ${announced.joinToString("; ") { "${it.first ?: "native"} amount=${it.second.toPlainString()}" }} usd=$usd rate=$rateNow $cur=$local",
    )
    listener.onPayment(
      Payment(
        hash = hash,
        chainKey = config.chainKey,
        blockNumber = blockNumber,
        money = local?.let { Announcement.money(it, config.symbolFor(cur), config.bengaliNumbers) },
        phrase = local?.let { Announcement.phrase(it, config.templateFor(cur)) },
      ),
    )
  }

  // ==================== Pricing (only runs on a real payment) ================

  private fun valueUsd(parts: List<Pair<String?, BigDecimal>>): Double? {
    // Sums amount times price over all parts; a single missing or non-finite price makes the total
    // null rather than a partial sum.
    var usd = 0.0
    for ((address, amount) in parts) {
      val price = (if (address == null) nativePrice() else tokenPrice(address)) ?: return null
      if (!price.isFinite()) return null
      usd += amount.toDouble() * price
    }
    return usd
  }

  private fun nativePrice(): Double? {
    // With a price API, every call fetches again; on failure it returns the last cached value,
    // which may be the config's seed.
    val api = config.priceApi ?: return nativeUsd
    try {
      val stats = httpGetJson("$api/stats", priceTimeoutMs)
      stats.optString("coin_price").toDoubleOrNull()?.takeIf { it.isFinite() }?.let { nativeUsd = it }
    } catch (_: Exception) {
    }
    return nativeUsd
  }

  private fun tokenPrice(contract: String): Double? {
    // Same fallback as nativePrice, with the cache keyed by contract address.
    val api = config.priceApi ?: return tokenUsd[contract]
    try {
      val info = httpGetJson("$api/tokens/$contract", priceTimeoutMs)
      info.optString("exchange_rate").toDoubleOrNull()?.takeIf { it.isFinite() }?.let { tokenUsd[contract] = it }
    } catch (_: Exception) {
    }
    return tokenUsd[contract]
  }

  private fun currentRate(currency: String): Double? {
    // USD needs no conversion.
    if (currency == "USD") return 1.0
    val fxUrl = config.fxUrl ?: return rate
    // refresh only when missing or stale
    if (rate == null || System.currentTimeMillis() - rateAt > rateMaxAgeMs) {
      try {
        val data = httpGetJson(fxUrl, priceTimeoutMs)
        // A zero, negative or non-finite rate is ignored, which keeps the previous rate and its
        // timestamp.
        val bdt = data.optJSONObject("rates")?.optDouble("BDT")?.takeIf { it.isFinite() && it > 0 }
        if (bdt != null) {
          rate = bdt
          rateAt = System.currentTimeMillis()
        }
      } catch (_: Exception) {
      }
    }
    return rate
  }

  /**
   * Looks up the config override first, then the cache, then an eth_call. The result is cached,
   * including the default 18 on failure, so each token is queried on chain at most once per
   * watcher.
   */
  private fun decimalsOf(contract: String): Int {
    config.announceDecimals[contract.lowercase()]?.let { return it }
    decimals[contract]?.let { return it }
    var value = 18 // default when the token doesn't answer decimals()
    try {
      val result = rpc(
        "eth_call",
        JSONArray().put(JSONObject().put("to", contract).put("data", "0x313ce567")).put("latest"),
      )
      // An answer outside 0..36 keeps the default of 18.
      hexToBig(result as? String).toInt().takeIf { it in 0..36 }?.let { value = it }
    } catch (_: Exception) {
    }
    decimals[contract] = value
    return value
  }

  // ==================== JSON-RPC over HTTP ===================================

  @Throws(Exception::class)
  private fun rpc(method: String, params: JSONArray): Any? {
    // Tries each endpoint once, starting at rpcIndex. Only an IOException moves on to the next
    // endpoint, so an RpcError or a JSON parse error is thrown at once. An empty list throws "no
    // endpoint".
    val endpoints = config.rpcUrls
    var lastError: IOException? = null
    for (i in endpoints.indices) {
      // rpcIndex stays on the last endpoint that worked, so later calls start there.
      val endpoint = endpoints[rpcIndex % endpoints.size]
      try {
        return rpcAt(endpoint, method, params)
      } catch (e: IOException) {
        lastError = e
        rpcIndex++
      }
    }
    throw lastError ?: IOException("no endpoint")
  }

  @Throws(Exception::class)
  private fun rpcAt(endpoint: String, method: String, params: JSONArray): Any? {
    // HTTP request ids come from the same counter as socket ids.
    val body = JSONObject()
      .put("jsonrpc", "2.0").put("id", nextId++).put("method", method).put("params", params)
    val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 5000
      readTimeout = 8000
      doOutput = true
      setRequestProperty("content-type", "application/json")
    }
    try {
      connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      // A non-2xx response counts as an IOException, so it moves rpc on to the next endpoint.
      if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
      val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      val json = JSONObject(text)
      json.optJSONObject("error")?.let {
        throw RpcError(it.optString("message", "RPC error"))
      }
      // A JSON null result becomes Kotlin null, which callers treat as "not available yet".
      return json.opt("result").takeIf { it != JSONObject.NULL }
    } finally {
      connection.disconnect()
    }
  }

  @Throws(Exception::class)
  private fun httpGetJson(url: String, timeoutMs: Int): JSONObject {
    // Plain GET for the price and FX lookups, with a single attempt and no endpoint rotation.
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = timeoutMs
      readTimeout = timeoutMs
      setRequestProperty("Accept", "application/json")
    }
    try {
      if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
      val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
      return JSONObject(text)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * Not an IOException, so rpc does not try another endpoint for it.
   */
  private class RpcError(message: String) : Exception(message)

  companion object {
    private const val LOG_TAG = "PelmeTixPayment"

    const val TRANSFER_TOPIC = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"

    /**
     * Left-pads an address to a 32-byte topic: 0xAbC becomes 0x, then 61 zeros, then abc.
     */
    fun toTopic(address: String): String =
      "0x" + address.lowercase().removePrefix("0x").padStart(64, '0')

    /**
     * Returns null for non-strings and for hex that is unparseable or beyond the Long range.
     */
    fun hexToLong(value: Any?): Long? =
      (value as? String)?.removePrefix("0x")?.toLongOrNull(16)

    /**
     * Missing, empty or malformed hex reads as zero, which the callers treat as "no value".
     */
    fun hexToBig(value: String?): BigInteger {
      val hex = value?.removePrefix("0x").orEmpty()
      if (hex.isEmpty()) return BigInteger.ZERO
      return try {
        BigInteger(hex, 16)
      } catch (_: NumberFormatException) {
        BigInteger.ZERO
      }
    }
  }
}
