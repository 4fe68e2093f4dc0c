/*
 * Turns a payment amount into a spoken sentence built from a per-language AnnouncementTemplate,
 * and formats amounts as currency text. phrase rounds the amount to cents, fills the template's
 * singular or plural whole and fraction forms, and joins them into the sentence; money renders
 * tiny amounts with extra precision and otherwise uses lakh grouping with Bengali digits or US
 * grouping.
 */
package expo.modules.paymentlistener

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min

object Announcement {
    /**
     * Ten characters indexed by digit value, so index 0 replaces '0' and index 9 replaces '9'.
     */
    private const val BENGALI_DIGITS = "০১২৩৪৫৬৭৮৯"

    fun phrase(amount: Double, t: AnnouncementTemplate): Phrase? {
        if (!amount.isFinite() || amount <= 0) return null

        // Both parts come from the same rounded cent count, for example 12.345 gives 1235 cents,
        // which splits into 12 and 35.
        val wholes = Math.round(amount * 100) / 100
        val fraction = (Math.round(amount * 100) % 100).toInt()
        // Amounts below half a cent round to zero cents and produce no phrase.
        if (wholes == 0L && fraction == 0) return null

        val wholePart: String? = if (wholes > 0) fill(t.wholeOne, t.wholeOther, wholes, t.digits) else null
        val fractionPart: String? = if (fraction > 0) fill(t.fractionOne, t.fractionOther, fraction.toLong(), t.digits) else null
        // When only one part exists, the joiner never appears.
        return Phrase(t.sentence.replace("{amount}", listOfNotNull(wholePart, fractionPart).joinToString(t.joiner)), t.language)
    }

    // Picks the singular or plural form and substitutes the count for "{n}".
    private fun fill(one: String, other: String, n: Long, digits: String?): String =
        (if (n == 1L) one else other).replace("{n}", withDigits(n, digits))

    // Renders n using the template's own ten digit characters, if it has them.
    private fun withDigits(n: Long, digits: String?): String {
        val s = n.toString()
        if (digits == null) return s
        return s.map {
            // The lookup needs exactly ten characters, which fromJson ensures by dropping any
            // other length.
            if (it in '0'..'9') digits[it - '0'] else it
        }.joinToString("")
    }

    fun money(value: Double, symbol: String, bengali: Boolean = false): String {
        val magnitude = kotlin.math.abs(value)
        if (magnitude != 0.0 && magnitude < 0.01) {
            // This keeps about three significant digits, for example 0.00456 has floor(log10) of
            // -3, giving scale 6, "0.004560", then "0.00456".
            val scale = min(20, 3 - floor(log10(magnitude)).toInt())
            // Using value rather than magnitude keeps the minus sign here.
            val s = BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toPlainString().trimEnd('0')
            return symbol + if (bengali) toBengali(s) else s
        }

        if (bengali) {
            val absolute = BigDecimal(magnitude).setScale(2, RoundingMode.HALF_UP).toPlainString()
            val whole = absolute.substringBefore('.')
            // The sign is added only when the rounded text has a nonzero digit, so no "-0.00" is
            // produced.
            val sign = if (value < 0 && absolute.any { it in '1'..'9' }) "-" else ""
            val s = sign + groupLakh(whole) + "." + absolute.substringAfter('.')
            return symbol + toBengali(s)
        }

        val nf = NumberFormat.getNumberInstance(Locale.US).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
            roundingMode = RoundingMode.HALF_UP
        }
        return symbol + nf.format(value)
    }

    // 1,23,45,678 (lakh/crore grouping).
    private fun groupLakh(whole: String): String =
        if (whole.length <= 3) whole
        else whole.dropLast(3).reversed().chunked(2).joinToString(",").reversed() + "," + whole.takeLast(3)

    private fun toBengali(s: String) = s.map {
        if (it in '0'..'9') BENGALI_DIGITS[it - '0'] else it
    }.joinToString("")
}
