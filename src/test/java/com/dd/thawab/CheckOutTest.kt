/*
 * Robolectric tests run the checkout fragment of the cart activity against the data held in store,
 * then check the orders and carts store records. openCheckout browses from the first main
 * category, signs the device in, fills the cart with one item, opens the cart and taps Send. It
 * waits until checkout shows its payment methods. The checkout and view getters are re-read on
 * every access, so they follow whatever fragment is current. They throw a cast error when another
 * fragment has taken its place. Each test checks the order in which Send reports missing input,
 * how totals change with the payment method and order type, and what happens after the online
 * payment page.
 */
package com.dd.thawab

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.cart.ui.shoppingfragment.CheckOutFragment
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShoppingCartFragment
import com.dd.thawab.ui.cart.ui.shoppingfragment.SubscriptionFormFragment
import com.dd.thawab.ui.cart.ui.shoppingfragment.SuccessOrderFragment
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.webView.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class CheckOutTest : AppTest() {
    private lateinit var act: ShoppingCartActivity
    private val checkout get() = act.getCurrentFragment() as CheckOutFragment
    private val view get() = checkout.requireView()

    /** A signed-in user who browsed from the main category Mosque water, with one package of water cartons for one mosque, taps Send in the cart. */
    private fun openCheckout() {
        startApp()
        val cats = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()
        // Waits for the adapter before the first row is tapped, because rows do not exist before
        // the categories arrive.
        waitFor("main categories") { cats.findViewById<RecyclerView>(R.id.catList)?.adapter != null }
        items(cats.findViewById(R.id.catList))[0].findViewById<View>(R.id.catImage).performClick()
        assertEquals("Mosque water", AppConstants.selectedMainCat!!.categoryName)
        signIn(device)
        addToCart()
        act = openCart()
        // Send is tapped only after the cart list has loaded, so checkout gets a non-empty cart.
        waitFor("cart") { (act.getCurrentFragment() as ShoppingCartFragment).cartList.isNotEmpty() }
        act.findViewById<View>(R.id.btnSendData).performClick()
        waitFor("payment methods") { act.getCurrentFragment() is CheckOutFragment && checkout.paymentMethodsList != null }
    }

    private fun methods() = items(view.findViewById(R.id.paymentMethods_RV))

    /** Taps the payment method [name] and waits for the totals the stand-in gives for it. */
    private fun pay(name: String, total: String) {
        // first throws if no method carries that title. The wait needs an exact match, so "143.00"
        // will not match "143.0".
        methods().first { it.text(R.id.item_title) == name }.performClick()
        waitFor("totals for $name") { view.text(R.id.totalValueText) == "$total SAR" }
    }

    private fun send() = view.findViewById<View>(R.id.btnSendData).performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Opens the order type form from checkout, lets [choose] fill it, submits, and waits for checkout to come back. */
    private fun orderType(choose: (View) -> Unit) {
        view.findViewById<View>(R.id.btnOrderType).performClick()
        // Idling runs the pending fragment transaction, so the form is current before the cast
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        val form = (act.getCurrentFragment() as SubscriptionFormFragment).requireView()
        choose(form)
        form.findViewById<View>(R.id.btnSubmit).performClick()
        // Idling again lets checkout come back after the submit, so callers can read view right
        // away.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bankTransferNeedsAMethodABankAnOrderTypeAndAReceiptThenTheOrderIsCreated() {
        openCheckout()
        // Four methods are listed in this order, and the bank transfer one is second.
        assertEquals(listOf("Cash on delivery", "Bank transfer", "Credit card", "Mada"), methods().map { it.text(R.id.item_title) })
        // Each Send reports only the first missing item, in order: payment method, bank, order
        // type and then receipt.
        send()
        assertEquals(app.getString(R.string.paymentMethodRequired), toast())
        pay("Bank transfer", "143.00")
        waitFor("banks") { checkout.banksList.isNotEmpty() }
        // Only the tapped method shows its check mark.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE), methods().map { it.findViewById<View>(R.id.checked_imageView).visibility })
        val banks = items(view.findViewById<RecyclerView>(R.id.bankList_RV))
        assertEquals(listOf("Al Rajhi Bank", "Saudi National Bank"), banks.map { it.text(R.id.item_title) })
        send()
        assertEquals(app.getString(R.string.chooseBank), toast())
        // The second bank is chosen, which is why the order records bank id "2".
        banks[1].performClick()
        send()
        assertEquals(app.getString(R.string.orderTypeSelectionRequired), toast())
        orderType { it.findViewById<View>(R.id.one_time_check).performClick() }
        // After the form is submitted, the order-type button shows the one-time label.
        assertEquals(app.getString(R.string.one_time), view.text(R.id.btnOrderType))
        send()
        assertEquals(app.getString(R.string.upload_alert), toast())

        // The gallery is picked in the upload dialog; its result comes back through the activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permission is granted beforehand, so tapping the gallery option starts the chooser
        // directly.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ConstraintLayout2).performClick()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        // A real 40 by 60 PNG is written to a temp file so the returned Uri points to readable
        // image data.
        val file = File.createTempFile("receipt", ".png").also { ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", it) }
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.choosenImage).visibility)
        send()
        waitFor("order") { act.getCurrentFragment() is SuccessOrderFragment }
        val order = store.orders("1").single()
        // The single order records method "3", bank "2" and one receipt image, and the cart is
        // emptied.
        assertEquals(listOf("3", "2", 1), listOf(order.paymentMethodId, order.bankId, order.bankStatements.size))
        assertTrue(store.cart(device).isEmpty())
        // The success screen's button starts the main activity and finishes the cart activity.
        act.getCurrentFragment()!!.requireView().findViewById<View>(R.id.btnSendData).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
    }

    @Test
    fun totalsAreFetchedPerMethodAndAnUnpaidOnlinePaymentLeavesTheOrderOpen() {
        openCheckout()
        // The credit card total is 147.13, which is 143.00 plus 4.13 in extra fees shown in the
        // head rows.
        pay("Credit card", "147.13")
        assertTrue(view.text(R.id.headTitleText).contains(app.getString(R.string.extraFees)))
        assertTrue(view.text(R.id.headValueText).contains("4.13 SAR"))
        // Switching back to cash fetches totals again, and the fee line disappears.
        pay("Cash on delivery", "143.00")
        assertFalse(view.text(R.id.headTitleText).contains(app.getString(R.string.extraFees)))
        pay("Credit card", "147.13")
        orderType { it.findViewById<View>(R.id.one_time_check).performClick() }
        // The fragment is kept before Send because the web page replaces it, and its cartId is
        // needed afterwards.
        val co = checkout
        send()
        waitFor("payment page") { act.getCurrentFragment() is WebViewFragment }
        val payment = store.payment(co.cartId)!!
        // The page address is built as store.baseUrl plus "payment/" plus the cart id.
        assertEquals(store.baseUrl + "payment/" + payment.cartId, (act.getCurrentFragment() as WebViewFragment).openUrlString)

        // Back from the page returns to checkout, which checks the cart. The wait covers that
        // check's loader.
        act.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("cart check") { !checkout.progressLoader.isShowing }
        // An unpaid payment creates no order and leaves the one cart item in place.
        assertFalse(payment.paid)
        assertTrue(store.allOrders.isEmpty())
        assertEquals(1, store.cart(device).size)
        assertTrue(act.getCurrentFragment() is CheckOutFragment)
        // Only a paid cart (marked here by the test) moves on when checkout is shown again.
        payment.orderId = "7001"
        // Submitting the order type shows checkout again, and it now finds the cart paid and moves
        // to the success screen.
        orderType { it.findViewById<View>(R.id.one_time_check).performClick() }
        waitFor("paid cart") { act.getCurrentFragment() is SuccessOrderFragment }
    }

    @Test
    fun monthlyOrderNeedsAPeriodAndADateAndMultipliesTheTotals() {
        openCheckout()
        pay("Cash on delivery", "143.00")
        // A monthly order asks first for a period and then for a due date, each reported by a
        // toast on submit.
        orderType { form ->
            form.findViewById<View>(R.id.monthly_subscription_check).performClick()
            form.findViewById<View>(R.id.btnSubmit).performClick()
            assertEquals(app.getString(R.string.subscriptionPeriodRequired), toast())
            // The period at index 3 is the one later shown as 3 months.
            form.findViewById<Spinner>(R.id.subscriptionPeriodSpinner).setSelection(3)
            shadowOf(Looper.getMainLooper()).idle()
            form.findViewById<View>(R.id.btnSubmit).performClick()
            assertEquals(app.getString(R.string.subscriptionDueDateRequired), toast())
            form.findViewById<View>(R.id.btnSelectDate).performClick()
            form.findViewById<View>(R.id.btnSelectDate).performClick()
        }
        // 3 months of 143.00 gives 429.00. The head rows show the multiplier, and their value
        // starts at 360.00.
        waitFor("totals for 3 months") { view.text(R.id.totalValueText) == "429.00 SAR" }
        assertTrue(view.text(R.id.btnOrderType).contains("3"))
        assertTrue(view.text(R.id.headTitleText).contains("( * 3 ${app.getString(R.string.month)} )"))
        assertTrue(view.text(R.id.headValueText).startsWith("360.00 SAR"))
        send()
        waitFor("order") { act.getCurrentFragment() is SuccessOrderFragment }
        val orders = store.orders("1")
        // A 3-month order creates three orders, each with repeateTimes 3.
        assertEquals(listOf(3, 3), listOf(orders.size, orders[0].repeateTimes))
    }
}
