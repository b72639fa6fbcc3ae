/*
 * Drives the order log, order details, receipt upload, rating and invoice screens of MainActivity
 * through Robolectric, against the store inherited from AppTest. Each test signs the seeded user
 * in on a fixed device id and saves store country "2". It then places orders by posting straight
 * to the cart and create-order endpoints with order(), so the screens find data ready. openOrders
 * starts at SplashActivity, follows the intent it fires to MainActivity and selects the drawer's
 * orders item. Lists have no children until measured and laid out, so layout() is called before
 * rows are read, and details() waits until the fragment's loaded result matches the tapped row.
 */
package com.dd.thawab

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.orders.OrderDetailsFragment
import com.dd.thawab.ui.orders.OrderLogFragment
import com.dd.thawab.ui.orders.orderLogViewHolder
import com.dd.thawab.ui.splash.SplashActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class OrdersTest : AppTest() {
    private val phone = "500000001"
    private val device = "orders-test-device"
    /**
     * Filled by signInHere; order() sends it with every create_order post, so signInHere must run
     * first.
     */
    private var code = ""
    /**
     * Base64 image that order() sends as the transfer receipt and that the receipt test decodes
     * into the camera's photo file.
     */
    private val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    /** Signs the seeded user in on this device and keeps the store country that configuration would have saved. */
    private fun signInHere() {
        code = signIn(device)
        // The store country is written straight into shared preferences, since these tests skip
        // the configuration screen.
        AppCoreController(RuntimeEnvironment.getApplication()).setSharedPreference(AppConstants.STORE_CONTERY_SHARED_KEY, "2")
    }

    /** Orders product 101 (10 cartons at each of [places] mosques); method "3" pays by transfer with a receipt; months > 0 subscribes. */
    private fun order(method: String = "1", months: Int = 0, places: Int = 1): String {
        // One JSON entry for each place, with ids 110 followed by the index; places = 2 gives
        // [{"placeId":"1101","qty":"10"},{"placeId":"1102","qty":"10"}].
        post("user_shopping_cart/index", "deviceId" to device, "productId" to "101",
            "places" to (1..places).joinToString(",", "[", "]") { """{"placeId":"110$it","qty":"10"}""" })
        // ordersStartTime is in seconds, one day (86400 s) from now; toBeRepeated is "1" only when
        // months is positive, and repeate_times carries the month count.
        val reply = post("create_order/index", "phone" to phone, "confirmationCode" to code, "deviceId" to device,
            "paymentMethodId" to method, "bankId" to "1", "image" to png, "toBeRepeated" to if (months > 0) "1" else "0",
            "repeate_times" to "$months", "ordersStartTime" to "${System.currentTimeMillis() / 1000 + 86400}")
        return JsonParser.parseString(reply).asJsonObject["orderId"].asString
    }

    private lateinit var mainScreen: ActivityController<MainActivity>

    /** Starts the app as the user does (the splash loads the settings and moves on) and opens the drawer's orders item. */
    private fun openOrders(): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // peek, not next, so the intent stays queued for the line below to take.
        waitFor("the splash to move on") { shadowOf(splash).peekNextStartedActivity() != null }
        mainScreen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        val main = mainScreen.get()
        main.onNavigationItemSelected(main.navView.menu.findItem(R.id.nav_order))
        return main
    }

    /**
     * Exact 1080-pixel width at the given height; a taller height lets a ListView create more
     * children, hence 6000 for the details list.
     */
    private fun layout(v: View, height: Int = 1920) {
        v.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, height)
    }

    private fun orderList(main: MainActivity, rows: Int): RecyclerView {
        lateinit var list: RecyclerView
        // Polls until the list exists with at least rows items, capturing it on the way; ?: 0
        // covers the moments before the view or its adapter exist.
        waitFor("$rows orders") { (main.findViewById<RecyclerView>(R.id.OrderLogList)?.also { list = it }?.adapter?.itemCount ?: 0) >= rows }
        layout(list)
        return list
    }

    private fun row(list: RecyclerView, i: Int): orderLogViewHolder {
        // Scroll, then lay out again so that the holder for i is bound;
        // findViewHolderForAdapterPosition returns null for positions that are not laid out.
        list.scrollToPosition(i)
        layout(list)
        return list.findViewHolderForAdapterPosition(i) as orderLogViewHolder
    }

    /** Taps the row's details button and waits for the order's values. */
    private fun details(main: MainActivity, list: RecyclerView, i: Int): OrderDetailsFragment {
        // The number is read before the tap, and row is called again for the button because the
        // new layout may rebind holders.
        val number = row(list, i).orderNumber.text
        row(list, i).orderDetailsBtn.performClick()
        lateinit var f: OrderDetailsFragment
        // Only a details fragment whose result carries the tapped number is taken, so an empty one
        // or one showing another order is not read.
        waitFor("order $number") {
            (main.supportFragmentManager.findFragmentById(R.id.main_activity_container) as? OrderDetailsFragment)?.also { f = it }
                ?.OrderDetailsResult?.orderNumber == number
        }
        return f
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun orderLogShowsTheServersMessageThenPagesOfOrdersWithTotalsPrepaidAndInvoiceButtons() {
        signInHere()
        val main = openOrders()
        // With no orders yet, the server's message is shown as a toast.
        waitFor("the no-orders message") { ShadowToast.getTextOfLatestToast() == "You have no orders yet" }

        // months = 12 makes 12 orders, the main one and 11 children, listed newest first, so the
        // main order comes last.
        val mainOrder = order(months = 12) // the main order and 11 monthly child orders, newest first
        store.setOrderStatus(mainOrder, "1")
        // Selecting the item again reloads the log with the new orders.
        main.onNavigationItemSelected(main.navView.menu.findItem(R.id.nav_order))
        // The first page holds 10 rows; the other 2 come with the second page.
        val list = orderList(main, 10)
        val child = row(list, 0)
        // Row 0 is a child order: its total reads as pre-paid, and it has no invoice button.
        assertEquals("${main.getString(R.string.total)} ${main.getString(R.string.pre_paid)}", child.orderTotal.text.toString())
        assertEquals(View.GONE, child.orderInvoiceBtn.visibility)

        // Scrolling past the end asks for the next page.
        list.scrollBy(0, 5000)
        waitFor("the second page") { list.adapter!!.itemCount == 12 }
        val first = row(list, 11)
        assertEquals(mainOrder, first.orderNumber.text.toString())
        // 1716 = 12 × 143, and 143 = 120 + 18 + 5 fits one place's share of the product, VAT and
        // shipping values in the details test.
        assertEquals("${main.getString(R.string.total)} 1716", first.orderTotal.text.toString())
        assertEquals(View.VISIBLE, first.orderInvoiceBtn.visibility)
        assertEquals(store.statusText("1"), first.orderState.text.toString())
        val log = main.supportFragmentManager.findFragmentById(R.id.main_activity_container) as OrderLogFragment
        // Reaching the last row asks for a page past the end; the loader must still close.
        waitFor("the past-the-end page") { !log.progressLoader.isShowing }
    }

    @Test
    fun orderDetailsShowTheValuesProductsAndHistoryAndHideZeroCostRows() {
        signInHere()
        val number = order(places = 2)
        val main = openOrders()
        val h = details(main, orderList(main, 1), 0).HeaderView
        assertEquals(number, h.text(R.id.OrderNumber))
        // For two places at 10 cartons each, the 240 product total, 36 VAT and 10 shipping add up
        // to the final 286.
        assertEquals("240 SAR", h.text(R.id.OrderTotal))
        assertEquals("286 SAR", h.text(R.id.OrderFinalTotal))
        assertEquals("36 SAR", h.text(R.id.VatValueOrder))
        assertEquals("10 SAR", h.text(R.id.shippingCost))
        assertEquals("Cash on delivery", h.text(R.id.PaymentMethod))
        assertEquals(store.statusText("2"), h.text(R.id.Status))
        // Only cost rows with a non-zero value are shown: shipping is, while wrapping, discount
        // and coupon are not.
        assertTrue(h.shown(R.id.ShippingRow) && !h.shown(R.id.WarrpingRow) && !h.shown(R.id.discountRow) && !h.shown(R.id.CoubonRow))

        val products = main.findViewById<ListView>(R.id.OrderDetailsProductsList)
        // The header, product rows and footer are all children of this ListView, so it is laid out
        // tall enough to create them all.
        layout(products, 6000)
        val texts = (0 until products.childCount).mapNotNull { products.getChildAt(it).findViewById<TextView>(R.id.ProductName)?.text?.toString() }
        // Each product row gives the mosque name, a newline, then the product.
        assertEquals(listOf("Al-Rajhi Mosque\nWater carton 330 ml", "Al-Taqwa Mosque\nWater carton 330 ml"), texts)
        // The status history sits in the list's footer, so it is found through products.
        val history = products.findViewById<RecyclerView>(R.id.OrderHistoryList)
        assertEquals(1, history.childCount)
        assertEquals(store.statusText("2"), history.getChildAt(0).text(R.id.orderStatus))
        assertTrue(products.shown(R.id.invoiceQrCodeImage)) // the end of setViewData was reached
    }

    @Test
    fun anOrderWithNoProductsStillShowsItsValues() {
        signInHere()
        val number = order()
        (store.order(number)!!.lines as MutableList<*>).clear() // the store lists no products for it
        val main = openOrders()
        // Its product lines were emptied above, yet the header (child 0) and footer (child 1) must
        // still show.
        details(main, orderList(main, 1), 0)
        val list = main.findViewById<ListView>(R.id.OrderDetailsProductsList)
        layout(list, 6000)
        assertEquals(number, list.getChildAt(0).text(R.id.OrderNumber))
        assertTrue(list.getChildAt(1).shown(R.id.invoiceQrCodeImage))
    }

    @Test
    fun receiptUploadStoresThePickedImageAndReceiptsAreListedAndZoomed() {
        signInHere()
        val app = RuntimeEnvironment.getApplication()
        // Granting CAMERA and registering an activity that answers ACTION_IMAGE_CAPTURE in the
        // default category lets the app find a camera to launch.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ComponentName("camera.app", "camera.app.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Method "3" pays by transfer; two months give a main order and one child, and the child
        // is the newest, so it is row 0 and gets the receipt.
        val mainOrder = order(method = "3", months = 2)
        val child = store.allOrders.first { it.mainOrderId == mainOrder }.orderNumber
        val main = openOrders()
        var list = orderList(main, 2)
        val h = details(main, list, 0).HeaderView
        // A transfer order with no receipt shows the upload area and no receipt list.
        assertTrue(h.shown(R.id.uploadLayout) && !h.shown(R.id.bankImagesList))

        h.findViewById<Button>(R.id.buttonpayment).performClick()
        // Paying with no image chosen only shows the upload alert.
        assertEquals(main.getString(R.string.upload_alert), ShadowToast.getTextOfLatestToast())

        h.findViewById<TextView>(R.id.uploadImage).performClick()
        // This option in the picker dialog launches the camera for a result.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConstraintLayout1).performClick()
        val shot = shadowOf(main).nextStartedActivityForResult.intent // the camera writes its photo where the app asked
        val photo = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        // The app reads the photo from the file it named in EXTRA_OUTPUT, so the decoded image is
        // written there, in the app's external Pictures folder, before RESULT_OK is returned.
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo).writeBytes(Base64.decode(png, Base64.DEFAULT))
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null)
        assertTrue(h.shown(R.id.choosenImage))
        h.findViewById<Button>(R.id.buttonpayment).performClick()
        // The upload area hides once the receipt is stored.
        waitFor("the upload") { !h.shown(R.id.uploadLayout) }
        assertEquals(1, store.order(child)!!.bankStatements.size)

        // Going back and reopening the details reloads the order, now with its receipt listed.
        main.onBackPressed()
        list = orderList(main, 2)
        val receipts = details(main, list, 0).HeaderView.findViewById<RecyclerView>(R.id.bankImagesList)
        assertEquals(View.VISIBLE, receipts.visibility)
        layout(receipts, 300)
        // Tapping a receipt swaps the product list for the full-screen image; tapping the image
        // swaps them back.
        receipts.getChildAt(0).performClick()
        val full = main.findViewById<ImageView>(R.id.fullScreen)
        assertTrue(full.visibility == View.VISIBLE && main.findViewById<View>(R.id.OrderDetailsProductsList).visibility == View.GONE)
        full.performClick()
        assertTrue(full.visibility == View.GONE && main.findViewById<View>(R.id.OrderDetailsProductsList).visibility == View.VISIBLE)
    }

    @Test
    fun ratingADeliveredOrderStoresItAndTheDetailsShowIt() {
        signInHere()
        val number = order()
        // Status "1" is set before the details open, so the rate button is shown.
        store.setOrderStatus(number, "1")
        val main = openOrders()
        val rate = details(main, orderList(main, 1), 0).HeaderView.findViewById<Button>(R.id.ratingBtn)
        assertEquals(View.VISIBLE, rate.visibility)
        rate.performClick()
        waitFor("the rating screen") { main.findViewById<View>(R.id.sendBtn) != null }
        // Four stars and a note; sending returns to the details, reloaded with the rating.
        main.findViewById<View>(R.id.rateFourStars).performClick()
        main.findViewById<EditText>(R.id.NotesText).setText("Quick delivery")
        main.findViewById<View>(R.id.sendBtn).performClick()
        lateinit var h: View
        // Only a result that already carries rating "4" is taken, so the details loaded before
        // rating are not read.
        waitFor("the rated details") {
            (main.supportFragmentManager.findFragmentById(R.id.main_activity_container) as? OrderDetailsFragment)
                ?.takeIf { it.OrderDetailsResult?.orderRating == "4" }?.also { h = it.HeaderView } != null
        }
        assertEquals(4, store.order(number)!!.rating)
        assertEquals("(4)", h.text(R.id.rating))
        assertEquals("Quick delivery", h.text(R.id.ratingComment))
        // Once rated, the rating row shows and the rate button hides.
        assertTrue(h.shown(R.id.ratingRow) && !h.shown(R.id.ratingBtn))
    }

    @Test
    fun invoiceOfAChildOrderLinksToTheMainOrdersCards() {
        signInHere()
        val mainOrder = order(months = 2, places = 2)
        val child = store.allOrders.first { it.mainOrderId == mainOrder }.orderNumber
        // Both orders get status "1", so the child row has an invoice button.
        store.setOrderStatus(mainOrder, "1")
        store.setOrderStatus(child, "1")
        val main = openOrders()
        row(orderList(main, 2), 0).orderInvoiceBtn.performClick()
        // A child's invoice shows a panel naming its main order, with a button that opens that
        // order's invoice.
        waitFor("the child's invoice") { main.findViewById<View>(R.id.prepaidOrderView)?.visibility == View.VISIBLE }
        assertTrue(main.findViewById<TextView>(R.id.childOrderText).text.contains("# $mainOrder"))
        main.findViewById<Button>(R.id.btnMoveToOrder).performClick()

        lateinit var cards: RecyclerView
        waitFor("the main order's invoice") { main.findViewById<RecyclerView>(R.id.mosqueInvoicesList)?.also { cards = it }?.adapter != null }
        layout(cards, 6000)
        // One card for each place: two places give two cards.
        assertEquals(2, cards.childCount)
        val places = (0..1).map { cards.getChildAt(it).text(R.id.mosqueNameTitle) }
        assertEquals(listOf("Al-Rajhi Mosque", "Al-Taqwa Mosque"), places)
        val card = cards.getChildAt(1)
        assertEquals(mainOrder, card.text(R.id.OrderNumber))
        assertEquals("Water carton 330 ml", card.text(R.id.productName))
        // 10 cartons at one place come to 120.0; the place total, 572, is 2 × 286, two months at
        // the final total the details test shows for the same two places.
        assertEquals("120.0 SAR", card.text(R.id.productTotal))
        assertEquals("572 SAR", card.text(R.id.placeTotalCost))
        assertEquals("Ahmad", card.text(R.id.clientName))
        assertEquals(phone, card.text(R.id.clientMobile))
        assertEquals("300000000000003", card.text(R.id.taxNumber))
        assertTrue(card.shown(R.id.monthlySubscriptionRow))

        // recreate() rebuilds MainActivity as a rotation would, and the invoice list must load
        // again in the new instance.
        val again = mainScreen.recreate().get() // a rotation
        waitFor("the re-created invoice") { again.findViewById<RecyclerView>(R.id.mosqueInvoicesList)?.adapter != null }
    }
}
