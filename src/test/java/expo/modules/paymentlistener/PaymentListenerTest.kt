/*
 * Runs PaymentListener end to end under Robolectric against a local ChainNode: JS-style calls go
 * through the React host, and the service is built by hand from the intent the module asked to
 * start, since Robolectric starts nothing by itself. Events the module forwards are collected in
 * order. Tests mine blocks and then poll until the watcher's background work shows up as events,
 * notifications or spoken text. Each test gets its own node, host and service, and @After tears
 * them down.
 */
package expo.modules.paymentlistener

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import chain.ChainNode
import com.pelmetix.app.MainApplication
import java.math.BigInteger
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PaymentListenerTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * Thread-safe because the service may report from the watcher's thread while the test thread
   * reads.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private val host = app.reactHost.apply {
    start()
    eventListener = { name, body -> events += name to body }
  }
  private val node = ChainNode()
  private var service: ServiceController<PaymentListenerService>? = null

  @After
  fun stopAll() {
    // The service is destroyed before the node closes, so its watcher stops before the node's
    // server goes away.
    service?.destroy()
    node.close()
  }

  private fun call(function: String, vararg args: Any?) = host.call("PaymentListener", function, *args)

  /**
   * The base config pays SHOP in the node's native coin priced at 2.0 and in TOKEN priced at 1.0,
   * with voice on. Each override replaces one top-level key.
   */
  private fun config(vararg overrides: Pair<String, Any>): String {
    val c = JSONObject()
      .put("chainKey", "test")
      .put("rpcUrls", JSONArray().put(node.rpcUrl))
      .put("addresses", JSONArray().put(SHOP))
      .put("currency", "USD")
      .put("voiceEnabled", true)
      .put("announce", JSONObject().put("native", true).put("contracts", JSONArray().put(TOKEN)))
      .put("prices", JSONObject().put("native", 2.0).put("tokens", JSONObject().put(TOKEN, 1.0)))
      .put("template", JSONObject(ENGLISH_TEMPLATE))
    overrides.forEach { (key, value) -> c.put(key, value) }
    return c.toString()
  }

  /** start() as JS calls it; then the system's part: the service starts from the module's intent. */
  private fun start(json: String): PaymentListenerService {
    // The module only asks the system to start the service. The intent it sent is taken from the
    // shadow, and the service is created and started with it, startId 1.
    assertEquals(true, call("start", json))
    service = Robolectric.buildService(PaymentListenerService::class.java, shadowOf(app).peekNextStartedService())
      .create().startCommand(0, 1)
    return service!!.get()
  }

  private fun await(what: String, condition: () -> Boolean) {
    // Up to 400 rounds. Each advances the main looper's clock by 100 ms, so posted work and delays
    // run, and sleeps 20 ms of real time so the watcher's threads can progress.
    repeat(400) {
      if (condition()) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      Thread.sleep(20)
    }
    fail("timed out waiting for $what")
  }

  /**
   * The status is read through the module, as JS would read it.
   */
  private fun awaitStatus(status: String) = await(status) { call("status") == status }

  private fun payments() = events.filter { it.first == "onPayment" }.map { it.second!! }

  private fun notifications(): List<Notification> =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

  /**
   * Each notification as a (title, text) pair, for comparing with expected texts.
   */
  private fun texts() = notifications().map {
    it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  }

  /** Plays the speech engine: it reports ready, and the phrases waiting are spoken. */
  private fun speechReady(): ShadowTextToSpeech {
    // The engine is created only when the first phrase arrives, so the test waits for an instance
    // to exist.
    await("speech engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    // Robolectric never reports init on its own, so the listener is called with SUCCESS here, and
    // that replays the queued phrases.
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    return tts
  }

  @Test
  fun startRejectsABadConfigAndRunsTheServiceForAGoodOne() {
    // A bad address makes start answer false, and no service start is requested.
    assertEquals(false, call("start", config("addresses" to JSONArray().put("not an address"))))
    assertNull(shadowOf(app).peekNextStartedService())
    assertEquals(false, call("isRunning"))

    val started = start(config())
    assertEquals(true, call("isRunning"))
    val foreground = shadowOf(started).lastForegroundNotification
    assertEquals("PelmeTix is listening for payments", foreground.extras.getString(Notification.EXTRA_TITLE))
    // The icon found by name in the service is the app's own drawable.
    assertEquals(com.pelmetix.app.R.drawable.notification_icon, foreground.smallIcon.resId)
    // No wsUrl was given, so the watcher goes live by HTTP polling.
    awaitStatus("live-http")
    assertTrue(events.contains("onStatus" to mapOf("status" to "live-http")))
  }

  @Test
  fun announcesNativeAndTokenPaymentsAndUnlistedTokens() {
    // Registering the language lets setLanguage("en-US") succeed. Without it the voice-missing
    // path is taken, as in missingVoiceIsNotifiedOnceEver.
    ShadowTextToSpeech.addLanguageAvailability(Locale.US)
    node.decimals[TOKEN] = 6
    start(config())
    awaitStatus("live-http")
    lateinit var coin: String
    lateinit var token: String
    lateinit var unlisted: String
    node.mine {
      // 3 × 10^18 shifted right by one is 1.5 coins. At a price of 2.0 that is $3.00, spoken as
      // "Received 3 dollars".
      coin = transfer(SHOP, ETHER.multiply(BigInteger.valueOf(3)).shiftRight(1))
      // 2,500,000 base units at 6 decimals are 2.5 tokens. At a price of 1.0 that is $2.50.
      token = tokenTransfer(TOKEN, SHOP, BigInteger.valueOf(2_500_000))
      // OTHER is not in the announce list, so this transfer comes out unlisted, with no money and
      // no phrase.
      unlisted = tokenTransfer(OTHER, SHOP, BigInteger.ONE)
    }
    await("three payments") { payments().size == 3 }

    // Events come in the order the transfers were mined in the block.
    val (c, t, u) = payments()
    assertEquals(listOf(coin, "test", "$3.00", "Received 3 dollars", false), listOf(c["hash"], c["chainKey"], c["money"], c["phrase"], c["unlisted"]))
    assertEquals(listOf(token, "$2.50", "Received 2 dollars and 50 cents"), listOf(t["hash"], t["money"], t["phrase"]))
    assertEquals(listOf(unlisted, null, true), listOf(u["hash"], u["money"], u["unlisted"]))
    assertTrue(
      texts().containsAll(
        listOf(
          "Payment received" to "+$3.00 received",
          "Payment received" to "+$2.50 received",
          "Token received — not a payment" to "A token that is not on the payment list arrived. It was not announced.",
        ),
      ),
    )
    // Only the two priced payments had phrases. They waited for the engine and are spoken in order
    // once it is ready.
    assertEquals(listOf("Received 3 dollars", "Received 2 dollars and 50 cents"), speechReady().spokenTextList)
    // The service holds each payment's claim, so the JS side does not handle it again.
    assertEquals(false, call("claim", coin))
  }

  @Test
  fun socketGoesLiveAndFallsBackToHttpPolling() {
    // A wss URL is given, so the watcher should go live over the socket.
    start(config("wsUrl" to node.wsUrl))
    awaitStatus("live-ws")
    // Once the subscription's first catch-up is done, only a newHeads notification finds the next block.
    await("first catch-up") { ListenerPrefs.lastBlock(app, "test") == 0L }
    node.mine { transfer(SHOP, ETHER) }
    await("payment over the socket") { payments().size == 1 }

    // Closing every socket and refusing new ones forces the watcher back to HTTP polling, which
    // must still find the next payment.
    node.failSockets()
    awaitStatus("live-http")
    node.mine { transfer(SHOP, ETHER) }
    await("payment over HTTP") { payments().size == 2 }
  }

  @Test
  fun aPaymentWhoseReceiptIsLateIsReportedOnceTheReceiptIsServed() {
    start(config())
    awaitStatus("live-http")
    // One scan's three receipt tries all come back empty; the block is scanned again.
    node.lateReceipts = 3
    lateinit var late: String
    node.mine { late = transfer(SHOP, ETHER) }
    await("the late payment") { payments().any { it["hash"] == late } }
  }

  @Test
  fun pricesAndRatesComeFromTheirEndpointsAndCurrencyCanChange() {
    node.coinPrice = "3"
    node.tokenRates[TOKEN] = "0.5"
    node.bdtRate = 120.0
    node.decimals[TOKEN] = 6
    // An empty prices object removes the fixed prices, so the coin price comes from the price API
    // and the BDT rate from the FX URL.
    start(config("currency" to "BDT", "priceApi" to node.priceApi, "fxUrl" to node.fxUrl, "prices" to JSONObject()))
    awaitStatus("live-http")
    node.mine { transfer(SHOP, ETHER.multiply(BigInteger.valueOf(3)).shiftRight(1)) }
    await("payment in BDT") { payments().size == 1 }
    // 1.5 coins × 3 USD × 120 BDT per USD = 540, formatted with the taka symbol.
    assertEquals("৳540.00", payments()[0]["money"])

    // The currency changes on the running service without a restart.
    assertEquals(true, call("setAnnouncementCurrency", "USD"))
    node.mine { tokenTransfer(TOKEN, SHOP, BigInteger.valueOf(2_500_000)) }
    await("payment in USD") { payments().size == 2 }
    // 2.5 tokens × a rate of 0.5 = $1.25, now in USD.
    assertEquals("$1.25", payments()[1]["money"])
  }

  @Test
  fun missingVoiceIsNotifiedOnceEver() {
    start(config())
    awaitStatus("live-http")
    node.mine { transfer(SHOP, ETHER) }
    await("first payment") { payments().size == 1 }
    // No language availability is registered here, so setLanguage fails once the engine is ready
    // and the install hint is posted.
    speechReady()
    val hint = notifications().single { it.extras.getString(Notification.EXTRA_TITLE) == "Install the Bengali voice" }
    // Tapping the hint opens the TTS data installer.
    assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(hint.contentIntent).savedIntent.action)

    // Cancelling clears the shown hint. Only the persisted prompt flag can keep a second hint
    // away.
    app.getSystemService(NotificationManager::class.java)!!.cancelAll()
    node.mine { transfer(SHOP, ETHER) }
    await("second payment") { payments().size == 2 }
    // Runs the speak posted for the second payment, which would post the hint again if the flag
    // did not stop it.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(notifications().none { it.extras.getString(Notification.EXTRA_TITLE) == "Install the Bengali voice" })
  }

  @Test
  fun stopForgetsTheStateAndStopsTheService() {
    start(config())
    awaitStatus("live-http")
    assertTrue(ListenerPrefs.config(app) != null)

    // stop answers true and forgets the saved config and the chain's cursor. It also asks the
    // system to stop the service.
    assertEquals(true, call("stop"))
    assertNull(ListenerPrefs.config(app))
    assertNull(ListenerPrefs.lastBlock(app, "test"))
    assertEquals(PaymentListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // Robolectric does not destroy the service itself, so the test does it.
    service!!.destroy()
    service = null
    assertEquals(false, call("isRunning"))
    awaitStatus("off")
  }

  @Test
  fun restartWithoutAnIntentResumesFromTheSavedConfigAndCursor() {
    start(config())
    awaitStatus("live-http")
    // An empty block moves the head, and the test waits until the cursor stored by the watcher
    // reaches it.
    val head = node.mine()
    await("cursor saved") { ListenerPrefs.lastBlock(app, "test") == head }
    service!!.destroy()

    lateinit var missed: String
    node.mine { missed = transfer(SHOP, ETHER) }
    node.mine()
    // A null intent plays a sticky restart: the service reads the saved config, and the watcher
    // scans from the saved cursor past the blocks mined while it was down.
    service = Robolectric.buildService(PaymentListenerService::class.java, null).create().startCommand(0, 2)
    await("the payment made while stopped") { payments().any { it["hash"] == missed } }
  }

  @Test
  fun claimsAreOnePerKeyAndOutliveStop() {
    // The second claim of the same key loses.
    assertEquals(true, call("claim", "k"))
    assertEquals(false, call("claim", "k"))
    // stop clears the listener's settings but not the claims, which live in their own preferences
    // file.
    call("stop")
    assertEquals(false, call("claim", "k"))
    assertEquals(true, call("release", "k"))
    assertEquals(true, call("claim", "k"))
  }

  @Test
  fun settingsHelpersFollowPowerManagerAndOpenTheirScreens() {
    // By default the app is not exempt from battery optimizations.
    assertEquals(false, call("isIgnoringBatteryOptimizations"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("isIgnoringBatteryOptimizations"))

    // Pairs the module's answer with the action of the activity it launched. Reading the activity
    // also removes it from the shadow's queue.
    fun opened(function: String) = call(function) to shadowOf(app).nextStartedActivity?.action
    // The answer names which screen opened: "battery" for the app's power usage detail.
    assertEquals("battery" to "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", opened("openBatteryUsageSettings"))
    assertEquals(true to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("openBatterySettings"))
    assertEquals(true to Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened("openAppSettings"))
    assertEquals(true to TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, opened("openVoiceInstall"))

    // Where a screen is missing, the next one is tried; with none, the answer says so.
    shadowOf(app).checkActivities(true)
    val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    shadowOf(app.packageManager).addResolveInfoForIntent(
      list,
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Settings" } },
    )
    // The usage screen cannot resolve, so the module falls back to the list and answers "list".
    assertEquals("list" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened("openBatteryUsageSettings"))
    // The installer cannot resolve either, and with no other screen the module answers false and
    // starts nothing.
    assertEquals(false to null, opened("openVoiceInstall"))
  }

  private companion object {
    const val SHOP = "0x1111111111111111111111111111111111111111"
    const val TOKEN = "0x2222222222222222222222222222222222222222"
    const val OTHER = "0x3333333333333333333333333333333333333333"
    /**
     * One coin in wei: 10^18.
     */
    val ETHER: BigInteger = BigInteger.TEN.pow(18)
  }
}
