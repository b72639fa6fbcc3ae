/*
 * Drives the cart flow under Robolectric against the test store server. Shared helpers set up app
 * state, seed the server's cart, open screens and lay out RecyclerViews so rows can be read and
 * clicked. CartTest covers the recipients form: splitting a package over places, phone checks,
 * partner mode and recycled rows. It also covers the cart screen: totals, delete, coupons,
 * recycled cells and leaving before a reply. Each test calls startApp after AppTest's reset, and
 * assertions read what the app posted through store.cart(device).
 */
package com.dd.thawab

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.models.PartnerModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.products
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShoppingCartFragment
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShippingRecipientsFormFragment
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.dashboard.DashboardRVAdapter
import com.dd.thawab.ui.members.MembersActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch

/**
 * Being a getter, it is looked up on each access and so gives the current test's application.
 */
internal val app get() = RuntimeEnvironment.getApplication()
/**
 * The !! throws while AppConstants.deviceId is null, so tests read it only after startApp.
 */
internal val device get() = AppConstants.deviceId!!
/**
 * The app's own JSON object, so server replies parse into the same models the app builds.
 */
private val gson = AppConstants.jsonResponse

/** What SplashActivity sets up before any catalogue screen. */
internal fun startApp() {
    // Sets a fixed ANDROID_ID before setApplicationConstants runs, so whatever that reads from
    // Settings is the same in every test.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "cart-device")
    AppCoreController(app).setApplicationConstants()
    // AppTest's reset does not clear these process-wide fields, so they are set here to keep one
    // test's partner or category from reaching the next.
    AppConstants.minOrderQuantity = 2
    AppConstants.selectedMainCat = null
    AppConstants.partnerModel = null
}

/** Puts [productId] in this device's cart for [places] (JSON), each place's share left to the stand-in. */
internal fun addToCart(productId: String = "101", places: String = """[{"placeId":"1101"}]""") =
    AppTest.post("user_shopping_cart/index", "deviceId" to device, "productId" to productId, "places" to places)

/**
 * setup() takes the activity through create, start and resume before returning it.
 */
internal fun openCart(): ShoppingCartActivity = Robolectric.buildActivity(ShoppingCartActivity::class.java).setup().get()

/** Lays [rv] out and gives its item views. */
internal fun items(rv: RecyclerView): List<View> {
    // The exact 5000 px height lets every row of a short list be laid out, which the !! below
    // needs; a list taller than that fails there.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 5000)
    // Item views come back in adapter order, one per item.
    return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}

/**
 * type uses setText, which fires the EditText's text watchers as typing would.
 */
internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
internal fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
internal fun View.click(id: Int) = findViewById<View>(id).performClick()

class CartTest : AppTest() {
    // Fetches places of the given type for area 1 from the server and keeps the first n, in the
    // server's order.
    private fun places(type: String, n: Int) =
        gson.fromJson(AppTest.post("places", "placeType" to type, "areaId" to "1"), Array<PlacesResult>::class.java).take(n)

    /** Taps the first product of [cat] on the dashboard's product list, with [chosen] places selected on the map. */
    private fun openForm(cat: String, type: String, chosen: List<PlacesResult>, expiation: String = "", partner: PartnerModel? = null): ShippingRecipientsFormFragment {
        // Order matters: the partner is set before the activity starts, the categories load before
        // the adapter is used, and the places list is set before the click opens the form.
        startApp()
        AppConstants.partnerModel = partner
        val act = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        waitFor("categories") { act.findViewById<RecyclerView>(R.id.catList)?.adapter != null }
        AppConstants.selectedCatColor = "#42A5F5"
        AppConstants.selectedPlacesList = ArrayList(chosen)
        // The category's first product on the server; type and expiation are passed to the adapter
        // as the dashboard list would pass them.
        val product = gson.fromJson(AppTest.post("products", "categoryId" to cat, "areaId" to "1"), Array<products>::class.java)[0]
        val adapter = DashboardRVAdapter(listOf(product), act, expiation, type, ProgressDialog(act))
        // Binds one row into a bare FrameLayout and clicks it, standing for a tap on the
        // dashboard's first product.
        adapter.createViewHolder(FrameLayout(act), 0).also { adapter.bindViewHolder(it, 0) }.itemView.performClick()
        // Idling runs the fragment transaction the click posted, so the form is in catContainer on
        // the next line.
        shadowOf(Looper.getMainLooper()).idle()
        val form = act.supportFragmentManager.findFragmentById(R.id.catContainer) as ShippingRecipientsFormFragment
        // The form loads its country keys by request, and pickKey needs them listed.
        waitFor("country keys") { form.countryNamesList.isNotEmpty() }
        return form
    }

    private fun rows(form: ShippingRecipientsFormFragment) = items(form.requireView().findViewById(R.id.shippingForm_RV))

    /** Opens the row's country key picker and taps the entry for [key]. */
    private fun pickKey(row: View, key: String) {
        // The picker is the latest dialog; its entries show keys as "( key )", so the match is
        // made on that text.
        row.click(R.id.countryKeyBtn)
        items(ShadowDialog.getLatestDialog().findViewById(R.id.countryList)).map { it as TextView }
            .first { it.text.contains("( $key )") }.performClick()
    }

    // peekNextStartedActivity only looks, and nextStartedActivity then takes the intent, so each
    // call here needs a fresh start.
    private fun sentCart(form: ShippingRecipientsFormFragment): Intent {
        waitFor("cart screen") { shadowOf(form.requireActivity()).peekNextStartedActivity() != null }
        return shadowOf(form.requireActivity()).nextStartedActivity
    }

    @Test
    fun recipientsFormSplitsThePackageOverThePlacesAndSendsThemToTheCart() {
        // Three places share a package of 10.
        val chosen = places("1", 3)
        val form = openForm("11", "1", chosen)
        val rows = rows(form)
        assertEquals(chosen.map { it.placeName }, rows.map { it.findViewById<TextView>(R.id.place_title).text.toString() })
        with(rows[0]) {
            type(R.id.input_field, "Giver"); type(R.id.input_field_1, "Receiver")
            // Key 20 replaces the default on the button and is put before the number, so
            // 1001234567 is sent as 201001234567.
            pickKey(this, "20")
            assertEquals("20", findViewById<Button>(R.id.countryKeyBtn).text.toString())
            type(R.id.input_field_2, "1001234567"); type(R.id.input_field_3, "After Asr")
            // Female sends deliver_to "2"; row 1's male choice keeps the default "1".
            click(R.id.femaleSection_check)
        }
        rows[1].click(R.id.maleSection_check)
        form.requireView().findViewById<Button>(R.id.btnSendData).performClick()

        assertEquals(ShoppingCartActivity::class.java.name, sentCart(form).component!!.className)
        val sent = store.cart(device).single()
        assertEquals("101", sent.productId)
        // 4 + 3 + 3 = 10: the even share is 3 and the leftover 1 goes to the first place.
        assertEquals(listOf(4, 3, 3), sent.places.map { it.qty })
        assertEquals(chosen.map { it.id }, sent.places.map { it.placeId })
        with(sent.places[0]) {
            assertEquals(listOf("Giver", "Receiver", "201001234567", "After Asr", "2"), listOf(giverName, receiverName, receiverPhone, notes, deliverTo))
        }
        assertEquals(listOf("1", "1"), sent.places.drop(1).map { it.deliverTo })
        // Rows left untouched send an empty phone, not a country key on its own.
        assertEquals(listOf("", ""), sent.places.drop(1).map { it.receiverPhone })
    }

    @Test
    fun anInvalidPhoneNamesItsPlaceAndSendsNothingWhileSkipClearsTheFieldsAndSends() {
        // With place type 2 the form hides the male/female choice.
        val chosen = places("2", 2)
        val form = openForm("21", "2", chosen)
        val rows = rows(form)
        assertEquals(View.GONE, rows[0].findViewById<View>(R.id.sectionRadioGroup).visibility)
        // Row 0's phone passes and row 1's "12" does not, so the toast names row 1's place as
        // "<place> ... <message>" and nothing is posted.
        rows[0].type(R.id.input_field_2, "500000001")
        rows[1].type(R.id.input_field, "Giver")
        rows[1].type(R.id.input_field_2, "12")
        form.requireView().findViewById<Button>(R.id.btnSendData).performClick()
        assertEquals("${chosen[1].placeName} ... ${app.getString(R.string.validMobileRequired)}", ShadowToast.getTextOfLatestToast())
        // Idling lets any request the click queued reach the server before the empty check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.cart(device).isEmpty())

        // Skip drops what was typed: both places go with empty giver and phone, and 50 splits as
        // 25 and 25.
        form.requireView().findViewById<Button>(R.id.btnSkip).performClick()
        sentCart(form)
        val sent = store.cart(device).single().places
        assertEquals(listOf(25, 25), sent.map { it.qty })
        assertTrue(sent.all { it.giverName == "" && it.receiverPhone == "" })
    }

    @Test
    fun partnerModeHasOneRowForTheChosenPartner() {
        // Partner mode with no places and expiation "2" gives one row, titled with the partner's
        // name.
        val form = openForm("31", "3", emptyList(), "2", PartnerModel("506", "", "Ikram Charity", true, ""))
        val rows = rows(form)
        assertEquals(listOf("Ikram Charity"), rows.map { it.findViewById<TextView>(R.id.place_title).text.toString() })
        rows[0].type(R.id.input_field, "Giver")
        // With no key picked, the default 966 is put first, giving 966500000002.
        rows[0].type(R.id.input_field_2, "500000002")
        form.requireView().findViewById<Button>(R.id.btnSendData).performClick()
        sentCart(form)
        val row = store.cart(device).single()
        // The partner id and expiation go on the cart row, and the single place carries the whole
        // package of 10.
        assertEquals(listOf("506", "2", "311"), listOf(row.partnerId, row.expiationId, row.productId))
        assertEquals(listOf("Giver", "966500000002", 10), row.places.single().let { listOf(it.giverName, it.receiverPhone, it.qty) })
    }

    /** Lays [rv] out 300 px high and scrolls it down as a finger does until row [i] shows; gives the row. */
    private fun scrollTo(rv: RecyclerView, i: Int): View {
        // A 300 px window holds only a few rows, so scrolling recycles holders and rebinds them to
        // other positions.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 300)
        // Steps 50 px toward row i, judging direction from the first visible child's position,
        // until row i's holder is laid out.
        while (rv.findViewHolderForAdapterPosition(i) == null) rv.scrollBy(0, if (i > rv.getChildAdapterPosition(rv.getChildAt(0))) 50 else -50)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun recycledRowsShowAndWriteTheirOwnPlaceAndADeletedPhoneIsSentEmpty() {
        // Five places overflow the 300 px window, so later rows reuse holders that earlier rows
        // filled.
        val chosen = places("1", 5)
        val form = openForm("11", "1", chosen)
        val rv = form.requireView().findViewById<RecyclerView>(R.id.shippingForm_RV)
        for (i in chosen.indices) with(scrollTo(rv, i)) {
            // Each row first shows an empty giver and no section, so a reused holder carries
            // nothing over from its earlier place.
            assertEquals("" to false, text(R.id.input_field) to findViewById<RadioButton>(R.id.femaleSection_check).isChecked)
            type(R.id.input_field, "Giver $i")
            if (i == 0) click(R.id.femaleSection_check)
        }
        // Typing then clearing row 4's phone must send "", not the last text that was typed.
        with(scrollTo(rv, 4)) { type(R.id.input_field_2, "500000002"); type(R.id.input_field_2, "") }
        form.requireView().findViewById<Button>(R.id.btnSendData).performClick()
        sentCart(form)
        val sent = store.cart(device).single().places
        assertEquals(chosen.indices.map { "Giver $it" }, sent.map { it.giverName })
        // Only row 0 chose female, so only its deliver_to is "2".
        assertEquals(listOf("2", "1", "1", "1", "1"), sent.map { it.deliverTo })
        assertEquals("", sent[4].receiverPhone)
    }

    private fun cartFragment(act: ShoppingCartActivity) = act.getCurrentFragment() as ShoppingCartFragment

    /** Deletes the cart's first item as the user does, and waits for the cart screen that replaces [act]'s. */
    private fun deleteFirst(act: ShoppingCartActivity): View {
        // The old fragment is kept to tell when the screen has been replaced.
        val old = cartFragment(act)
        items(old.requireView().findViewById(R.id.cartPlaces_RV))[0].click(R.id.deleteImage)
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.deleteAlert), shadowOf(ask).message)
        // Confirming sends the delete; the cart reloads into a new fragment, whose loader must be
        // hidden before its view is read.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("reloaded cart") { cartFragment(act) !== old && !cartFragment(act).progressLoader.isShowing }
        return cartFragment(act).requireView()
    }

    @Test
    fun cartShowsItemsWithPlacesAndTheStoreTotalsAndDeleteAsksThenReloads() {
        startApp()
        // The first item has two places, one of them with recipient details; the second item is
        // another product with one place.
        addToCart("101", """[{"placeId":"1101","reciever_name":"Huda","reciever_phone":"966500000002","shipping_notes":"Gate 3"},{"placeId":"1102"}]""")
        addToCart("211", """[{"placeId":"1201"}]""")
        val act = openCart()
        waitFor("cart") { cartFragment(act).cartList.size == 2 }
        val view = cartFragment(act).requireView()
        val cells = items(view.findViewById(R.id.cartPlaces_RV))
        assertEquals(listOf("Water carton 330 ml", "Iftar meal"), cells.map { it.text(R.id.productName) })
        // 10 cartons at 12 SAR each give the 120 SAR figure.
        assertEquals("10 carton\n120SAR ( 12SAR /carton )", cells[0].text(R.id.place_products_count))
        val places = items(cells[0].findViewById(R.id.placesList))
        // The package of 10 is split 5 and 5 over the two places.
        assertEquals(listOf("Al-Rajhi Mosque" to "5 carton", "Al-Taqwa Mosque" to "5 carton"), places.map { it.text(R.id.placeName) to it.text(R.id.placeProductsCount) })
        assertEquals("${app.getString(R.string.recipientName)} : Huda\n${app.getString(R.string.recipientMobile)} : 966500000002\n" +
            "${app.getString(R.string.notes)} : Gate 3", places[0].text(R.id.placeShippmentInfo))
        // The place without recipient details hides its info line.
        assertEquals(View.GONE, places[1].findViewById<View>(R.id.placeShippmentInfo).visibility)
        // The store's figures, and no discount lines for its "0" discounts.
        assertEquals("870 SAR\n15 SAR\n885 SAR\n130.5 SAR", view.text(R.id.headValueText))
        // Four titles match the four values, and 885 + 130.5 gives the 1015.5 total.
        assertEquals(4, view.text(R.id.headTitleText).lines().size)
        assertEquals("1015.5 SAR", view.text(R.id.totalValueText))
        // No coupon is applied yet, so the coupon box shows.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.couponCodeView).visibility)

        // Each delete also removes the item on the server; the second one empties the cart and
        // hides the totals and the send button.
        assertEquals(1, items(deleteFirst(act).findViewById(R.id.cartPlaces_RV)).size)
        assertEquals(listOf("211"), store.cart(device).map { it.productId })
        val empty = deleteFirst(act)
        assertEquals("Your cart is empty", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, empty.findViewById<View>(R.id.totalLayout).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.btnSendData).visibility)
    }

    @Test
    fun couponAndSendNeedASignedInUserAndAValidCouponShowsTheDiscountedTotals() {
        startApp()
        addToCart()
        val act = openCart()
        waitFor("cart") { cartFragment(act).cartList.isNotEmpty() }
        val view = cartFragment(act).requireView()
        // An empty code only shows a toast; a filled code, or Send, while signed out opens the
        // login screen instead.
        view.click(R.id.btnApplyCoupon)
        assertEquals(app.getString(R.string.couponCodeRequired), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(act).nextStartedActivity)
        view.type(R.id.coupon_input_field, "SAVE10")
        view.click(R.id.btnApplyCoupon)
        assertEquals(MembersActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        view.click(R.id.btnSendData)
        assertEquals(MembersActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // Signs in with the cart's device id, after which coupon checks go to the server.
        signIn(device)
        view.type(R.id.coupon_input_field, "OLD20")
        view.click(R.id.btnApplyCoupon)
        // The server's refusal text shows as a toast, and the box stays for another try.
        waitFor("coupon refused") { ShadowToast.getTextOfLatestToast() == "This coupon has expired" }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.couponCodeView).visibility)
        view.type(R.id.coupon_input_field, "SAVE10")
        view.click(R.id.btnApplyCoupon)
        // An accepted coupon hides the box; 115 + 16.5 gives the 131.5 total, with no product
        // discount line.
        waitFor("coupon") { view.findViewById<View>(R.id.couponCodeView).visibility == View.GONE }
        assertEquals("120 SAR\n5 SAR\n10 SAR\n115 SAR\n16.5 SAR", view.text(R.id.headValueText))
        assertFalse(view.text(R.id.headTitleText).contains(app.getString(R.string.product_discount)))
        assertEquals("131.5 SAR", view.text(R.id.totalValueText))
        // The server keeps the coupon on this device's cart.
        assertEquals("SAVE10", store.cartCoupon(device))
        // Opened again, the cart shows the kept coupon's line beside its value, and no coupon box.
        val again = openCart()
        waitFor("cart again") { cartFragment(again).cartList.isNotEmpty() }
        with(cartFragment(again).requireView()) {
            // Reopened, the coupon value has a trailing space that the first display lacks, and
            // this text is asserted as is.
            assertEquals("120 SAR\n5 SAR\n10 SAR \n115 SAR\n16.5 SAR", text(R.id.headValueText))
            assertEquals(app.getString(R.string.coupon_discount), text(R.id.headTitleText).lines()[2])
            assertEquals(View.GONE, findViewById<View>(R.id.couponCodeView).visibility)
        }
    }

    @Test
    fun recycledCartCellsShowTheirOwnPlacesOrNone() {
        startApp()
        // Six identical items; the last three have their places cleared on the server, so they
        // list none.
        repeat(6) { addToCart() }
        store.cart(device).drop(3).forEach { (it.places as MutableList<*>).clear() } // the store lists no places for these
        val act = openCart()
        waitFor("cart") { cartFragment(act).cartList.size == 6 }
        val rv = cartFragment(act).requireView().findViewById<RecyclerView>(R.id.cartPlaces_RV)
        // Scrolls down to 5 and back to 0 so cells get bound from recycled holders in both
        // directions.
        val order = (0..5) + (5 downTo 0)
        val shown = order.map { i -> scrollTo(rv, i).let { it.findViewById<View>(R.id.placesText).visibility to it.findViewById<RecyclerView>(R.id.placesList).adapter?.itemCount } }
        // Cells 0 to 2 show the places header with one place; cells 3 to 5 hide it and have no
        // places adapter, whichever holder they reuse.
        assertEquals(order.map { if (it < 3) View.VISIBLE to 1 else View.GONE to null }, shown)
    }

    @Test
    fun leavingTheCartBeforeItsReplyClosesTheLoaderAndDropsTheReply() {
        startApp()
        addToCart()
        // The latch holds OkHttp's proxy lookup, so the cart request cannot go out until the
        // activity is gone.
        val gate = CountDownLatch(1)
        val crashes = mutableListOf<Throwable>()
        val proxies = ProxySelector.getDefault()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The app's requests wait at their proxy choice until the screen is gone.
        ProxySelector.setDefault(object : ProxySelector() {
            // select blocks on the latch, then connects directly.
            override fun select(uri: URI): List<Proxy> = gate.await().let { listOf(Proxy.NO_PROXY) }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // Exceptions on other threads are collected rather than ending the run, so a late reply
        // that touches the closed screen shows up in crashes.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val cart = Robolectric.buildActivity(ShoppingCartActivity::class.java).setup()
            val loader = cartFragment(cart.get()).progressLoader
            // Destroying the screen must dismiss the loader while the request is still held.
            cart.pause().stop().destroy()
            assertFalse(loader.isShowing)
            gate.countDown()
            // The sleep lets the released request get its reply; idling then runs any callback it
            // posted.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Released again in case an assertion failed first, so the held thread can finish; the
            // global proxy selector and handler are restored for later tests.
            gate.countDown()
            ProxySelector.setDefault(proxies)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
