// Stand-in for the app's store backend: state classes and helpers (see StoreServer.kt).
package stubs.store

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import javax.imageio.ImageIO

/**
 * Holds a code that a real SMS service would deliver; here it only stays in memory, where tests
 * read it through StoreServer's outbox and lastCode.
 */
class Sms(val phone: String, val countryCode: String, val code: String, val time: Long = System.currentTimeMillis()) {
    override fun toString() = "Sms(phone=$phone, countryCode=$countryCode, code=$code)"
}

data class User(
    val userId: String, val firstName: String, val lastName: String, val email: String, val countryCode: String,
    val mobile: String, val nationalityId: String, val storeCountryId: String, val mailList: String
)

class DeviceCountry(val countryId: String, val prevCountryId: String)

class ContactMessage(val name: String, val email: String, val phone: String, val title: String, val comment: String, val deviceId: String)

/** One recipient of a cart row: a place, or (placeTypeId "3") a partner. */
class Recipient(
    val placeId: String, val placeTypeId: String, val placeName: String, val qty: Int, val notes: String,
    val receiverName: String, val giverName: String, val receiverPhone: String, val deliverTo: String
)

class CartRow(
    val cartRowId: String, val productId: String, val qty: Int, val places: List<Recipient>,
    val partnerId: String, val expiationId: String
)

class Cart(val deviceId: String) {
    val rows = mutableListOf<CartRow>()
    var coupon: String? = null
    var userId: String? = null
}

class Totals(
    val subtotal: Double, val couponDiscount: Double, val shipping: Double, val paymentFee: Double,
    val beforeVat: Double, val vat: Double, val finalTotal: Double
) {
    fun times(n: Int) = Totals(subtotal * n, couponDiscount * n, shipping * n, paymentFee * n, beforeVat * n, vat * n, finalTotal * n)
}

class OrderLine(
    val productId: String, val name: String, val image: String, val unit: String, val price: Double,
    val qty: Int, val place: Recipient, val lat: String, val lng: String
)

class HistoryEntry(val date: String, val statusId: String, val note: String)

class Order(
    val orderNumber: String, val userId: String, val deviceId: String, val countryId: String, val currency: String,
    val lines: List<OrderLine>, val totals: Totals, val paymentMethodId: String, val bankId: String,
    val createDate: String, val mainOrderId: String, val repeateTimes: Int, val dueDate: String, val isSubscribedFirstOrder: Int,
    val coupon: String, val note: String
) {
    var statusId = "2"
    val history = mutableListOf<HistoryEntry>()
    val bankStatements = mutableListOf<String>()
    val deliveryImages = mutableListOf<String>()
    var rating = 0
    var ratingText = ""
}

/** An online-payment checkout waiting on the payment page; the device cart stays as it is. */
class PendingPayment(
    val cartId: String, val deviceId: String, val userId: String, val countryId: String, val methodId: String,
    val repeat: Int, val startTime: Long
) {
    /**
     * Nothing in StoreServer assigns this, so unlike a real payment provider no checkout ever
     * becomes paid, unless a caller sets it on the object returned by StoreServer.payment.
     */
    var orderId: String? = null
    val paid get() = orderId != null
}

internal class Pending(val phone: String, val countryCode: String, var code: String, val way: Int, val reg: User?)

internal fun fmt(d: Double): String = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
internal fun round2(d: Double) = BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).toDouble()

internal fun JsonObject.s(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
internal fun JsonObject.d(k: String): Double = s(k).toDoubleOrNull() ?: 0.0
internal fun JsonObject.arr(k: String): JsonArray = get(k)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
internal fun JsonObject.strs(k: String): List<String> = arr(k).map { it.asString }
internal fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }

/** Text in the data file is a plain string or {"en":..,"ar":..}; langId "1" is English, anything else Arabic. */
internal fun JsonObject.t(k: String, lang: String): String = get(k).let { e ->
    if (e != null && e.isJsonObject) {
        val o = e.asJsonObject
        (if (lang == "1") o.s("en") else o.s("ar")).ifEmpty { o.s("en") }
    } else s(k)
}

/** Parses a recipients argument: a JSON array/object, or Java's Map/List toString form `[{k=v, k=v}]`. */
internal fun parseMaps(raw: String): List<Map<String, String>> {
    val text = raw.trim()
    if (text.isEmpty() || text == "null") return emptyList()
    try {
        val el: JsonElement = JsonParser.parseString(text)
        val list = if (el.isJsonArray) el.asJsonArray.objs() else if (el.isJsonObject) listOf(el.asJsonObject) else null
        if (list != null) return list.map { o -> o.entrySet().associate { (k, v) -> k to (if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString()) } }
    } catch (_: Exception) {
    }
    val out = mutableListOf<Map<String, String>>()
    Regex("\\{(.*?)}(?=\\s*(,\\s*\\{|]|$))", RegexOption.DOT_MATCHES_ALL).findAll(text).forEach { m ->
        val body = m.groupValues[1]
        val keys = Regex("(?:^|, )(\\w+)=").findAll(body).toList()
        out += keys.mapIndexed { i, k ->
            val end = if (i + 1 < keys.size) keys[i + 1].range.first else body.length
            k.groupValues[1] to body.substring(k.range.last + 1, end).let { if (it == "null") "" else it }
        }.toMap()
    }
    return out
}

internal fun placeholderPng(name: String): ByteArray {
    val img = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
    val h = name.hashCode()
    val g = img.createGraphics()
    g.color = Color(Color.HSBtoRGB((h and 0xffff) / 65535f, 0.45f, 0.85f))
    g.fillRect(0, 0, 240, 240)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

internal fun imageType(b: ByteArray): Pair<String, String> = when {
    b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png" to "image/png"
    b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "gif" to "image/gif"
    else -> "jpg" to "image/jpeg"
}
