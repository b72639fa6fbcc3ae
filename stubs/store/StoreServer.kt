// Stand-in for the app's store backend (https://store.example/): an in-memory server for tests and local runs.
// Catalogue: store-data.json beside this file.
package stubs.store

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** A GeneralResultModel reply. Every other reply is data and never contains the text "message". */
class Msg(
    val message: String, val response: Int, val orderId: String = "", val cartId: String = "",
    val paymentURL: String = "", val status: Boolean = response == 1
)

class Place(val id: String, val area: String, val type: String, val name: String, val address: String, val lat: Double, val lng: Double)
class Partner(val id: String, val name: String, val description: String, val cats: List<String>, val areas: List<String>, val img: String)

class StoreServer private constructor(private val data: JsonObject, port: Int) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val pool: ExecutorService = Executors.newFixedThreadPool(4) { r -> Thread(r, "store-stub").apply { isDaemon = true } }
    private val lock = Any()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val rnd = SecureRandom()
    private val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
    private val emailRx = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    private val settings = data.getAsJsonObject("settings")
    private val storeCountries = data.arr("storeCountries").objs()
    private val regCountries = data.arr("regCountries").objs()
    private val categories = data.arr("categories").objs()
    private val products = data.arr("products").objs().associateBy { it.s("id") }
    private val places = LinkedHashMap<String, Place>()
    private val partners = mutableListOf<Partner>()
    private val expiations = data.arr("expiations").objs()
    private val methods = data.arr("paymentMethods").objs().associateBy { it.s("id") }
    private val banks = data.getAsJsonObject("banks")
    private val coupons = data.arr("coupons").objs().associateBy { it.s("code").uppercase() }
    private val statuses = data.getAsJsonObject("orderStatuses")
    private val pages = data.arr("pages").objs().associateBy { it.s("id") }

    /**
     * Users, codes, sessions, carts, orders and uploads live only in these in-memory collections
     * and are never written anywhere, unlike a real backend; reset() brings back only the seeded
     * users.
     */
    private val userMap = LinkedHashMap<String, User>()
    private val pending = HashMap<String, Pending>()
    private val sessions = HashSet<Pair<String, String>>()
    private val sms = mutableListOf<Sms>()
    private val deviceCountries = HashMap<String, DeviceCountry>()
    private val pnTokens = HashMap<String, String>()
    private val contacts = mutableListOf<ContactMessage>()
    private val carts = LinkedHashMap<String, Cart>()
    private val orderList = mutableListOf<Order>()
    private val payments = LinkedHashMap<String, PendingPayment>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private var userSeq = 0
    private var rowSeq = 0
    private var orderSeq = 1000
    private var cartSeq = 500
    private var fileSeq = 0

    private val routes: Map<String, (Req) -> Any> = mapOf(
        "client_site_setting" to ::siteSettings,
        "countries/index" to { r: Req -> storeCountries.map { countryModel(it, r) } },
        "countries/update_user_country" to ::updateCountry,
        "registration_countries/index" to ::regCountryList,
        "login/index" to ::login,
        "register/index" to ::register,
        "confirmation_code/index" to ::confirm,
        "confirmation_code/send_code" to ::resend,
        "forget_password/index" to ::forgetPassword,
        "logout/index" to ::logout,
        "categories/index" to ::categoryList,
        "products" to ::productList,
        "places" to ::placeList,
        "partners" to ::partnerList,
        "Expiation_reasons" to ::expiationList,
        "user_shopping_cart/index" to ::addToCart,
        "get_user_shopping_cart" to ::getCart,
        "delete_from_shopping_cart/index" to ::deleteFromCart,
        "add_coupon_code/index" to ::addCoupon,
        "shopping_cart_total_price/index" to ::totalPrice,
        "payment_methods/index" to ::paymentMethods,
        "bank_accounts/index" to ::bankList,
        "create_order/index" to ::createOrder,
        "check_cart_exist/index" to ::checkCart,
        "follow_orders/index" to ::followOrders,
        "order_details/index" to ::orderDetails,
        "order_details/upload_bank_statement" to ::uploadReceipt,
        "order_details/rate_order" to ::rateOrder,
        "static_pages/index" to ::staticPage,
        "contact_us" to ::contactUs,
    )

    init {
        data.arr("places").objs().forEach { g ->
            val c = data.getAsJsonObject("areas").arr(g.s("area"))
            g.arr("list").map { it.asJsonArray }.forEach { a ->
                places[a[0].asString] = Place(a[0].asString, g.s("area"), g.s("type"), a[1].asString, a[2].asString,
                    round6(c[0].asDouble + a[3].asDouble), round6(c[1].asDouble + a[4].asDouble))
            }
        }
        data.arr("partners").objs().forEach { partners += Partner(it.s("id"), it.s("name"), it.s("desc"), it.strs("cats"), it.strs("areas"), "partner-" + it.s("id")) }
        data.getAsJsonObject("extraPartners")?.let { x ->
            val first = x.d("firstId").toInt()
            for (i in 1..x.d("count").toInt()) partners += Partner("${first + i}", "${x.s("name")} $i", x.s("desc"), x.strs("cats"), emptyList(), "partner-${first + i}")
        }
        seedUsers()
        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
        server.start()
    }

    // ---- public API for tests and the launcher ----
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"
    fun stop() { server.stop(0); pool.shutdownNow() }

    val outbox: List<Sms> get() = synchronized(lock) { sms.toList() }
    fun lastCode(phone: String): String? = synchronized(lock) { norm(phone).let { p -> sms.lastOrNull { it.phone == p }?.code } }
    val users: List<User> get() = synchronized(lock) { userMap.values.toList() }
    fun user(mobile: String): User? = synchronized(lock) { userMap[norm(mobile)] }
    fun isLoggedIn(phone: String, code: String): Boolean = synchronized(lock) { (norm(phone) to code) in sessions }
    fun deviceCountry(deviceId: String): DeviceCountry? = synchronized(lock) { deviceCountries[deviceId] }
    fun pnToken(deviceId: String): String? = synchronized(lock) { pnTokens[deviceId] }
    val contactMessages: List<ContactMessage> get() = synchronized(lock) { contacts.toList() }
    fun cart(deviceId: String): List<CartRow> = synchronized(lock) { carts[deviceId]?.rows?.toList() ?: emptyList() }
    fun cartCoupon(deviceId: String): String? = synchronized(lock) { carts[deviceId]?.coupon }
    fun cartUserId(deviceId: String): String? = synchronized(lock) { carts[deviceId]?.userId }
    val cartsByDevice: Map<String, List<CartRow>> get() = synchronized(lock) { carts.mapValues { it.value.rows.toList() } }
    fun orders(userId: String): List<Order> = synchronized(lock) { orderList.filter { it.userId == userId } }
    val allOrders: List<Order> get() = synchronized(lock) { orderList.toList() }
    fun order(orderNumber: String): Order? = synchronized(lock) { orderList.firstOrNull { it.orderNumber == orderNumber } }
    fun payment(cartId: String): PendingPayment? = synchronized(lock) { payments[cartId] }
    fun statusText(statusId: String, lang: String = "1"): String = statuses.t(statusId, lang)

    /** Moves an order to statusId ("1" delivered, "2" new, "3" processing, "4" cancelled, "5" awaiting transfer review). */
    fun setOrderStatus(orderNumber: String, statusId: String, note: String = ""): Boolean = synchronized(lock) {
        val o = orderList.firstOrNull { it.orderNumber == orderNumber } ?: return false
        require(statuses.has(statusId)) { "unknown status $statusId" }
        setStatus(o, statusId, note)
        if (statusId == "1" && o.deliveryImages.isEmpty()) o.deliveryImages += "images/delivery-${o.orderNumber}.png"
        true
    }

    private fun seedUsers() = data.arr("users").objs().forEach {
        val u = User(it.s("userId"), it.s("firstName"), it.s("lastName"), it.s("email"), it.s("countryCode"), norm(it.s("mobile")),
            it.s("nationality"), it.s("storeCountry"), it.s("mailList"))
        userMap[u.mobile] = u
        userSeq = max(userSeq, u.userId.toIntOrNull() ?: 0)
    }

    /** Forgets all the app has sent: the seeded users only, and no codes, sessions, carts, orders or messages. */
    fun reset() = synchronized(lock) {
        userMap.clear(); pending.clear(); sessions.clear(); sms.clear(); deviceCountries.clear(); pnTokens.clear()
        contacts.clear(); carts.clear(); orderList.clear(); payments.clear(); uploads.clear()
        seedUsers()
    }

    // ---- transport ----
    private class Req(val base: String, val p: Map<String, String>) {
        operator fun get(k: String) = p[k]?.trim()?.takeUnless { it == "null" } ?: ""
        val lang get() = this["langId"].ifEmpty { "2" }
        val device get() = this["deviceId"]
        val country get() = this["countryId"].ifEmpty { "2" }
        fun img(name: String) = "${base}images/$name.png"
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        fun dec(x: String) = try { URLDecoder.decode(x, "UTF-8") } catch (e: Exception) { x }
        if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val host = ex.requestHeaders.getFirst("Host")
            val base = if (host.isNullOrBlank()) baseUrl else "http://$host/"
            when {
                path.startsWith("/api/") -> {
                    val name = path.removePrefix("/api/").trimEnd('/')
                    val params = form(ex.requestURI.rawQuery) + form(ex.requestBody.readBytes().toString(Charsets.UTF_8))
                    val route = routes[name]
                    val out = if (route == null) Msg("Unknown endpoint: $name", 0) else try {
                        synchronized(lock) { route(Req(base, params)) }
                    } catch (e: Exception) {
                        e.printStackTrace(); Msg("Server error: ${e.javaClass.simpleName}", 0)
                    }
                    val json = if (out is Msg) gson.toJson(out) else gson.toJson(out).replace("message", "\\u006dessage")
                    send(ex, 200, "application/json; charset=utf-8", json.toByteArray())
                }
                path.startsWith("/images/") && path.endsWith(".png") ->
                    send(ex, 200, "image/png", images.computeIfAbsent(path.substring(8).removeSuffix(".png")) { placeholderPng(it) })
                path.startsWith("/uploads/") -> uploads[path.substring(9)]?.let { send(ex, 200, imageType(it).second, it) } ?: notFound(ex)
                path.startsWith("/payment/") -> send(ex, 200, "text/html; charset=utf-8", paymentPage(path.substring(9)).toByteArray())
                path.startsWith("/Page_Details/") -> pages[path.substring(14)]?.let {
                    send(ex, 200, "text/html; charset=utf-8", html(it.t("title", "1"), it.s("text")).toByteArray())
                } ?: notFound(ex)
                else -> notFound(ex)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain; charset=utf-8", "not found".toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.use { it.write(body) }
    }

    private fun html(title: String, body: String) =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head>" +
            "<body><h2>$title</h2><p>$body</p></body></html>"

    /**
     * Unlike a real payment page, this one takes nothing and only reports what the cart would
     * cost, multiplied by the repeat count when that is above one.
     */
    private fun paymentPage(cartId: String): String = synchronized(lock) {
        val payment = payments[cartId] ?: return html("Payment", "Unknown cart.")
        val cart = carts[payment.deviceId]
        val amount = if (cart == null || cart.rows.isEmpty()) "0" else fmt(totals(cart, payment.methodId).finalTotal * max(1, payment.repeat))
        val cur = storeCountries.firstOrNull { it.s("id") == payment.countryId }?.s("currency") ?: ""
        html("Payment", "Cart $cartId: $amount $cur by ${methods[payment.methodId]?.t("name", "1")}. " +
            if (payment.paid) "Paid, order ${payment.orderId}." else "This test payment page takes no payment; the cart stays unpaid.")
    }

    // ---- helpers ----
    private fun round6(d: Double) = Math.round(d * 1e6) / 1e6

    private fun norm(phone: String, cc: String = ""): String {
        var d = phone.filter { it.isDigit() }
        if (d.startsWith("00")) d = d.substring(2)
        (listOf(cc.filter { it.isDigit() }) + regCountries.map { it.s("key") })
            .firstOrNull { it.isNotEmpty() && d.startsWith(it) && d.length - it.length >= 8 }?.let { d = d.substring(it.length) }
        return d.trimStart('0')
    }

    private fun session(r: Req): User? {
        val ph = norm(r["phone"])
        return if (ph.isNotEmpty() && (ph to r["confirmationCode"]) in sessions) userMap[ph] else null
    }

    /**
     * Nothing is delivered, unlike a real SMS service: the code is printed to standard output and
     * appended to sms, where outbox and lastCode find it.
     */
    private fun sendCode(phone: String, cc: String): String {
        val code = "%04d".format(rnd.nextInt(10000))
        sms += Sms(phone, cc, code)
        println("[store-stub] SMS to +$cc $phone: confirmation code $code")
        return code
    }

    private fun currency(r: Req) = storeCountries.firstOrNull { it.s("id") == r.country }?.s("currency") ?: "SAR"
    private fun vatPercent() = settings.d("vatPercent")
    private fun price(productId: String) = products[productId]?.d("price") ?: 0.0
    private fun catOf(id: String) = categories.firstOrNull { it.s("id") == id }
    private fun cartOf(device: String) = carts.getOrPut(device) { Cart(device) }
    private fun fullCart(r: Req) = carts[r.device]?.takeIf { it.rows.isNotEmpty() }
    private fun banksOf(country: String) = banks.arr(country).objs()
    private val loginFirst get() = Msg("Please log in first", 0)

    private fun decodeImage(raw: String): ByteArray? = try {
        val b = Base64.getMimeDecoder().decode(raw.substringAfter("base64,").replace(' ', '+'))
        if (b.isNotEmpty() && ImageIO.read(ByteArrayInputStream(b)) != null) b else null
    } catch (e: Exception) { null }

    private fun saveUpload(b: ByteArray): String {
        val name = "receipt-${++fileSeq}.${imageType(b).first}"
        uploads[name] = b
        return "uploads/$name"
    }

    private fun couponError(c: JsonObject, subtotal: Double, cur: String): String? {
        val today = LocalDate.now()
        return when {
            c.s("start").isNotEmpty() && today < LocalDate.parse(c.s("start")) -> "This coupon is not active yet"
            c.s("end").isNotEmpty() && today > LocalDate.parse(c.s("end")) -> "This coupon has expired"
            subtotal < c.d("min") -> "This coupon needs a cart total of at least ${fmt(c.d("min"))} $cur"
            else -> null
        }
    }

    private fun totals(cart: Cart, methodId: String): Totals {
        val sub = round2(cart.rows.sumOf { it.qty * price(it.productId) })
        val c = cart.coupon?.let { coupons[it] }?.takeIf { couponError(it, sub, "") == null }
        val disc = if (c == null) 0.0 else floor(min(sub, if (c.s("type") == "percentage") sub * c.d("value") / 100 else c.d("value")))
        val ship = settings.d("deliveryCost") * cart.rows.sumOf { it.places.size }
        val base = sub - disc + ship
        val fee = methods[methodId]?.let { round2(it.d("fees") + base * it.d("percent") / 100) } ?: 0.0
        val vat = round2((sub - disc) * vatPercent() / 100)
        val before = round2(base + fee)
        return Totals(sub, disc, ship, fee, before, vat, round2(before + vat))
    }

    private fun setStatus(o: Order, id: String, note: String) {
        o.statusId = id
        o.history += HistoryEntry(LocalDateTime.now().format(dtf), id, note)
    }

    // ---- settings, countries ----
    private fun siteSettings(r: Req): Any {
        if (r.device.isNotEmpty() && r["pnToken"].isNotEmpty()) pnTokens[r.device] = r["pnToken"]
        return settings.keySet().associateWith { settings.t(it, r.lang) }
    }

    private fun countryModel(c: JsonObject, r: Req) = linkedMapOf(
        "country_id" to c.s("id"), "country_name" to c.t("name", r.lang), "country_image" to r.img(c.s("img")),
        "country_currency" to c.s("currency"), "country_currency_symbol" to c.s("symbol"), "reward_points" to "0"
    )

    private fun regCountryList(r: Req): Any = regCountries.map { c ->
        linkedMapOf("reg_country_id" to c.s("id"), "reg_country_name" to c.t("name", r.lang), "reg_country_key" to c.s("key"),
            "reg_cities" to c.arr("cities").map { linkedMapOf("regCityId" to it.asJsonArray[0].asString, "regCityName" to it.asJsonArray[1].asString) })
    }

    private fun updateCountry(r: Req): Any {
        val id = r["countryId"]
        if (storeCountries.none { it.s("id") == id }) return Msg("Please choose a country", 0)
        if (r.device.isEmpty()) return Msg("Missing device id", 0)
        deviceCountries[r.device] = DeviceCountry(id, r["prevCountryId"].ifEmpty { deviceCountries[r.device]?.countryId ?: "" })
        return Msg("Your country has been saved", 1)
    }

    // ---- members ----
    private fun userModel(u: User, r: Req): Any {
        val nat = regCountries.firstOrNull { it.s("id") == u.nationalityId }
        return linkedMapOf(
            "userId" to u.userId, "userFirstName" to u.firstName, "userlastName" to u.lastName, "userMail" to u.email,
            "countryCode" to u.countryCode, "userMobile" to u.mobile, "userCustomerGroupId" to "1", "userCredit" to "0",
            "userRewardPoints" to "0", "userCountry" to (nat?.t("name", r.lang) ?: ""), "userCountryId" to u.nationalityId,
            "userRegion" to "", "userRegionId" to "", "userMailList" to u.mailList, "userBankAccounts" to emptyList<Any>(),
            "countryInfo" to (storeCountries.firstOrNull { it.s("id") == u.storeCountryId } ?: storeCountries[0]).let { countryModel(it, r) }
        )
    }

    private fun login(r: Req): Any {
        val ph = norm(r["phone"], r["countryCode"])
        if (ph.isEmpty()) return Msg("Please enter your mobile number", 0)
        val u = userMap[ph] ?: return Msg("This mobile number is not registered", 0)
        val cc = r["countryCode"].ifEmpty { u.countryCode }
        pending[ph] = Pending(ph, cc, sendCode(ph, cc), 1, null)
        return Msg("A confirmation code was sent to your mobile", 1)
    }

    private fun register(r: Req): Any {
        val cc = r["countryCode"].filter { it.isDigit() }
        val ph = norm(r["mobile"], cc)
        val email = r["email"]
        val err = when {
            r["firstName"].isEmpty() -> "Please enter your first name"
            cc.isEmpty() -> "Please choose your country code"
            ph.length < 7 -> "Please enter a valid mobile number"
            email.isNotEmpty() && !emailRx.matches(email) -> "Please enter a valid email"
            userMap.containsKey(ph) -> "This mobile number is already registered"
            email.isNotEmpty() && userMap.values.any { it.email.equals(email, true) } -> "This email is already registered"
            else -> null
        }
        if (err != null) return Msg(err, 0)
        val reg = User("", r["firstName"], r["lastName"], email, cc, ph, r["countryId"].ifEmpty { "191" },
            r["storeCountryId"].ifEmpty { "2" }, r["mailList"].ifEmpty { "0" })
        pending[ph] = Pending(ph, cc, sendCode(ph, cc), 3, reg)
        return Msg("A confirmation code was sent to your mobile", 1)
    }

    private fun confirm(r: Req): Any {
        val ph = norm(r["phone"], r["countryCode"])
        val code = r["confirmationCode"]
        val waiting = pending[ph] ?: return Msg("No confirmation code is waiting for this mobile", 0)
        if (code.isEmpty() || code != waiting.code) return Msg("The confirmation code is not correct", 0)
        pending.remove(ph)
        val u = userMap[ph] ?: waiting.reg?.copy(userId = (++userSeq).toString())?.also { userMap[ph] = it } ?: return Msg("Unknown user", 0)
        sessions += ph to code
        if (r.device.isNotEmpty()) {
            cartOf(r.device).userId = u.userId
            if (r["pnToken"].isNotEmpty()) pnTokens[r.device] = r["pnToken"]
        }
        return listOf(userModel(u, r))
    }

    private fun resend(r: Req): Any {
        val ph = norm(r["phone"], r["countryCode"])
        val waiting = pending[ph] ?: userMap[ph]?.let { u -> Pending(ph, r["countryCode"].ifEmpty { u.countryCode }, "", 1, null).also { pending[ph] = it } }
            ?: return Msg("No confirmation code is waiting for this mobile", 0)
        waiting.code = sendCode(ph, waiting.countryCode)
        return Msg("A new confirmation code was sent", 1)
    }

    /**
     * No email is sent, unlike a real reset flow, and nothing changes; the reply only tells
     * whether some user has this email, ignoring case.
     */
    private fun forgetPassword(r: Req): Any {
        val email = r["email"]
        return if (email.isNotEmpty() && userMap.values.any { it.email.equals(email, true) })
            Msg("Instructions to reset your password were sent to your email", 1)
        else Msg("This email is not registered", 0)
    }

    private fun logout(r: Req): Any =
        if (sessions.remove(norm(r["phone"]) to r["confirmationCode"])) Msg("You have been logged out", 1) else Msg("You are not logged in", 0)

    // ---- catalogue ----
    private fun categoryModel(c: JsonObject, r: Req): Map<String, Any?> {
        val id = c.s("id")
        val main = c.s("parent") == "0"
        return linkedMapOf(
            "cat_id" to id, "cat_parent_id" to c.s("parent"), "cat_name" to c.t("name", r.lang), "cat_image" to r.img(c.s("img")),
            "cat_description" to "", "hexa_color" to c.s("color"), "place_type_id" to c.s("type").ifEmpty { null },
            "products_count" to products.values.count { it.s("cat") == id }.toString(), "activate_pickup" to c.s("pickup").ifEmpty { null },
            "sub_cats" to if (main && c.get("lazySubs")?.asBoolean != true) categories.filter { it.s("parent") == id }.map { categoryModel(it, r) } else emptyList(),
            "thumbnail" to r.img(c.s("img"))
        )
    }

    private fun categoryList(r: Req): Any = r["parentId"].ifEmpty { "0" }.let { p -> categories.filter { it.s("parent") == p }.map { categoryModel(it, r) } }

    private fun productModel(p: JsonObject, r: Req): Any {
        val price = p.d("price")
        val pkg = p.d("package").toInt()
        return linkedMapOf(
            "productId" to p.s("id"), "categoryId" to p.s("cat"), "productName" to p.t("name", r.lang), "productDescription" to p.t("desc", r.lang),
            "productImage" to r.img(p.s("img")), "thumbnail" to r.img(p.s("img")), "productPrice" to fmt(price), "productNewPrice" to fmt(price),
            "productCurrency" to currency(r), "productPackage" to pkg.toString(), "packagePrice" to fmt(price * pkg),
            "productidentifier" to p.s("unit"), "identifier" to p.s("unit"), "acceptSettingMinimumStock" to p.s("minStock"),
            "vatPercent" to fmt(vatPercent()), "vatValue" to fmt(price * vatPercent() / 100), "optionalFieldsExist" to 0,
            "productOptionalFields" to emptyList<Any>(), "storeName" to settings.t("site_name", r.lang), "quantity" to pkg.toString(),
            "isPoints" to "0", "before_qty" to "0", "imageBitMap" to ""
        )
    }

    private fun productList(r: Req): Any {
        if ((r["page"].toIntOrNull() ?: 1) > 1) return emptyList<Any>()
        val area = r["areaId"]
        return products.values.filter { p -> p.s("cat") == r["categoryId"] && (area.isEmpty() || p.strs("areas").let { it.isEmpty() || area in it }) }
            .map { productModel(it, r) }
    }

    private fun placeList(r: Req): Any = places.values.filter { it.type == r["placeType"] && (r["areaId"].isEmpty() || it.area == r["areaId"]) }.map {
        linkedMapOf(
            "id" to it.id, "placeName" to it.name, "name" to it.name, "address" to it.address, "vicinity" to it.address,
            "lat" to it.lat, "lng" to it.lng, "placeTypeId" to it.type, "areaId" to it.area,
            "geometry" to mapOf("location" to mapOf("lat" to it.lat, "lng" to it.lng))
        )
    }

    /** Pages of 25: all partners for the drawer's list (partnersPage=1), else those of the category and area. */
    private fun partnerList(r: Req): Any {
        val page = max(1, r["page"].toIntOrNull() ?: 1)
        val list = if (r["partnersPage"] == "1") {
            partners
        } else {
            val cat = r["categoryId"]
            val area = r["areaId"]
            partners.filter { (cat.isEmpty() || cat in it.cats) && (area.isEmpty() || it.areas.isEmpty() || area in it.areas) }
        }.drop((page - 1) * 25).take(25)
        return list.map { linkedMapOf("id" to it.id, "name" to it.name, "image" to r.img(it.img), "description" to it.description, "checked" to false) }
    }

    private fun expiationList(r: Req): Any = expiations.filter { it.strs("cats").let { c -> c.isEmpty() || r["categoryId"] in c } }.map {
        linkedMapOf("id" to it.s("id"), "title" to it.t("title", r.lang), "description" to it.t("desc", r.lang), "checked" to false)
    }

    // ---- cart ----
    private fun addToCart(r: Req): Any {
        if (r.device.isEmpty()) return Msg("Missing device id", 0)
        val prod = products[r["productId"]] ?: return Msg("This product was not found", 0)
        val catType = catOf(prod.s("cat"))?.s("type") ?: ""
        val total = r["totalQty"].toIntOrNull()?.takeIf { it > 0 } ?: prod.d("package").toInt()
        val maps = parseMaps(r["places"])
        val partnerId = r["partnerId"]
        val recips: List<Recipient>
        if (maps.isEmpty()) {
            if (partnerId.isEmpty()) return Msg("Please choose at least one place", 0)
            val partner = partners.firstOrNull { it.id == partnerId } ?: return Msg("This partner was not found", 0)
            if (catType != "3" && catType != "4") return Msg("This product is not delivered through partners", 0)
            if (r["expiationId"].isNotEmpty() && expiations.none { it.s("id") == r["expiationId"] }) return Msg("Unknown expiation reason", 0)
            val m = parseMaps(r["partner"]).firstOrNull() ?: emptyMap()
            recips = listOf(Recipient(partner.id, "3", partner.name, total, m["shipping_notes"] ?: "", m["reciever_name"] ?: "",
                m["giver_name"] ?: "", m["reciever_phone"] ?: "", m["deliver_to"] ?: "0"))
        } else {
            val n = maps.size
            recips = maps.mapIndexed { i, m ->
                val id = m["placeId"] ?: m["place_id"] ?: m["id"] ?: ""
                val pl = places[id] ?: return Msg("This place was not found: $id", 0)
                if (pl.type != catType && !(catType == "3" && pl.type == "4")) return Msg("${pl.name} does not accept this product", 0)
                val q = (m["qty"] ?: m["product_qty"])?.toIntOrNull() ?: (total / n + if (i == 0) total % n else 0)
                Recipient(id, pl.type, m["place_name"]?.ifEmpty { null } ?: pl.name, q, m["shipping_notes"] ?: "", m["reciever_name"] ?: "",
                    m["giver_name"] ?: "", m["reciever_phone"] ?: "", m["deliver_to"]?.ifEmpty { null } ?: "0")
            }
            if (catType == "4" && n > 1) return Msg("Only one place can be chosen for this product", 0)
            if (recips.map { it.placeId }.toSet().size < n) return Msg("A place was chosen twice", 0)
        }
        if (recips.any { it.qty <= 0 }) return Msg("Each place needs a quantity", 0)
        val minQ = settings.s("min_mousque_bottles").toIntOrNull() ?: 1
        if (prod.s("minStock") != "0" && recips.any { it.qty < minQ }) return Msg("Each place needs a quantity of at least $minQ", 0)
        val cart = cartOf(r.device)
        session(r)?.let { cart.userId = it.userId }
        cart.rows += CartRow((++rowSeq).toString(), prod.s("id"), recips.sumOf { it.qty }, recips, if (maps.isEmpty()) partnerId else "", r["expiationId"])
        return Msg("The product was added to your cart", 1)
    }

    private fun cartItem(row: CartRow, r: Req): Any {
        val p = products[row.productId]!!
        val price = p.d("price")
        val sum = price * row.qty
        return linkedMapOf(
            "cartRowId" to row.cartRowId, "shoppingType" to "product", "itemId" to row.productId, "itemName" to p.t("name", r.lang),
            "countryCheck" to currency(r), "itemPrice" to fmt(price), "itemTotalPrice" to fmt(sum), "itemImage" to r.img(p.s("img")),
            "identifier" to p.s("unit"), "itemDescription" to p.t("desc", r.lang), "quantityOrdered" to row.qty.toString(),
            "rewardPoints" to "0", "optionalFields" to emptyList<Any>(), "discount_type" to "", "vatValue" to fmt(sum * vatPercent() / 100),
            "vatPercent" to fmt(vatPercent()), "itemOldPrice" to fmt(price), "itemOldTotalPrice" to fmt(sum),
            "partnerId" to row.partnerId, "expiationId" to row.expiationId,
            "places" to row.places.map {
                linkedMapOf("placeId" to it.placeId, "placeTypeId" to it.placeTypeId, "placeName" to it.placeName, "qty" to it.qty.toString(),
                    "shipping_notes" to it.notes, "reciever_name" to it.receiverName, "giver_name" to it.giverName,
                    "reciever_phone" to it.receiverPhone, "deliver_to" to it.deliverTo)
            }
        )
    }

    private fun getCart(r: Req): Any {
        val cart = fullCart(r) ?: return Msg("Your cart is empty", 0)
        val t = totals(cart, "")
        return linkedMapOf(
            "stores" to listOf(linkedMapOf("storeId" to "1", "storeName" to settings.t("site_name", r.lang), "cartItems" to cart.rows.map { cartItem(it, r) })),
            "currency" to currency(r), "totalCost" to fmt(t.subtotal), "discount" to "0", "couponDiscount" to fmt(t.couponDiscount),
            "shippingCost" to fmt(t.shipping), "totalBeforeVat" to fmt(t.beforeVat), "vatValue" to fmt(t.vat), "finalTotalCost" to fmt(t.finalTotal),
            "cobonStatus" to (cart.coupon == null)
        )
    }

    private fun deleteFromCart(r: Req): Any {
        val cart = carts[r.device]
        val row = cart?.rows?.firstOrNull { it.cartRowId == r["cartRowId"] && (r["productId"].isEmpty() || it.productId == r["productId"]) }
            ?: return Msg("This item is not in your cart", 0)
        cart.rows.remove(row)
        if (cart.rows.isEmpty()) cart.coupon = null
        return Msg("The item was removed from your cart", 1)
    }

    private fun addCoupon(r: Req): Any {
        session(r) ?: return loginFirst
        val cart = fullCart(r) ?: return Msg("Your cart is empty", 0)
        val code = r["couponCode"]
        val c = coupons[code.uppercase()] ?: return Msg(if (code.isEmpty()) "Please enter a coupon code" else "This coupon code is not valid", 0)
        couponError(c, totals(cart, "").subtotal, currency(r))?.let { return Msg(it, 0) }
        cart.coupon = c.s("code").uppercase()
        val t = totals(cart, "")
        return linkedMapOf(
            "discountType" to c.s("type"), "minAmount" to fmt(c.d("min")), "startTime" to c.s("start"), "endTime" to c.s("end"),
            "couponCode" to c.s("code"), "totalCost" to fmt(t.subtotal), "discount" to "0", "couponDiscount" to fmt(t.couponDiscount),
            "totalBeforeVat" to fmt(t.beforeVat), "shippingCost" to fmt(t.shipping), "vatValue" to fmt(t.vat),
            "vatPercent" to fmt(vatPercent()), "finalTotalCost" to fmt(t.finalTotal)
        )
    }

    private fun totalPrice(r: Req): Any {
        val cart = fullCart(r) ?: return Msg("Your cart is empty", 0)
        val methodId = r["paymentMethodId"]
        if (methodId.isNotEmpty() && methodId !in methods) return Msg("Unknown payment method", 0)
        val t = totals(cart, methodId)
        return linkedMapOf(
            "currency" to currency(r), "totalCost" to fmt(t.subtotal), "itemsDiscount" to "0", "couponDiscount" to fmt(t.couponDiscount),
            "paymentTaxCost" to fmt(t.paymentFee), "totalBeforeVat" to fmt(t.beforeVat), "finalTotalCost" to fmt(t.finalTotal),
            "shippingCosts" to fmt(t.shipping), "wrappingCost" to "0", "vatValue" to fmt(t.vat), "vatPercent" to fmt(vatPercent())
        )
    }

    private fun paymentMethods(r: Req): Any = methods.values.map {
        linkedMapOf("methodId" to it.s("id"), "methodName" to it.t("name", r.lang), "methodImage" to r.img(it.s("img")),
            "methodExtraFees" to it.s("fees"), "methodExtraPercent" to it.s("percent"), "methodChecked" to false)
    }

    private fun bankList(r: Req): Any {
        val list = banksOf(r["storeCountryId"].ifEmpty { r.country })
        if (list.isEmpty()) return Msg("No bank accounts for this country", 0)
        return list.map {
            linkedMapOf("bankId" to it.s("id"), "bankName" to it.s("name"), "bankImage" to r.img(it.s("img")),
                "bankAccountName" to it.s("account"), "bankAccountNumber" to it.s("number"), "itemChecked" to false)
        }
    }

    // ---- orders ----
    private fun createOrder(r: Req): Any {
        val u = session(r) ?: return loginFirst
        val cart = fullCart(r) ?: return Msg("Your cart is empty", 0)
        val methodId = r["paymentMethodId"]
        if (methodId !in methods) return Msg("Please choose a payment method", 0)
        val repeat = if (r["toBeRepeated"] == "1") r["repeate_times"].toIntOrNull()?.takeIf { it in 1..12 }
            ?: return Msg("Please choose the subscription period", 0) else 0
        val start = if (repeat > 0) r["ordersStartTime"].toLongOrNull() ?: return Msg("Please choose the first delivery date", 0) else 0L
        if (repeat > 0 && start < LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()) return Msg("The first delivery date has passed", 0)
        var receipt: String? = null
        if (methodId == "3") {
            if (banksOf(r.country).none { it.s("id") == r["bankId"] }) return Msg("Please choose a bank", 0)
            receipt = saveUpload(decodeImage(r["image"]) ?: return Msg("Please attach the transfer receipt", 0))
        }
        if ((methodId.toIntOrNull() ?: 0) in 13..16) {
            val id = (++cartSeq).toString()
            payments[id] = PendingPayment(id, r.device, u.userId, r.country, methodId, repeat, start)
            return Msg("Please complete the payment", 1, cartId = id, paymentURL = "${r.base}payment/$id")
        }
        val o = placeOrder(cart, u, r.country, methodId, if (methodId == "3") r["bankId"] else "", repeat, start, r["userNotes"])
        receipt?.let { o.bankStatements += it }
        return Msg("Your order has been received", 1, orderId = o.orderNumber)
    }

    private fun placeOrder(cart: Cart, u: User, country: String, methodId: String, bankId: String, repeat: Int, start: Long, note: String): Order {
        val t = totals(cart, methodId)
        val cur = storeCountries.firstOrNull { it.s("id") == country }?.s("currency") ?: "SAR"
        val lines = cart.rows.flatMap { row ->
            val p = products[row.productId]!!
            row.places.map { pl ->
                val place = places[pl.placeId]
                OrderLine(row.productId, p.t("name", "1"), p.s("img"), p.s("unit"), p.d("price"), pl.qty, pl,
                    place?.lat?.toString() ?: "", place?.lng?.toString() ?: "")
            }
        }
        val created = LocalDateTime.now().format(dtf)
        val due = if (repeat > 0) Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault()).toLocalDate() else LocalDate.now()
        // Orders never move on by themselves here, unlike a real store where they get processed
        // and delivered: the status changes only through setOrderStatus, so rateOrder refuses
        // every order until a test marks it delivered.
        val first = if (methodId == "3") "5" else "2"
        fun make(main: String, n: Int, dueDate: LocalDate, firstOrder: Int) =
            Order((++orderSeq).toString(), u.userId, cart.deviceId, country, cur, lines, t.times(n), methodId, bankId, created, main, repeat,
                dueDate.toString(), firstOrder, cart.coupon ?: "", note).also { setStatus(it, first, "Order received"); orderList += it }
        val main = make("0", max(1, repeat), due, if (repeat > 0) 1 else 0)
        for (i in 1 until repeat) make(main.orderNumber, 1, due.plusMonths(i.toLong()), 0)
        cart.rows.clear()
        cart.coupon = null
        return main
    }

    /**
     * Since nothing sets orderId, this answers "not completed" for every known cart unless a test
     * has set it.
     */
    private fun checkCart(r: Req): Any {
        val payment = payments[r["cartId"]]?.takeIf { r.device.isEmpty() || it.deviceId == r.device }
            ?: return Msg("This cart was not found", 0, status = true)
        return payment.orderId?.let { Msg("The payment was completed", 1, orderId = it, status = false) }
            ?: Msg("The payment has not been completed", 0, status = true)
    }

    private fun followOrders(r: Req): Any {
        val u = session(r) ?: return loginFirst
        val list = orderList.filter { it.userId == u.userId }.asReversed()
        if (list.isEmpty()) return Msg("You have no orders yet", 0)
        val page = max(1, r["page"].toIntOrNull() ?: 1)
        val slice = list.drop((page - 1) * 10).take(10)
        if (slice.isEmpty()) return Msg("No more orders", 0)
        return slice.map {
            linkedMapOf("orderNumber" to it.orderNumber, "orderTotal" to fmt(it.totals.subtotal), "orderFinalTotal" to fmt(it.totals.finalTotal),
                "orderCreateDate" to it.createDate, "orderStatus" to statuses.t(it.statusId, r.lang), "orderStatusId" to it.statusId,
                "orderStatusImage" to r.img("status-" + it.statusId), "mainOrderId" to it.mainOrderId)
        }
    }

    private fun ownedOrder(r: Req, u: User) = orderList.firstOrNull { it.orderNumber == r["orderNumber"] && it.userId == u.userId }

    private fun orderDetails(r: Req): Any {
        val u = session(r) ?: return loginFirst
        val o = ownedOrder(r, u) ?: return Msg("This order was not found", 0)
        val t = o.totals
        val vatRate = vatPercent()
        // invoiceQrCode and orderImages point at /images/ names, which this server answers with
        // generated flat squares, so the app gets no scannable code and no real delivery photo.
        return linkedMapOf(
            "orderNumber" to o.orderNumber, "orderTotal" to fmt(t.subtotal), "orderFinalTotal" to fmt(t.finalTotal),
            "orderCreateDate" to o.createDate, "orderPaymentMethod" to (methods[o.paymentMethodId]?.t("name", r.lang) ?: ""),
            "orderPaymentMethodId" to o.paymentMethodId, "orderPaymentFees" to fmt(t.paymentFee), "orderShippingCost" to fmt(t.shipping),
            "orderWrappingCost" to "0", "orderDiscount" to "0", "orderCouponDiscount" to t.couponDiscount.toLong().toString(),
            "bankStatement" to (o.bankStatements.firstOrNull()?.let { r.base + it } ?: ""),
            "bankStatementList" to o.bankStatements.map { r.base + it }, "bankId" to o.bankId, "orderNote" to o.note,
            "orderCurrentStatus" to statuses.t(o.statusId, r.lang), "orderCurrentStatusId" to o.statusId,
            "shippingType" to "Delivery", "orderRating" to o.rating.toString(), "ratingText" to o.ratingText,
            "orderProducts" to o.lines.map {
                linkedMapOf("productId" to it.productId, "productName" to (products[it.productId]?.t("name", r.lang) ?: it.name),
                    "productImage" to r.img(it.image), "productPrice" to fmt(it.price), "productNewPrice" to fmt(it.price), "qty" to it.qty.toString(),
                    "quantity" to it.qty.toString(), "identifier" to it.unit, "productidentifier" to it.unit, "productCurrency" to o.currency,
                    "vatPercent" to fmt(vatRate), "vatValue" to fmt(it.price * it.qty * vatRate / 100), "place_name" to it.place.placeName,
                    "deliver_to" to it.place.deliverTo, "reciever_name" to it.place.receiverName, "reciever_phone" to it.place.receiverPhone,
                    "shipping_lat" to it.lat, "shipping_lng" to it.lng, "imageBitMap" to "", "before_qty" to "0", "optionalFieldsExist" to 0,
                    "productOptionalFields" to emptyList<Any>(), "storeName" to "", "productDescription" to "", "isPoints" to "0",
                    "acceptSettingMinimumStock" to "0")
            },
            "orderHistory" to o.history.map {
                linkedMapOf("orderStatusDate" to it.date, "orderStatus" to statuses.t(it.statusId, r.lang), "orderStatusNote" to it.note)
            },
            "branchName" to "", "vatValue" to fmt(t.vat), "vatPercent" to fmt(vatRate), "currency" to o.currency,
            "isSubscribedFirstOrder" to o.isSubscribedFirstOrder, "mainOrderId" to o.mainOrderId, "repeateTimes" to o.repeateTimes.toString(),
            "dueDate" to o.dueDate, "orderImages" to o.deliveryImages.map { r.base + it }, "invoiceQrCode" to r.img("qr-" + o.orderNumber),
            "orderGiftCard" to ""
        )
    }

    private fun uploadReceipt(r: Req): Any {
        val u = session(r) ?: return loginFirst
        val o = ownedOrder(r, u) ?: return Msg("This order was not found", 0)
        if (o.paymentMethodId != "3") return Msg("This order is not paid by bank transfer", 0)
        o.bankStatements += saveUpload(decodeImage(r["image"]) ?: return Msg("Please attach a valid image", 0))
        return Msg("The receipt was uploaded", 1)
    }

    private fun rateOrder(r: Req): Any {
        val u = session(r) ?: return loginFirst
        val o = ownedOrder(r, u) ?: return Msg("This order was not found", 0)
        val rate = r["orderRate"].toIntOrNull()
        return when {
            rate == null || rate !in 1..5 -> Msg("Please choose a rating from 1 to 5", 0)
            o.rating > 0 -> Msg("This order has already been rated", 0)
            o.statusId != "1" -> Msg("Only delivered orders can be rated", 0)
            else -> { o.rating = rate; o.ratingText = r["ratingText"]; Msg("Thank you for your rating", 1) }
        }
    }

    // ---- misc ----
    private fun staticPage(r: Req): Any =
        pages[r["pageId"]]?.let { linkedMapOf("title" to it.t("title", r.lang), "pageText" to it.t("text", r.lang)) } ?: Msg("This page was not found", 0)

    private fun contactUs(r: Req): Any {
        val err = when {
            r["name"].isEmpty() -> "Please enter your name"
            !emailRx.matches(r["email"]) -> "Please enter a valid email"
            r["title"].isEmpty() -> "Please enter a title"
            r["comment"].isEmpty() -> "Please write your comment"
            else -> null
        }
        if (err != null) return Msg(err, 0)
        contacts += ContactMessage(r["name"], r["email"], r["userPhone"], r["title"], r["comment"], r.device)
        return Msg("Thank you, we received your message", 1)
    }

    companion object {
        /** Starts on 127.0.0.1 (port 0 = any free port). Data: [dataFile], else -Dstore.data, else the classpath, else stubs/store/store-data.json. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataFile: File? = null): StoreServer = StoreServer(JsonParser.parseString(loadData(dataFile)).asJsonObject, port)

        private fun loadData(f: File?): String {
            f?.let { return it.readText() }
            System.getProperty("store.data")?.let { return File(it).readText() }
            for (res in listOf("/stubs/store/store-data.json", "/store-data.json"))
                StoreServer::class.java.getResourceAsStream(res)?.use { return it.readBytes().toString(Charsets.UTF_8) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                for (c in listOf("stubs/store/store-data.json", "store-data.json")) File(dir, c).takeIf { it.isFile }?.let { return it.readText() }
                dir = dir.parentFile
            }
            error("store-data.json not found (set -Dstore.data=<path>)")
        }
    }
}

/** Runs the stand-in alone: args[0] or STORE_PORT picks the port (default 8080). */
fun main(args: Array<String>) {
    val s = StoreServer.start(args.firstOrNull()?.toIntOrNull() ?: System.getenv("STORE_PORT")?.toIntOrNull() ?: 8080)
    println("[store-stub] listening on ${s.baseUrl} (API ${s.baseUrl}api/)")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
}
