/*
 * Holds one language's announcement wording and builds it from JSON. Announcement.phrase reads the
 * forms, joiner, sentence and optional digit table.
 */
package expo.modules.paymentlistener

import org.json.JSONObject

class AnnouncementTemplate(
        val language: String,
        val digits: String?,
        val wholeOne: String,
        val wholeOther: String,
        val fractionOne: String,
        val fractionOther: String,
        val joiner: String,
        val sentence: String,
) {
    companion object {
        fun fromJson(o: JSONObject) = AnnouncementTemplate(
                language = o.getString("language"),
                digits = if (o.isNull("digits")) null else o.optString("digits").takeIf { it.length == 10 },
                wholeOne = o.getJSONObject("whole").getString("one"),
                wholeOther = o.getJSONObject("whole").getString("other"),
                fractionOne = o.getJSONObject("fraction").getString("one"),
                fractionOther = o.getJSONObject("fraction").getString("other"),
                joiner = o.getString("joiner"),
                sentence = o.getString("sentence"),
        )
    }
}
