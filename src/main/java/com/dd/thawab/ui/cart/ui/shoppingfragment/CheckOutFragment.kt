/*
 * Runs the payment step of the shopping cart. It asks the server for cart totals, payment methods,
 * banks and whether the cart still exists, shows the results in recycler views and text blocks,
 * and then posts the order. Shared fields such as paymentMethodId, bankId, isSubscriptionOrder and
 * imageString are written by view listeners, adapters and result callbacks. They are read by
 * validateData and by the request builders. Network results come back through handler objects that
 * are given this fragment. Payment method "3" also needs a chosen bank and a receipt image, taken
 * by camera or picked from the gallery and kept as Base64 JPEG text.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.loadLoginScreen
import com.dd.thawab.appCore.loadMainView
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.BanksModel
import com.dd.thawab.models.CouponModel
import com.dd.thawab.models.PaymentMethodsModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.TotalCartPriceModel
import com.dd.thawab.models.products
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.webView.WebViewFragment
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.fragment_check_out.*
import kotlinx.android.synthetic.main.fragment_check_out.view.*
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Most state is held in public vars that the response handlers and click listeners can read and
 * write, because each of them is handed this fragment. The fragment instance is kept while it sits
 * on the back stack, so these values outlive its view and are still set when onViewCreated runs
 * again.
 */
class CheckOutFragment : Fragment() {


    lateinit var rootView: View
    /**
     * Delivery places for the order. Its size sets the delivery count in setCartCalculations, and
     * each entry becomes one JSON object in setPlacesObjectParameter.
     */
    var selectedPlaces = ArrayList<PlacesResult>()
    /**
     * Holds only a JSON string, assigned by setPlacesObjectParameter. Being lateinit, reading it
     * before that call throws.
     */
    lateinit var placesProductsParameter: Any
    var product: products? = null
    /**
     * Kept across rebuilds of the view, but nothing shown here updates it.
     */
    var productTotalQuantityCost = 0.toDouble()
    /**
     * Multiplied by the product price in setCartCalculations and shown in cartons by
     * initPlacesRecyclerView.
     */
    var productTotalQuantity = 0
    /**
     * Overwritten by each total calculation. fetchPaymentMethodsDataThroughApi sends whatever
     * value it holds at call time as cart_total.
     */
    var totalCartCost = 0.toDouble()
    /**
     * An empty string means no method is chosen yet, and validateData rejects that. The ids are
     * compared as strings, such as "3" and "13" to "16".
     */
    var paymentMethodId = ""
    /**
     * Set from the bank spinner, and cleared when its first row is chosen. validateData requires
     * it only when paymentMethodId is "3".
     */
    var bankId = ""
    var cartId = ""
    var acceptedCouponObject: CouponModel? = null
    var acceptedCouponCode = ""
    var userAccountName = ""
    var userAccountNumber = ""
    /**
     * Feeds the spinner. Its index 0 is not a bank, because the spinner listener maps a position
     * to banksList[position - 1].
     */
    var bankNamesList = ArrayList<String>()
    var banksList = arrayOf<BanksModel>()
    /**
     * A null or empty value makes onViewCreated fetch the methods again. Any other value is reused
     * as it is.
     */
    var paymentMethodsList: Array<PaymentMethodsModel>? = null
    /**
     * Null means the user has not chosen an order type, and validateData blocks the order until it
     * is set. True turns on the per-month multipliers.
     */
    var isSubscriptionOrder: Boolean? = null
    /**
     * A number of months kept as text. It is parsed with toInt wherever a subscription total is
     * multiplied, so a non-numeric value throws there.
     */
    var subscriptionPeriodId: String? = ""
    /**
     * Sent as ordersStartTime, and only for subscription orders.
     */
    var firstOrderDueDateUnixTime: String? = ""

    /**
     * Created in onCreateView. Every request except the cart-total request shows it before
     * posting.
     */
    lateinit var progressLoader: ProgressDialog

    /**
     * Also used as the permission request code for the camera, so onRequestPermissionsResult can
     * tell a camera grant apart from a gallery grant.
     */
    private val REQUEST_CAPTURE_IMAGE = 100
    private val REQUEST_SELECT_IMAGE = 102
    private val PERMISSION_CODE = 101
    /**
     * Set just before the camera is launched. onActivityResult decodes the photo from this path,
     * because the camera writes to the file and not into the result intent.
     */
    var mPhotoFile: File? = null
    /**
     * Base64 JPEG text of the receipt. The empty string means no receipt, and the adapter, cancel
     * button and validateData all test for it.
     */
    var imageString = ""
    var df = DecimalFormat("#.##")

    companion object {
        fun newInstance(): CheckOutFragment {
            return CheckOutFragment()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onViewCreated and every later lookup read the view through requireView, so this inflated
        // view must be returned here.
        rootView = inflater.inflate(R.layout.fragment_check_out, container, false)
        (activity as ShoppingCartActivity).supportActionBar?.setTitle(getString(R.string.payment))
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        // The dialog is built hidden. Each request turns it on with showLoadingDialog(true, ...).
        showLoadingDialog(false,progressLoader)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment starts with cartId empty. The check therefore runs only when the fields
        // were set before this view was created, for example on returning from the back stack with
        // one of methods 13 to 16 selected.
        if (AppConstants.isLogedIn && cartId!="" && (paymentMethodId == "13" || paymentMethodId == "14" || paymentMethodId == "15" || paymentMethodId == "16")){
            fetchCheckCartExistThroughApi()
        }
        // Copies the choice made on the subscription form. Code 0 is a one-time order and code 1
        // is a monthly subscription, whose button label shows the month count. Any other code is
        // treated as one-time. When the code is null, isSubscriptionOrder keeps its previous
        // value.
        if (AppConstants.orderTypeCheck != null) {
            subscriptionPeriodId = AppConstants.subscriptionPeriodId
            firstOrderDueDateUnixTime = AppConstants.firstOrderDueDateUnixTime
            when (AppConstants.orderTypeCheck) {
                0 -> {
                    isSubscriptionOrder = false
                    requireView().btnOrderType.text = getString(R.string.one_time).toString()
                }
                1 -> {
                    isSubscriptionOrder = true
                    requireView().btnOrderType.text = getString(R.string.monthly_subscription)  + " ( "+ subscriptionPeriodId + " " + getString(R.string.month) + " ) "
            }
                else -> {
                    isSubscriptionOrder = false
                }
            }
        }

        // The total is requested on every view creation, with the current paymentMethodId and
        // bankId, so the fee lines can follow the chosen method.
        fetchCartTotalCostThroughApi()

        if (paymentMethodsList == null || paymentMethodsList!!.isEmpty()) {
            fetchPaymentMethodsDataThroughApi()
        } else {
            // When the methods are already loaded, the grid is rebuilt from the kept list. If bank
            // transfer was selected, the bank list is shown again and any earlier receipt is
            // cleared, so the user must attach it once more.
            initPaymentMethodsRecyclerView()
            if (paymentMethodId == "3" && banksList.size != 0) {
                requireView().bankList_RV.visibility = View.VISIBLE
                initBankListRecyclerView()
                imageString = ""
            }
        }

        requireView().btnMoreThawab.setOnClickListener {
            loadMainView(activity!!)
            activity!!.finish()
        }
        requireView().btnOrderType.setOnClickListener {
            val subscriptionFormFragment = SubscriptionFormFragment.newInstance()
           // The back stack entry is named with the resource id's number turned into text, not
           // with the string resource itself.
           activity?.supportFragmentManager
                ?.beginTransaction()
                ?.replace(R.id.shopping_cart_container, subscriptionFormFragment)
                ?.addToBackStack(R.string.order_type.toString())
                ?.commit()
        }
        // Guests are sent to the login screen. Only logged-in users reach validation and order
        // creation.
        requireView().btnSendData.setOnClickListener {
            if (AppConstants.isLogedIn) {
                validateData()
            }
            else
            {
                loadLoginScreen(activity!!)
            }
        }
        // Dropping the receipt makes the receipt check in validateData fail again.
        requireView().btnCancel.setOnClickListener {
            imageString = ""
            btnCancel.visibility = View.GONE
            choosenImage.visibility = View.GONE
        }

    }


    override fun onResume() {
        super.onResume()

    }

    /**
     * Shows the payment methods in two columns. The adapter keeps a reference to
     * paymentMethodsList rather than a copy of it.
     */
    fun initPaymentMethodsRecyclerView() {
        requireView().paymentMethods_RV.layoutManager =
            GridLayoutManager(activity!!, 2, GridLayoutManager.VERTICAL, false)
        requireView().paymentMethods_RV.adapter =
            PaymentMethodsRVAdapter(
                paymentMethodsList
            )
    }

    /**
     * Renders each method with its checked state taken from methodChecked. Clicks go to
     * PaymentMethodClickListener, which is given the adapter, the row item and its position.
     */
    inner class PaymentMethodsRVAdapter(val itemsList: Array<PaymentMethodsModel>?) :
        RecyclerView.Adapter<PaymentMethodsRVAdapter.CustomPaymentMethodsViewHolder>() {
        val fragment = this@CheckOutFragment

        inner class CustomPaymentMethodsViewHolder(
            val viewRow: View, var itemRow: PaymentMethodsModel? = null
        ) : RecyclerView.ViewHolder(viewRow) {
            var itemTitle = viewRow.findViewById<TextView>(R.id.item_title)
            var itemImage = viewRow.findViewById<ImageView>(R.id.item_imageView)
            var checkImage = viewRow.findViewById<ImageView>(R.id.checked_imageView)

        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CustomPaymentMethodsViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_payment_methods, parent, false)
            return CustomPaymentMethodsViewHolder(view)
        }

        override fun getItemCount(): Int {
            // itemsList must be non-null when the adapter is attached.
            // initPaymentMethodsRecyclerView passes paymentMethodsList, so that list has to be
            // loaded first.
            return itemsList!!.size
        }

        override fun onBindViewHolder(holder: CustomPaymentMethodsViewHolder, position: Int) {

            val rowItem = itemsList!![position]
            holder.itemRow = rowItem
            holder.itemTitle.text = rowItem.methodName.toString()
            // methodChecked must be non-null for every row, or binding throws. An unchecked row
            // hides the tick but keeps its space, because it is set to INVISIBLE.
            if (rowItem.methodChecked!!) {
                holder.checkImage.setImageResource(R.drawable.checked)
                holder.checkImage.visibility = View.VISIBLE

            } else {
                holder.checkImage.setImageResource(R.drawable.unchecked)
                holder.checkImage.visibility = View.INVISIBLE

            }

            // Binding has a side effect on the fragment. Each bind of an unchecked method "3" row
            // hides the bank list and throws away the receipt, so moving off bank transfer clears
            // that state.
            if (rowItem.methodId.toString() == "3" && !rowItem.methodChecked!!) {
                requireView().bankList_RV.visibility = View.GONE
                imageString = ""
                btnCancel.visibility = View.GONE
                choosenImage.visibility = View.GONE

            }

            val imageUrl = rowItem.methodImage.toString()
            // The logo placeholder shows until the remote image loads.
            Picasso.get().load(imageUrl).placeholder(R.drawable.logo).into(holder.itemImage)

            holder.viewRow.setOnClickListener(
                PaymentMethodClickListener(
                    this,
                    rowItem,
                    position
                )
            )

        }
    }


    /**
     * Lists the banks with account number and account name. Unlike the method grid, the tick icon
     * stays visible in both states and only the drawable changes.
     */
    inner class BankListRVAdapter(val itemsList: Array<BanksModel>) :
        RecyclerView.Adapter<BankListRVAdapter.CustomBankListViewHolder>() {
        val fragment = this@CheckOutFragment

        inner class CustomBankListViewHolder(
            val viewRow: View,
            var itemRow: BanksModel? = null
        ) : RecyclerView.ViewHolder(viewRow) {
            var itemTitle = viewRow.findViewById<TextView>(R.id.item_title)
            var itemImage = viewRow.findViewById<ImageView>(R.id.item_imageView)
            var checkImage = viewRow.findViewById<ImageView>(R.id.checked_imageView)
            var itemDetails = viewRow.findViewById<TextView>(R.id.bank_data_text)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): CustomBankListViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_bank_item, parent, false)
            return CustomBankListViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itemsList.size
        }

        override fun onBindViewHolder(holder: CustomBankListViewHolder, position: Int) {

            val rowItem = itemsList[position]
            holder.itemRow = rowItem
            holder.itemTitle.text = rowItem.bankName.toString()
            holder.itemDetails.text = getString(R.string.accountNumber) + " : " + rowItem.bankAccountNumber.toString() + " \n" + getString(R.string.accountName) + " : " + rowItem.bankAccountName.toString() + " "

            // itemChecked must be non-null for every bank.
            if (rowItem.itemChecked!!) {
                holder.checkImage.setImageResource(R.drawable.checked)
                holder.checkImage.visibility = View.VISIBLE
            } else {
                holder.checkImage.setImageResource(R.drawable.unchecked)
                holder.checkImage.visibility = View.VISIBLE
            }

            val imageUrl = rowItem.bankImage.toString()
            Picasso.get().load(imageUrl).placeholder(R.drawable.logo).into(holder.itemImage)

            // Selection is handled by BankItemClickListener, which gets the adapter, the bank and
            // its position.
            holder.viewRow.setOnClickListener(
                BankItemClickListener(
                    this, rowItem, position
                )
            )
        }
    }

    /**
     * Called after banksList is filled. The adapter takes the array that is current at that
     * moment, so a later reassignment of banksList needs this to be called again.
     */
    fun initBankListRecyclerView() {
        requireView().bankList_RV.layoutManager =
            LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        requireView().bankList_RV.adapter = BankListRVAdapter(
            banksList
        )
    }

    /**
     * Read-only summary of each delivery place and its quantity in cartons. The quantity text is
     * made not focusable.
     */
    inner class PlacesRVAdapter(private val itemsList: ArrayList<PlacesResult>) :
        RecyclerView.Adapter<PlacesRVAdapter.CustomPlacesViewHolder>() {

        inner class CustomPlacesViewHolder(
            val viewRow: View,
            var itemRow: PlacesResult? = null
        ) : RecyclerView.ViewHolder(viewRow) {
            var placeTitle = viewRow.findViewById<TextView>(R.id.place_title)
            var itemQty = viewRow.findViewById<TextView>(R.id.item_qty)
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CustomPlacesViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_checkout_places, parent, false)
            return CustomPlacesViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itemsList.size
        }

        override fun onBindViewHolder(holder: CustomPlacesViewHolder, position: Int) {

            val placeItem = itemsList[position]
            holder.itemRow = placeItem
            holder.placeTitle.text = placeItem.name.toString()
            holder.itemQty.text = placeItem.product_qty.toString() + " " + getString(R.string.cartons)
            holder.itemQty.isFocusable = false

        }
    }

    /**
     * Shows the places and a total line that uses productTotalQuantity, not a sum over the places.
     */
    fun initPlacesRecyclerView() {
        requireView().places_RV.layoutManager =
            LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        requireView().places_RV.adapter =
            PlacesRVAdapter(
                selectedPlaces
            )
        requireView().totalTitleText2.text = getString(R.string.total)
        requireView().totalValueText2.text = productTotalQuantity.toString() + " " + getString(R.string.cartons)
    }

    /**
     * The spinner shows bankNamesList, while the selection is read from banksList one index lower.
     * Row 0 clears bankId and leaves the account panel as it was. For example, position 2 selects
     * banksList[1] and fills the account name and number into bankAccountText.
     */
    private fun setBankSpinner() {
        requireView().bankSpinner.adapter = ArrayAdapter(
            activity!!, android.R.layout.simple_spinner_dropdown_item, bankNamesList
        )
        requireView().bankSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?, p1: View?, position: Int, p3: Long
                ) {
                    if (position != 0) {
                        val selectedBank = banksList[position - 1]
                        bankId = selectedBank.bankId.toString()
                        requireView().inputFieldsView.visibility = View.VISIBLE
                        requireView().bankAccountText.text =
                            getString(R.string.accountName) + " : " + selectedBank.bankAccountName.toString() + " \n" +
                                    getString(R.string.accountNumber) + " : " + selectedBank.bankAccountNumber.toString() + " "

                    } else
                        bankId = ""
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {
                }
            }
    }

    /**
     * Renders the server-computed breakdown. For a subscription every amount, and the final total,
     * is multiplied by the month count. For example, with a totalCost of 100 and a shipping cost
     * of 10 over 3 months, the screen shows 300 and 30 with a "( * 3 month )" tag. The title and
     * value strings are built line by line in the same order, so each label sits beside its
     * amount.
     */
    internal fun setTotalCartCalculations(cartPrices: TotalCartPriceModel) {
        requireView().totalCartCostLL.visibility = View.VISIBLE

        var shippingCost = cartPrices.shippingCosts.toDouble()
        var totalCost = cartPrices.totalCost.toDouble()
        var vatCost = cartPrices.vatValue.toDouble()
        var itemsDiscount = cartPrices.itemsDiscount.toDouble()
        var couponDiscount = cartPrices.couponDiscount.toDouble()
        var paymentFeesCost = cartPrices.paymentTaxCost.toDouble()
        var totalBeforeVat = cartPrices.totalBeforeVat.toDouble()
        totalCartCost = cartPrices.finalTotalCost.toDouble()
        var month = ""

        if (isSubscriptionOrder == true) {
            shippingCost *= subscriptionPeriodId!!.toInt()
            totalCost *= subscriptionPeriodId!!.toInt()
            vatCost *= subscriptionPeriodId!!.toInt()
            itemsDiscount *= subscriptionPeriodId!!.toInt()
            couponDiscount *= subscriptionPeriodId!!.toInt()
            paymentFeesCost *= subscriptionPeriodId!!.toInt()
            totalBeforeVat *= subscriptionPeriodId!!.toInt()
            totalCartCost *= subscriptionPeriodId!!.toInt()
            month = "( * " + subscriptionPeriodId + " " + getString(R.string.month) + " )"
        }

        var itemDiscount = ""
        var itemDiscountLabel = ""
        // Zero checks use the server's unmultiplied values. The discount, coupon and fee lines are
        // added to both columns only when they are non-zero, which keeps the two columns aligned.
        if (cartPrices.itemsDiscount.toDouble() != 0.0) {
            itemDiscount = String.format("%.2f",itemsDiscount) + " " + cartPrices.currency + " \n"
            itemDiscountLabel = getString(R.string.product_discount) + " "+ month + " \n"
        }
        var couponPrice = ""
        var couponPriceLabel = ""
        if (cartPrices.couponDiscount.toDouble() != 0.0) {
            couponPrice = String.format("%.2f",couponDiscount) + " " + cartPrices.currency + " \n"
            couponPriceLabel = getString(R.string.coupon_discount) + " "+ month + " \n"
        }
        var extraFees = ""
        var extraFeesLabel = ""
        if (cartPrices.paymentTaxCost.toDouble() != 0.0) {
            extraFees = String.format("%.2f",paymentFeesCost) + " " + cartPrices.currency + " \n"
            extraFeesLabel = getString(R.string.extraFees) + " "+ month + " \n"
        }


        requireView().headTitleText.text = getString(R.string.subTotal) + " "+ month + " \n" + itemDiscountLabel +
                extraFeesLabel + getString(R.string.shipping_cost) + " "+ month + " \n" + couponPriceLabel +
                getString(R.string.total_before_vat) + " "+ month + "\n" + getString(R.string.vat) + " ( " + cartPrices.vatPercent + " % )  " + month + " "

        requireView().headValueText.text = String.format("%.2f", totalCost) + " " + cartPrices.currency + " \n" + itemDiscount +
                extraFees + String.format("%.2f",shippingCost) + " " + cartPrices.currency + "\n" + couponPrice +
                String.format("%.2f", totalBeforeVat) + " " + cartPrices.currency + "\n" + String.format("%.2f",vatCost) + " " + cartPrices.currency + " "

        // The VAT note comes from AppConstants.vatMessage, not from the server response.
        requireView().vatValueHintText.text = AppConstants.vatMessage;

        requireView().totalTitleText.text = getString(R.string.total)
        requireView().totalValueText.text = String.format("%.2f",totalCartCost)+ " " + cartPrices.currency


    }

    /**
     * Works out the totals on the device from the product price, the delivery fee per place and
     * the VAT percent. Example: 2 places at 10, 5 cartons at 20 and 15 % VAT give a delivery of
     * 20, products of 100, VAT of 15 and a total of 135. Over a 3-month subscription these become
     * 60, 300, 45 and 405. isSubscriptionOrder and product must be non-null before this is called.
     */
    private fun setCartCalculations() {

        var deliveryCost = selectedPlaces.size* AppConstants.deliveryCost!!.toDouble()
        var productsPrice = productTotalQuantity * product!!.productNewPrice!!.toDouble()
        var vatCost = productsPrice*AppConstants.vatPercent!!.toDouble() / 100
        totalCartCost = productsPrice + deliveryCost + vatCost
        var month = ""

        if (isSubscriptionOrder!!) {
            deliveryCost *= subscriptionPeriodId!!.toInt()
            productsPrice *= subscriptionPeriodId!!.toInt()
            vatCost *= subscriptionPeriodId!!.toInt()
            totalCartCost *= subscriptionPeriodId!!.toInt()
            month = "* "+subscriptionPeriodId + " " + getString(R.string.month) + " "

            requireView().headTitleText.text =
                getString(R.string.subTotal) + " ( " + productTotalQuantity + " * " + product!!.productNewPrice + " " + month + " ) \n"+
                        getString(R.string.total_before_vat) + "\n" +
                        getString(R.string.vat) + " ( " + AppConstants.vatPercent + " % ) " + "\n" +
                        getString(R.string.delivery) + " ( " + selectedPlaces.size + " * " + AppConstants.deliveryCost+ " "+ month +" )"

            requireView().headValueText.text = String.format("%.2f",productsPrice) + " " + product!!.productCurrency + " \n" +
                    String.format("%.2f",vatCost) + " " + product!!.productCurrency + " \n" + String.format("%.2f",deliveryCost) + " " + product!!.productCurrency

        } else {

            requireView().headTitleText.text =
                getString(R.string.subTotal) + " ( " + productTotalQuantity + " * " + product!!.productNewPrice + "  ) \n"+
                getString(R.string.total_before_vat) + "\n" + getString(R.string.vat) + " ( " + AppConstants.vatPercent + " % ) " + "\n" + getString(R.string.delivery) + " ( " + selectedPlaces.size + " * " + AppConstants.deliveryCost + "  )"

            requireView().headValueText.text = String.format("%.2f",productsPrice) + " " + product!!.productCurrency + " \n" +
                    String.format("%.2f",vatCost) + " " + product!!.productCurrency + " \n" + String.format("%.2f",deliveryCost) + " " + product!!.productCurrency
        }


        // A coupon replaces the breakdown and the total. In the 3-month example, a 10 % coupon
        // gives a discountValue of 30 on products only, and a discountPrice of 36 on products plus
        // delivery. The VAT is (300 - 30) * 15 / 100 = 40.5, so the total is 300 + 60 - 36 + 40.5
        // = 364.5. An amount coupon of 25 is taken off once and is not multiplied by the months.
        // It gives a VAT of 41.25 and a total of 376.25.
        if (acceptedCouponObject != null) {

            var couponValue = ""
            var discountPrice = 0.0
            var discountValue = 0.0

            if (acceptedCouponObject!!.discountType == "amount") {
                discountValue = acceptedCouponObject!!.discount!!.toDouble()
                discountPrice = acceptedCouponObject!!.discount!!.toDouble()

            } else if (acceptedCouponObject!!.discountType == "percentage") {

                discountValue = (productsPrice*acceptedCouponObject!!.discount!!.toDouble())/100

                discountPrice = ((productsPrice + deliveryCost) * acceptedCouponObject!!.discount!!.toDouble()) / 100
                couponValue =  "( "+acceptedCouponObject!!.discount!!.toDouble().toString() + " % )"
            }

            val vatCoupon = (productsPrice - discountValue) * AppConstants.vatPercent!!.toDouble()/100
            totalCartCost = (productsPrice + deliveryCost - discountPrice + vatCoupon)

            requireView().headTitleText.text =
                getString(R.string.subTotal) + " ( " + productTotalQuantity + " * " + product!!.productNewPrice + " "+month+" ) \n" +
                        getString(R.string.delivery) + " ( " + selectedPlaces.size + " * " + AppConstants.deliveryCost + " "+month+" )\n"  +
                        getString(R.string.coupon_discount) + " " + couponValue + " \n" + getString(R.string.vat) + " ( " + AppConstants.vatPercent + " % )"

            requireView().headValueText.text = String.format("%.2f",productsPrice) + " " + product!!.productCurrency + " \n" +
                    String.format("%.2f",deliveryCost) + " " + product!!.productCurrency + " \n" + " - " + String.format("%.2f",discountPrice) + " " + product!!.productCurrency + " \n" + String.format("%.2f",vatCoupon) + " " + product!!.productCurrency

        }

        requireView().totalTitleText.text = getString(R.string.total)
        requireView().totalValueText.text = String.format("%.2f",totalCartCost)+ " " + product!!.productCurrency
    }

    /**
     * The checks run in order and stop at the first failure: a method is chosen, a bank is chosen
     * for method "3", an order type is chosen, and a receipt is present for method "3". A missing
     * receipt also opens the image source dialog. Only when every check passes is the order
     * posted.
     */
    private fun validateData() {

        if (paymentMethodId == "") {
            Toast.makeText(requireActivity(), R.string.paymentMethodRequired, Toast.LENGTH_LONG).show()
        }
        else if (paymentMethodId == "3" && bankId == "") {
            Toast.makeText(requireActivity(), R.string.chooseBank, Toast.LENGTH_LONG).show()
        }
        else if(isSubscriptionOrder == null) {
            Toast.makeText(requireActivity(), R.string.orderTypeSelectionRequired, Toast.LENGTH_LONG).show()
        }
        else if (paymentMethodId == "3" && imageString == "") {
            val text = getString(R.string.upload_alert)
            Toast.makeText(requireActivity(),text,Toast.LENGTH_LONG).show()
            UploadBankReceipt()

        } else {
            fetchCreateOrderDataThroughApi()
        }
    }

    /**
     * Offers the camera (first option) or the gallery (second option). If a permission is missing,
     * the request goes out and the flow goes on in onRequestPermissionsResult. The camera option
     * closes the dialog in every case. The gallery option leaves it open while it asks for
     * permission.
     */
    fun UploadBankReceipt() {
        val alertDialog: Dialog? = context?.let { Dialog(it) }
        alertDialog?.setContentView(R.layout.choose_dialog_layout)
        alertDialog?.findViewById<TextView>(R.id.cameraText)?.text = context?.getString(R.string.camera)
        alertDialog?.findViewById<TextView>(R.id.galaryText)?.text = context?.getString(R.string.galary)
        alertDialog?.show()

        alertDialog?.findViewById<LinearLayout>(R.id.ConstraintLayout1)?.setOnClickListener {
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAPTURE_IMAGE)

            } else {
                dispatchTakePictureIntent()
                alertDialog.dismiss()
            }
            alertDialog.dismiss()

        }

        alertDialog?.findViewById<LinearLayout>(R.id.ConstraintLayout2)?.setOnClickListener {

            // Below Android M, runtime permission for storage is not needed, so the gallery opens
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    requestPermissions(permissions, PERMISSION_CODE)
                } else {
                    pickImageFromGallery()
                    alertDialog.dismiss()
                }
            } else {
                pickImageFromGallery()
                alertDialog.dismiss()
            }
        }

    }

    /**
     * The chosen image comes back in onActivityResult under REQUEST_SELECT_IMAGE.
     */
    fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(
            Intent.createChooser(intent, "Select Picture"),
            REQUEST_SELECT_IMAGE
        )
    }

    /**
     * Compresses to JPEG at quality 70 and encodes as one Base64 line with no breaks. A null
     * bitmap writes no bytes, which gives an empty string, so callers then see no receipt.
     */
    fun getEncoded64ImageStringFromBitmap(bitmap: Bitmap?): String {
        val stream = ByteArrayOutputStream()
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 70, stream)
        val byteFormat: ByteArray = stream.toByteArray()
        // get the base 64 string
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Decodes the photo the camera saved at mPhotoFile. The preview shows the full bitmap,
        // while the uploaded copy is stretched to exactly 750 by 1024 without keeping the aspect
        // ratio. The cancel button appears only when encoding produced text.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            var srcBitmap: Bitmap? = null
            try {
                srcBitmap = BitmapFactory.decodeFile(mPhotoFile?.path)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var destBitmap: Bitmap? = srcBitmap
            srcBitmap?.let { cameraBitmap->
                requireView().choosenImage.visibility = View.VISIBLE
                choosenImage.setImageBitmap(cameraBitmap)
                destBitmap = Bitmap.createScaledBitmap(cameraBitmap, 750,1024, false)
            }
            imageString = getEncoded64ImageStringFromBitmap(destBitmap).toString()
            if (imageString != ""){btnCancel.visibility = View.VISIBLE}

        }

        // Reads the picked image through the content resolver. The use block closes the stream
        // after decoding. The same 750 by 1024 scaling and encoding apply, but here the cancel
        // button is shown even when decoding failed.
        if (requestCode == REQUEST_SELECT_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.data

            val imageStream: InputStream?
            imageStream = uri?.let { activity?.contentResolver?.openInputStream(it) }
            var mBitmap: Bitmap? = imageStream.use { BitmapFactory.decodeStream(it) }

            mBitmap?.let { galleryBitmap->
                requireView().choosenImage.visibility = View.VISIBLE
                choosenImage.setImageBitmap(galleryBitmap)
                mBitmap = Bitmap.createScaledBitmap(galleryBitmap,750, 1024, false)

            }
            imageString = getEncoded64ImageStringFromBitmap(mBitmap).toString()
            requireView().btnCancel.visibility = View.VISIBLE
        }
    }
    /**
     * Only the first grant result is checked, since each request asks for a single permission. A
     * camera grant launches capture right away, and a storage grant opens the gallery.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAPTURE_IMAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "camera permission granted", Toast.LENGTH_LONG).show()
                dispatchTakePictureIntent()
            } else {
                Toast.makeText(context, "camera permission denied", Toast.LENGTH_LONG).show()
            }
        }
        if (requestCode == PERMISSION_CODE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery()
            } else {
                Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Turns each selected place into a map of string fields and serializes the whole list to JSON
     * with the shared Gson instance. product and each place's geometry.location must be non-null,
     * or the !! calls throw. An empty selectedPlaces gives an empty JSON array.
     */
    private fun setPlacesObjectParameter() {
        val productParams = ArrayList<HashMap<String, String>>()
        for (placeItem in selectedPlaces) {
            val userItem = HashMap<String, String>()
            userItem["place_name"] = placeItem.name.toString()
            userItem["place_id"] = placeItem.id.toString()
            userItem["place_address"] = placeItem.vicinity.toString()
            userItem["shipping_lat"] = placeItem.geometry!!.location!!.lat.toString()
            userItem["shipping_lng"] = placeItem.geometry!!.location!!.lng.toString()
            userItem["qty"] = placeItem.product_qty.toString()
            userItem["reciever_name"] = placeItem.reciever_name.toString()
            userItem["giver_name"] = placeItem.giver_name.toString()
            userItem["reciever_phone"] = placeItem.reciever_phone.toString()
            userItem["shipping_notes"] = placeItem.shipping_notes.toString()
            userItem["deliver_to"] = placeItem.deliver_to.toString()
            userItem["product_id"] = product!!.productId.toString()
            productParams.add(userItem)
        }
        val gson = AppConstants.jsonResponse
        val data = gson.toJson(productParams)
        placesProductsParameter = data
    }

    /**
     * Swaps the confirmation screen into the cart container, passing the order id, and keeps this
     * checkout screen on the back stack.
     */
    fun loadSuccessOrderScreen(orderId: String) {
        val successOrder = SuccessOrderFragment.newInstance()
        successOrder.orderId = orderId

        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.shopping_cart_container, successOrder)
            ?.addToBackStack(R.string.order_success.toString())
            ?.commit()

    }


    /**
     * Shows the given URL in the shared web view fragment, inside the same container and with a
     * back stack entry.
     */
    fun loadWebView(urlString: String) {
        val showWebFragment = WebViewFragment.newInstance()
        showWebFragment.openUrlString = urlString.toString()
        activity!!.supportFragmentManager.beginTransaction()
            .replace(R.id.shopping_cart_container, showWebFragment)
            .addToBackStack(R.string.checkOut.toString())
            .commit()

    }

    /**
     * Continues only if some app can handle image capture and a file could be created. The
     * FileProvider URI lets the camera app write into this app's pictures folder. mPhotoFile is
     * stored before launch so the result handler can find the file.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (context?.packageManager?.let { takePictureIntent.resolveActivity(it) } != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (photoFile != null) {
                val photoURI: Uri = FileProvider.getUriForFile(
                    context!!,
                    "com.dd.thawab.provider",
                    photoFile
                )
                mPhotoFile = photoFile
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE)
            }

        }
    }
    /**
     * The file name is a timestamp prefix followed by the random digits that createTempFile adds,
     * so two captures in the same second still get different files. A null external directory
     * makes createTempFile use the default temp folder.
     */
    private fun createImageFile(): File {
        val imageFileName = "JPEG_" + SimpleDateFormat("yyyyMMddHHmmss").format(Date()) + "_"
        return File.createTempFile(
            imageFileName, ".jpg",
            context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
    }

    /**
     * Sends the user and device credentials with the current cart total.
     * PaymentMethodsResponseHandler receives this fragment to handle the reply.
     */
    private fun fetchPaymentMethodsDataThroughApi() {
        showLoadingDialog(true,progressLoader)
        val params = HashMap<String, Any>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params["cart_total"] = totalCartCost
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getPaymentMethodsAPI, params, PaymentMethodsResponseHandler(this))
    }

    /**
     * Uses the store-country parameter key in place of the country key used by the other requests.
     * The reply goes to BankListResponseHandler.
     */
    internal fun fetchBankListDataThroughApi() {
        showLoadingDialog(true,progressLoader)
        val params = HashMap<String, Any>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.storeCountryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getBanksListAPI, params, BankListResponseHandler(this))
    }

    /**
     * Unlike the other requests, this one shows no loading dialog. Its result arrives through
     * CartTotalResponseHandler.
     */
    internal fun fetchCartTotalCostThroughApi() {
        // The chosen method and bank go with the request, so the totals match the current
        // selection. Both are empty strings until the user picks them.
        val params = HashMap<String, Any>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params["paymentMethodId"] = paymentMethodId
        params["bankId"] = bankId
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.totalCartPriceAPI, params, CartTotalResponseHandler(this))

    }

    /**
     * Posts the order with the receipt text, which is empty for methods other than "3". The bank
     * id is sent only for method "3". toBeRepeated is "1" for subscriptions, which also send the
     * month count and the first due time. isSubscriptionOrder must be non-null, and validateData
     * makes sure of that before calling this.
     */
    private fun fetchCreateOrderDataThroughApi() {
        showLoadingDialog(true,progressLoader)
        val params = HashMap<String, Any>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params["appVersion"] = "3.4"
        params["image"] = imageString
        params["name"] = ""
        params["mobile"] = ""
        params["userNotes"] = ""
        params["paymentMethodId"] = paymentMethodId.toString()
        params["bankId"] = if (paymentMethodId == "3") {bankId} else {""}
        params["voucherNumber"] = ""
        params["agent"] = "Android"
        params["toBeRepeated"] = if (isSubscriptionOrder!!){"1"} else{"0"}
        if (isSubscriptionOrder!!){
            params["repeate_times"] = subscriptionPeriodId!!
            params["ordersStartTime"] = firstOrderDueDateUnixTime!!
        }
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.createOrderAPI, params, CreateOrderResponseHandler(this))

    }

    /**
     * Attaches the receipt to an existing order by its number. The callback also receives the
     * order id.
     */
    fun fetchUploadBankReceiptApi(orderId: String) {
        showLoadingDialog(true,progressLoader)
        val params: HashMap<String, Any> = HashMap<String, Any>()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params["orderNumber"] = orderId.toString()
        params["image"] = imageString
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getUploadRecietAPI, params, UploadBankReceiptCallback(this,orderId))
    }

    /**
     * Asks whether the stored cartId still exists. It is called only from onViewCreated when
     * methods 13 to 16 are selected.
     */
    private fun fetchCheckCartExistThroughApi() {
        showLoadingDialog(true,progressLoader)
        val params = HashMap<String, Any>()
        params["cartId"] = cartId
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.checkCartExistAPI, params, CartExistResponseHandler(this))

    }
}
