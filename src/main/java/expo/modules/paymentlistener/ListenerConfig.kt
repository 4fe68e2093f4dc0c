/*
 * Turns the JSON text the app pushes down into an immutable ListenerConfig and answers per-payment
 * lookups from it. `parse` keeps only https RPC, price and FX endpoints and a wss push feed,
 * lower-cases addresses and contract keys, and drops prices and decimals that are not usable
 * numbers. It throws when no https RPC endpoint or no valid wallet address is left. The lookup
 * methods map any currency code onto BDT or USD, then fall back to the default currency's template
 * or a built-in symbol.
 */
package expo.modules.paymentlistener

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * The announcement configuration the app pushes down: which wallet to watch, how to
 * write the sentence, and what to call the money.
 */
class ListenerConfig(
  val chainKey: String,
  val rpcUrls: List<String>,
  /** A wss:// push feed; null when none is given. */
  val wsUrl: String?,
  val addresses: Set<String>,
  val voiceEnabled: Boolean,
  /** Whether the native token is announced at all. */
  val announceNative: Boolean,
  val announceContracts: Set<String>,
  /** Contract → decimals, declared by the app. */
  val announceDecimals: Map<String, Int>,
  /** The default currency — "BDT" or "USD". */
  val currency: String,
  val templates: Map<String, AnnouncementTemplate>,
  val symbols: Map<String, String>,
  /** Speak digits in the Bengali script. */
  val bengaliNumbers: Boolean,
  /** The exchange rate; null when absent or not positive. */
  val rate: Double?,
  val ratesAt: Long,
  /** The native token's USD price. */
  val nativeUsd: Double?,
  /** Contract → USD price. Lower-case keys. */
  val tokenUsd: Map<String, Double>,
  /** An https price API, or null. */
  val priceApi: String?,
  /** An https FX endpoint, or null. */
  val fxUrl: String?,
  val serviceTitle: String,
  val serviceText: String,
  val paymentTitle: String,
  val paymentBody: String,
  val paymentUnpriced: String,
  val unlistedTitle: String,
  val unlistedBody: String,
  val voiceMissingTitle: String,
  val voiceMissingBody: String,
) {
  /** Whether an incoming asset is on the list the user enabled. */
  fun isAnnounced(contract: String?): Boolean =
    if (contract == null) announceNative else contract.lowercase() in announceContracts

  /**
   * Only the exact string "USD" selects USD, so null, "usd" or "EUR" all resolve to "BDT".
   */
  fun currencyOf(code: String?): String =
    if (code == USD) USD else BDT

  /**
   * `getValue` throws NoSuchElementException if the default currency has no template either;
   * `parse` always stores one for it.
   */
  fun templateFor(code: String?): AnnouncementTemplate =
    templates[currencyOf(code)] ?: templates.getValue(currency)

  /**
   * The built-in symbol is used only when the map has no entry for the resolved code; a stored
   * empty string is returned as is.
   */
  fun symbolFor(code: String?): String =
    symbols[currencyOf(code)] ?: if (currencyOf(code) == USD) "$" else "৳"

  companion object {
    private const val BDT = "BDT"
    private const val USD = "USD"

    @Throws(JSONException::class)
    fun parse(json: String): ListenerConfig {
      // Malformed JSON text throws JSONException here.
      val c = JSONObject(json)

      // Keep only https endpoints.
      val rpcs = c.optJSONArray("rpcUrls")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } }
        ?.filter { it.startsWith("https://") }
        .orEmpty()
      // `require` throws IllegalArgumentException rather than the declared JSONException.
      require(rpcs.isNotEmpty()) { "no https RPC endpoint" }

      // Entries are trimmed and lower-cased before the regex check, so a mixed-case address
      // passes, and duplicates collapse in the set.
      val addresses = c.optJSONArray("addresses")
        ?.let { a -> (0 until a.length()).map { a.optString(it).trim().lowercase() } }
        ?.filter { ADDRESS.matches(it) }
        ?.toSet()
        .orEmpty()
      require(addresses.isNotEmpty()) { "no wallet address" }

      val prices = c.optJSONObject("prices")
      val tokenUsd: Map<String, Double> = prices
        ?.optJSONObject("tokens")
        ?.let { t ->
          t.keys().asSequence()
            .mapNotNull { k ->
              val v = t.optDouble(k)
              // `optDouble` yields NaN for missing or non-numeric values, and `isFinite` drops NaN
              // and infinities. If two keys differ only in case, `toMap` keeps the later one.
              if (v.isFinite()) k.lowercase() to v else null
            }
        }
        .orEmpty()
        .toMap()

      val announce = c.optJSONObject("announce")
      val announceContracts: Set<String> = announce?.optJSONArray("contracts")
        ?.let { a -> (0 until a.length()).map { a.optString(it).trim().lowercase() } }
        ?.filter { ADDRESS.matches(it) }
        ?.toSet()
        .orEmpty()

      val announceDecimals: Map<String, Int> = announce?.optJSONObject("decimals")
        ?.let { d ->
          d.keys().asSequence().mapNotNull { k ->
            val v = d.optInt(k, -1)
            // A missing or non-integer value becomes -1 and is dropped, as is anything above 36:
            // 18 is kept, 40 is not. Keys are lower-cased but not checked against the address
            // regex.
            if (v in 0..36) k.lowercase() to v else null
          }
        }
        .orEmpty()
        .toMap()

      val notification = c.optJSONObject("notification") ?: JSONObject()
      val strings = c.optJSONObject("strings") ?: JSONObject()
      // An absent or unrecognised currency defaults to BDT.
      val currency = if (c.optString("currency") == USD) USD else BDT
      val templates = buildMap {
        c.optJSONObject("templates")?.let { values ->
          for (code in listOf(BDT, USD)) {
            // Only the BDT and USD entries are read; any other code under "templates" is ignored.
            values.optJSONObject(code)?.let { put(code, AnnouncementTemplate.fromJson(it)) }
          }
        }
        // If "templates" has no entry for the default currency, a top-level "template" object is
        // required, and `getJSONObject` throws JSONException when it is missing.
        if (this[currency] == null) put(currency, AnnouncementTemplate.fromJson(c.getJSONObject("template")))
      }
      val symbols = buildMap {
        // Every key is copied, not just BDT and USD.
        c.optJSONObject("symbols")?.let { values ->
          values.keys().forEach { put(it, values.optString(it)) }
        }
        // The top-level "symbol" is consulted only when "symbols" lacks the default currency.
        if (this[currency] == null) put(currency, c.optString("symbol", if (currency == USD) "$" else "৳"))
      }

      // `optString` returns an empty string for absent keys, so the `takeIf` prefix checks turn
      // missing URLs into null. `announceNative` stays true unless "announce.native" is explicitly
      // false.
      return ListenerConfig(
        chainKey = c.optString("chainKey", "pelmetix"),
        rpcUrls = rpcs,
        wsUrl = c.optString("wsUrl").takeIf { it.startsWith("wss://") },
        addresses = addresses,
        voiceEnabled = c.optBoolean("voiceEnabled", false),
        announceNative = announce?.optBoolean("native", true) ?: true,
        announceContracts = announceContracts,
        announceDecimals = announceDecimals,
        currency = currency,
        templates = templates,
        symbols = symbols,
        bengaliNumbers = c.optString("numbers") == "bn",
        rate = if (c.optJSONObject("templates") != null || currency != USD) {
          // A rate that is absent, zero or negative becomes null: 0 gives null, 110.5 is kept. For
          // a USD default with no "templates" object, the rate is never read.
          c.optDouble("rate").takeIf { r -> r.isFinite() && r > 0 }
        } else null,
        ratesAt = c.optLong("ratesAt", 0L),
        nativeUsd = prices?.optDouble("native")?.takeIf { it.isFinite() },
        tokenUsd = tokenUsd,
        priceApi = c.optString("priceApi").takeIf { it.startsWith("https://") },
        fxUrl = c.optString("fxUrl").takeIf { it.startsWith("https://") },
        serviceTitle = notification.optString("title", "PelmeTix is listening for payments"),
        serviceText = notification.optString("text", "Payments are announced as soon as they arrive."),
        paymentTitle = strings.optString("paymentTitle", "Payment received"),
        paymentBody = strings.optString("paymentBody", "+{money} received"),
        paymentUnpriced = strings.optString("paymentUnpriced", "A payment arrived. Open PelmeTix to see the amount."),
        unlistedTitle = strings.optString("unlistedTitle", "Token received — not a payment"),
        unlistedBody = strings.optString("unlistedBody", "A token that is not on the payment list arrived. It was not announced."),
        voiceMissingTitle = strings.optString("voiceMissingTitle", "Install the Bengali voice"),
        voiceMissingBody = strings.optString("voiceMissingBody", "A payment arrived but could not be spoken: this phone has no Bengali voice. Tap to install it."),
      )
    }

    /** A lower-case, 0x-prefixed 20-byte hex address. */
    private val ADDRESS = Regex("^0x[0-9a-f]{40}$")
  }
}
