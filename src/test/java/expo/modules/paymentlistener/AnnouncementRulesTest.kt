/*
 * Checks the pure rules without Android: how an amount becomes a spoken Phrase in a template's
 * language and plural forms, how money is formatted with grouping and local digits, and which
 * configs ListenerConfig.parse refuses or normalises.
 */
package expo.modules.paymentlistener

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules that payments rest on: the spoken phrase, the money text and the config's rejections. */
class AnnouncementRulesTest {
  private val english = AnnouncementTemplate.fromJson(JSONObject(ENGLISH_TEMPLATE))
  /**
   * The digits string maps 0 to 9 onto Bengali numerals. The one and other forms are the same
   * because the language does not change the word.
   */
  private val bengali = AnnouncementTemplate(
    language = "bn-BD", digits = "০১২৩৪৫৬৭৮৯", wholeOne = "{n} টাকা", wholeOther = "{n} টাকা",
    fractionOne = "{n} পয়সা", fractionOther = "{n} পয়সা", joiner = " ", sentence = "{amount} পেয়েছেন",
  )

  @Test
  fun phraseRoundsToCentsAndPicksForms() {
    // 1.01 splits into 1 whole and 1 cent, so both parts take their one forms and are joined by "
    // and ".
    assertEquals(Phrase("Received 1 dollar and 1 cent", "en-US"), Announcement.phrase(1.01, english))
    assertEquals("Received 2 dollars and 50 cents", Announcement.phrase(2.5, english)?.text)
    // 0.994 rounds to 99 cents. The whole part is 0 and is left out, and so is the joiner.
    assertEquals("Received 99 cents", Announcement.phrase(0.994, english)?.text)
    assertEquals(Phrase("২৫ টাকা ৫০ পয়সা পেয়েছেন", "bn-BD"), Announcement.phrase(25.5, bengali))
    // Amounts that round to no cents, or are zero, negative or NaN, give no phrase at all.
    for (nothing in listOf(0.004, 0.0, -3.0, Double.NaN)) assertNull(Announcement.phrase(nothing, english))
  }

  @Test
  fun moneyGroupsAndKeepsSmallAmountsReadable() {
    assertEquals("$1,234.50", Announcement.money(1234.5, "$"))
    // Below a cent, the money text keeps enough digits to stay readable instead of rounding to
    // $0.00.
    assertEquals("$0.0042", Announcement.money(0.0042, "$"))
    // With bengali set, digits are grouped in lakhs and crores (1,23,45,678) and written in
    // Bengali numerals.
    assertEquals("৳১,২৩,৪৫,৬৭৮.৯০", Announcement.money(12345678.9, "৳", bengali = true))
    // A negative amount keeps the symbol first and puts the sign after it.
    assertEquals("৳-১২.৫০", Announcement.money(-12.5, "৳", bengali = true))
  }

  @Test
  fun configWithoutEndpointAddressOrTemplateIsRejected() {
    val rpc = """"rpcUrls": ["https://node.example"]"""
    val address = """"addresses": ["0x1111111111111111111111111111111111111111"]"""
    val template = """"template": $ENGLISH_TEMPLATE"""
    assertThrows(JSONException::class.java) { ListenerConfig.parse("not json") }
    // The RPC URL must be https; plain http is refused.
    assertThrows(IllegalArgumentException::class.java) { ListenerConfig.parse("""{"rpcUrls": ["http://node.example"], $address, $template}""") }
    // An address that is too short is refused.
    assertThrows(IllegalArgumentException::class.java) { ListenerConfig.parse("""{$rpc, "addresses": ["0x11"], $template}""") }
    // Without a template, parse fails while reading the JSON.
    assertThrows(JSONException::class.java) { ListenerConfig.parse("""{$rpc, $address}""") }

    val accepted = ListenerConfig.parse("""{$rpc, "addresses": [" 0xABCDEFabcdef0000000000000000000000000000 "], "wsUrl": "ws://node.example", $template}""")
    assertEquals(setOf("0xabcdefabcdef0000000000000000000000000000"), accepted.addresses)
    assertNull(accepted.wsUrl)
  }
}

/** A template in English, as the app pushes it down. */
internal const val ENGLISH_TEMPLATE = """{"language": "en-US", "whole": {"one": "{n} dollar", "other": "{n} dollars"},
  "fraction": {"one": "{n} cent", "other": "{n} cents"}, "joiner": " and ", "sentence": "Received {amount}"}"""
