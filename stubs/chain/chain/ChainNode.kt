// Stand-in for the chain's JSON-RPC node, its price API and the FX service (stubs/chain, test
// scope). Blocks live in memory and every answer is read from them: eth_blockNumber,
// eth_getBlockByNumber, eth_getLogs, eth_getTransactionReceipt, eth_getTransactionByHash, eth_call
// (decimals) over HTTPS and over a wss:// socket with eth_subscribe newHeads; GET /api/stats,
// /api/tokens/{contract} and /fx answer from values that a test sets. okhttp's mockwebserver
// serves it over TLS on localhost with a certificate that this run trusts.
package chain

import java.io.Closeable
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ChainNode : Closeable {
  /** One block: its transactions and the logs they emitted. */
  inner class Block(val number: Long) {
    val transactions = mutableListOf<JSONObject>()
    val logs = mutableListOf<JSONObject>()

    /** A native transfer of [wei] to [to]; returns its hash. */
    fun transfer(to: String, wei: BigInteger): String = add(to, wei)

    /** An ERC-20 Transfer of [amount] base units of [token] to [to]; returns its hash. */
    fun tokenTransfer(token: String, to: String, amount: BigInteger): String {
      val hash = add(token, BigInteger.ZERO)
      logs += JSONObject()
        .put("address", token)
        .put("topics", JSONArray().put(TRANSFER_TOPIC).put(topic(SENDER)).put(topic(to)))
        .put("data", hex(amount))
        .put("blockNumber", hex(number))
        .put("transactionHash", hash)
      return hash
    }

    private fun add(to: String, wei: BigInteger): String {
      val hash = "0x%064x".format(++txCount)
      transactions += JSONObject().put("hash", hash).put("from", SENDER).put("to", to).put("value", hex(wei))
        .put("blockNumber", hex(number))
      return hash
    }

    fun json() = JSONObject().put("number", hex(number)).put("transactions", JSONArray(transactions))
  }

  private val blocks = mutableListOf(Block(0))
  private var txCount = 0L
  private val subscriptions = CopyOnWriteArrayList<Pair<WebSocket, String>>()
  private val server = MockWebServer()

  /** Contract → its decimals(), answered by eth_call. */
  val decimals = ConcurrentHashMap<String, Int>()
  /** The price API's coin_price, and its exchange_rate per contract. */
  @Volatile var coinPrice: String? = null
  val tokenRates = ConcurrentHashMap<String, String>()
  /** The FX service's rates.BDT. */
  @Volatile var bdtRate: Double? = null
  /** The next this many receipt calls answer null, as while the block is served before its receipts. */
  @Volatile var lateReceipts = 0
  /** While false, the node refuses sockets. */
  @Volatile var socketsUp = true

  val rpcUrl get() = url("https", "/rpc")
  val wsUrl get() = url("wss", "/ws")
  val priceApi get() = url("https", "/api")
  val fxUrl get() = url("https", "/fx")

  init {
    server.useHttps(SERVER_TLS.sslSocketFactory(), false)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = respond(request)
    }
    server.start(InetAddress.getByName("localhost"), 0)
  }

  private fun url(scheme: String, path: String) = "$scheme://localhost:${server.port}$path"

  /** Adds a block filled by [fill] as the new head, tells the subscribers and returns its number. */
  fun mine(fill: Block.() -> Unit = {}): Long {
    val block = synchronized(this) { Block(blocks.size.toLong()).apply(fill).also { blocks += it } }
    for ((socket, id) in subscriptions) {
      // A notification carries only the new block's number, while a real node's newHeads sends the
      // full block header.
      val head = JSONObject().put("subscription", id).put("result", JSONObject().put("number", hex(block.number)))
      socket.send(JSONObject().put("jsonrpc", "2.0").put("method", "eth_subscription").put("params", head).toString())
    }
    return block.number
  }

  /** Closes every open socket and refuses new ones. */
  fun failSockets() {
    socketsUp = false
    subscriptions.forEach { it.first.close(1001, "going away") }
    subscriptions.clear()
  }

  override fun close() = server.shutdown()

  private fun respond(request: RecordedRequest): MockResponse {
    val path = request.path.orEmpty()
    return when {
      path == "/ws" && socketsUp -> MockResponse().withWebSocketUpgrade(SocketHandler())
      path == "/rpc" && request.method == "POST" -> {
        val call = JSONObject(request.body.readUtf8())
        json(reply(call.opt("id"), call.optString("method"), call.optJSONArray("params") ?: JSONArray()))
      }
      path == "/api/stats" && coinPrice != null -> json(JSONObject().put("coin_price", coinPrice))
      path.startsWith("/api/tokens/") -> tokenRates[path.substringAfterLast('/')]
        ?.let { json(JSONObject().put("exchange_rate", it)) } ?: MockResponse().setResponseCode(404)
      path == "/fx" && bdtRate != null -> json(JSONObject().put("rates", JSONObject().put("BDT", bdtRate)))
      else -> MockResponse().setResponseCode(503)
    }
  }

  private fun json(o: JSONObject) = MockResponse().addHeader("content-type", "application/json").setBody(o.toString())

  private fun reply(id: Any?, method: String, params: JSONArray): JSONObject {
    val reply = JSONObject().put("jsonrpc", "2.0").put("id", id)
    return try {
      reply.put("result", answer(method, params) ?: JSONObject.NULL)
    } catch (e: IllegalArgumentException) {
      reply.put("error", JSONObject().put("code", -32601).put("message", e.message))
    }
  }

  @Synchronized
  private fun answer(method: String, params: JSONArray): Any? = when (method) {
    "eth_blockNumber" -> hex(blocks.size - 1L)
    "eth_getBlockByNumber" -> blocks.getOrNull(number(params.getString(0)).toInt())?.json()
    "eth_getLogs" -> {
      val filter = params.getJSONObject(0)
      val range = number(filter.getString("fromBlock"))..number(filter.getString("toBlock"))
      val topics = filter.optJSONArray("topics") ?: JSONArray()
      // Only the block range and topics filter the logs. A filter's address field is ignored,
      // where a real node returns only logs from the named contracts.
      JSONArray(blocks.filter { it.number in range }.flatMap { it.logs }.filter { matches(it, topics) })
    }
    "eth_getTransactionByHash" -> blocks.flatMap { it.transactions }.find { it.getString("hash") == params.getString(0) }
    "eth_getTransactionReceipt" -> if (lateReceipts-- > 0) null else blocks.find { b -> b.transactions.any { it.getString("hash") == params.getString(0) } }
      ?.let { b ->
        JSONObject().put("status", "0x1").put("transactionHash", params.getString(0)).put("blockNumber", hex(b.number))
          .put("logs", JSONArray(b.logs.filter { it.getString("transactionHash") == params.getString(0) }))
      }
    "eth_call" -> {
      val call = params.getJSONObject(0)
      val value = decimals[call.getString("to")]
      // Only the decimals() selector is answered. Any other call comes back as an error, where a
      // real node would run the contract's code.
      require(call.optString("data") == DECIMALS && value != null) { "execution reverted" }
      "0x" + value.toString(16).padStart(64, '0')
    }
    else -> throw IllegalArgumentException("method not found: $method")
  }

  /** A log filter's topics: null matches anything, a string that topic, an array any of its topics. */
  private fun matches(log: JSONObject, topics: JSONArray): Boolean {
    val have = log.getJSONArray("topics")
    return (0 until topics.length()).all { i ->
      when (val want = topics.opt(i)) {
        null, JSONObject.NULL -> true
        is JSONArray -> (0 until want.length()).any { want.getString(it) == have.optString(i) }
        else -> want == have.optString(i)
      }
    }
  }

  private inner class SocketHandler : WebSocketListener() {
    override fun onMessage(webSocket: WebSocket, text: String) {
      val call = JSONObject(text)
      if (call.optString("method") == "eth_subscribe") {
        val id = "0x%x".format(subscriptions.size + 1)
        subscriptions += webSocket to id
        webSocket.send(JSONObject().put("jsonrpc", "2.0").put("id", call.opt("id")).put("result", id).toString())
      } else {
        webSocket.send(reply(call.opt("id"), call.optString("method"), call.optJSONArray("params") ?: JSONArray()).toString())
      }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      subscriptions.removeIf { it.first === webSocket }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      subscriptions.removeIf { it.first === webSocket }
    }
  }

  companion object {
    const val TRANSFER_TOPIC = "0xddf252ad1be2c89b69c2b068fc378daa952ba7f163c4a11628f55a4df523b3ef"
    const val SENDER = "0x00000000000000000000000000000000000000aa"
    private const val DECIMALS = "0x313ce567"

    private fun hex(n: Long) = "0x" + n.toString(16)
    private fun hex(n: BigInteger) = "0x" + n.toString(16)
    private fun number(hex: String) = hex.removePrefix("0x").toLong(16)
    private fun topic(address: String) = "0x" + address.removePrefix("0x").padStart(64, '0')

    private val CERTIFICATE = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val SERVER_TLS = HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build()

    init {
      // The run trusts the node's certificate: a trust store that the JVM's TLS reads.
      val file = File.createTempFile("chain-node", ".p12").apply { deleteOnExit() }
      KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("chain-node", CERTIFICATE.certificate)
        file.outputStream().use { store(it, "chain-node".toCharArray()) }
      }
      System.setProperty("javax.net.ssl.trustStore", file.path)
      System.setProperty("javax.net.ssl.trustStorePassword", "chain-node")
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
  }
}
