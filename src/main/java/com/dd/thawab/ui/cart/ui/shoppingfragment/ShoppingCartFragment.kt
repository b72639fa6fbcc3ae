/*
 * Shows the user's shopping cart. It posts the session values to the cart endpoint and fills a
 * list of cart items and a two-column price summary. It also lets the user apply a coupon, or go
 * on to checkout after an optional prompt to browse more categories. progressLoader is created
 * only in fetchCartItemsApi, which onCreateView calls. The coupon request and onDestroyView then
 * reuse that loader, so this call order must hold. Both request callbacks switch to the UI thread
 * and treat any reply whose raw text contains "message" as a notice to toast, not as data. Login
 * state, session ids and the selected category are shared with other screens through AppConstants.
 */
package com.dd.thawab.ui.cart.ui.shoppingfragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.loadLoginScreen
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CartItemModel
import com.dd.thawab.models.CouponModel
import com.dd.thawab.models.DashboardModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.ShoppingCartModel
import com.dd.thawab.ui.cart.CartPlacesRVAdapter
import com.dd.thawab.ui.cart.ShoppingCartActivity
import com.dd.thawab.ui.categories.CategoriesActivity
import com.dd.thawab.ui.members.MembersActivity

import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

/**
 * A new instance starts with an empty cart and zero totals; the cart list is filled only by a
 * successful cart reply.
 */
class ShoppingCartFragment : Fragment() {

    lateinit var rootView: View
    lateinit var progressLoader: ProgressDialog
    var product: DashboardModel? = null
    var totalCartCost: Double = 0.0
    var productTotalQuantity: Int = 0
    var productTotalQuantityCost: Double = 0.0
    var orderTypeCheck = 0
    /**
     * selectedPlaces and the two quantity fields below are handed as they stand to
     * CheckOutFragment in loadCheckOutScreen.
     */
    var selectedPlaces: ArrayList<PlacesResult> = arrayListOf()
    var basicQuantityOfPlaces: ArrayList<Int> = arrayListOf()
    /**
     * Holds the first store's items from the last cart reply. The coupon reply reads the currency
     * from cartList[0], so it needs at least one item here.
     */
    var cartList: ArrayList<CartItemModel> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws if this fragment is hosted by any activity other than
        // ShoppingCartActivity.
        val cartActivity = activity as ShoppingCartActivity
        cartActivity.supportActionBar?.title = getString(R.string.finalize_order)
        rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false)
        // Starting the request here, before onViewCreated and onDestroyView run, is what sets the
        // lateinit progressLoader those methods rely on.
        fetchCartItemsApi(rootView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title =
            getString(R.string.shopping_cart)

        // The coupon field is read only when the button is pressed. An empty code only toasts, and
        // a logged-out user is sent to login instead of calling the coupon endpoint.
        requireView().findViewById<Button>(R.id.btnApplyCoupon).setOnClickListener {
            val couponInputField = requireView().findViewById<EditText>(R.id.coupon_input_field)
            if (TextUtils.isEmpty(couponInputField.text.toString()))
                Toast.makeText(
                    requireActivity(),
                    R.string.couponCodeRequired,
                    Toast.LENGTH_LONG
                )
                    .show()
            else {
                if (AppConstants.isLogedIn)
                    fetchCouponCodeDataThroughApi(view)
                else
                    loadLoginScreen(activity!!)
            }
        }

        // Send needs a logged-in user; otherwise it opens login just as the coupon button does.
        requireView().findViewById<Button>(R.id.btnSendData).setOnClickListener {
            if (AppConstants.isLogedIn)
                checkExtraThawab()
            else
                loadLoginScreen(activity!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closes the loader when the view goes away, so a request still in flight cannot leave it
        // on screen.
        showLoadingDialog(false, progressLoader)
    }

    /**
     * Opens MembersActivity with a plain intent and no extras.
     */
    fun loadLoginScreen() {
        val loginIntent = Intent(activity, MembersActivity::class.java)
        startActivity(loginIntent)
    }

    /**
     * When a main category is selected and has a redirect message, the user can either browse more
     * categories or go on to checkout; otherwise Send goes straight to checkout.
     */
    fun checkExtraThawab() {
        if (AppConstants.selectedMainCat != null) {
            val message = AppConstants.selectedMainCat!!.redirectCatMessage
            if (message != null) {
                requireActivity().alert(message) {
                    positiveButton(getString(R.string.moreThawab)) {
                        val catIntent = Intent(context, CategoriesActivity::class.java)
                        // A redirect id of "0" adds no extras, so CategoriesActivity opens without
                        // a parent category. Any other id opens that category's subcategories.
                        if (AppConstants.selectedMainCat!!.redirectCatId != "0") {
                            catIntent.putExtra("content", "SubCategory")
                            catIntent.putExtra("parentId", AppConstants.selectedMainCat!!.redirectCatId)
                        }
                        AppConstants.selectedCatName = AppConstants.selectedMainCat!!.redirectCatName
                        // The redirect colour falls back to black when the category has none.
                        AppConstants.selectedCatColor = AppConstants.selectedMainCat!!.redirectCatHexaColor ?: "#000000"
                        // Clearing the main category before leaving means that the next Send after
                        // returning skips this prompt and goes straight to checkout.
                        AppConstants.selectedMainCat = null
                        startActivity(catIntent)
                    }
                    negativeButton(getString(R.string.completeThePurchase)) {
                        loadCheckOutScreen()
                    }
                }.show()
            } else
                loadCheckOutScreen()
        } else
            loadCheckOutScreen()
    }

    fun loadCheckOutScreen() {
        // Resets the shared order type so the checkout screen starts with none chosen.
        AppConstants.orderTypeCheck = null
        val myFragment = CheckOutFragment.newInstance()
        myFragment.selectedPlaces = selectedPlaces
        myFragment.productTotalQuantity = productTotalQuantity
        myFragment.productTotalQuantityCost = productTotalQuantityCost
        myFragment.totalCartCost = totalCartCost
        // add, not replace, keeps this fragment under the checkout screen, so Back returns to the
        // cart. The back-stack entry name is the checkOut resource id turned into text.
        activity?.supportFragmentManager?.beginTransaction()?.add(
            R.id.shopping_cart_container,
            myFragment
        )?.addToBackStack(R.string.checkOut.toString())?.commit()
    }

    fun fetchCartItemsApi(view: View) {
        // A new loader is built on each call, and that same object is shown, hidden and closed by
        // the other methods.
        progressLoader =
            requireActivity().indeterminateProgressDialog(getString(R.string.loading), null)
        showLoadingDialog(true, progressLoader)

        val params = HashMap<String, String>()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        // The agent field joins the device model with a fixed "3.4"; the coupon request sends the
        // same format.
        params["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"


        ConnectionManager().PostMethodToConnectApi(
            Urls.getUserShoppingCartApi,
            params
        ) { connectionResult ->
            // Once the screen is left, activity is null and the reply is dropped; onDestroyView has
            // closed the loader.
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val responseX = connectionResult.response.toString()

                // A failed request only closes the loader and shows nothing, so the screen keeps
                // its previous contents.
                if (connectionResult.responseStatus) {

                    try {
                        when {
                            // This matches the word anywhere in the raw reply text, so a cart
                            // reply with that word in any field value is also handled as a notice.
                            responseX.contains("message") -> {
                                val selectedCartItems = AppConstants.jsonResponse.fromJson(
                                    responseX,
                                    GeneralResultModel::class.java
                                )
                                Toast.makeText(
                                    requireActivity(),
                                    selectedCartItems.message.toString(),
                                    Toast.LENGTH_LONG
                                ).show()
                                // The totals and Send button are hidden only when no cart has been
                                // loaded yet. An earlier cart's summary stays visible under the
                                // notice.
                                if (cartList.size == 0) {
                                    view.findViewById<LinearLayout>(R.id.totalLayout).visibility =
                                        View.GONE
                                    view.findViewById<Button>(R.id.btnSendData).visibility =
                                        View.GONE
                                }
                            }

                            else -> {
                                val selectedCartItems = AppConstants.jsonResponse.fromJson(
                                    responseX,
                                    ShoppingCartModel::class.java
                                )

                                // Only the first store's items are used. An empty stores list or a
                                // list that is not an ArrayList throws here and is caught below,
                                // so the screen is left unchanged.
                                cartList = selectedCartItems.stores[0].cartItems as ArrayList<CartItemModel>


                                if (context != null)
                                    // The adapter gets the shared loader, so it can show progress
                                    // on the same dialog.
                                    view.findViewById<RecyclerView>(R.id.cartPlaces_RV).adapter =
                                        CartPlacesRVAdapter(cartList, context!!, progressLoader)

                                view.findViewById<LinearLayout>(R.id.totalLayout).visibility = View.VISIBLE
                                view.findViewById<Button>(R.id.btnSendData).visibility =
                                    View.VISIBLE

                                var discountTitle = ""
                                var discountValue = ""
                                // A discount row is added only when the value is neither empty nor
                                // "0". For a discount of "5", the value becomes "\n5 <currency> "
                                // and the title becomes a matching "\n" line.
                                if (selectedCartItems.discount != "" && selectedCartItems.discount != "0") {
                                    discountValue =
                                        "\n" + selectedCartItems.discount + " " + selectedCartItems.currency + " "
                                    discountTitle = "\n" + getString(R.string.product_discount) + " "
                                }

                                var GiftItemDiscountValue = ""
                                var GiftItemDiscountTitle = ""
                                if (selectedCartItems.couponDiscount != "" && selectedCartItems.couponDiscount != "0") {
                                    GiftItemDiscountValue =
                                        "\n" + selectedCartItems.couponDiscount + " " + selectedCartItems.currency + " "
                                    GiftItemDiscountTitle = "\n" + getString(R.string.coupon_discount)
                                }

                                // Titles and values are two parallel TextViews, and each optional
                                // row adds a leading "\n" to both, so the lines stay aligned. With
                                // no discount and no coupon, each column has four lines: total,
                                // shipping, before VAT and VAT. A discount adds a line after the
                                // total, and a coupon adds one after shipping.
                                view.findViewById<TextView>(R.id.headTitleText).text =
                                    getString(R.string.totalPrice) + discountTitle + "\n" +
                                            getString(R.string.shipping_cost) + GiftItemDiscountTitle + "\n" +
                                            getString(R.string.total_before_vat) + "\n" +
                                            getString(R.string.vat) + "( ${AppConstants.vatPercent}% )"

                                view.findViewById<TextView>(R.id.headValueText).text =
                                    selectedCartItems.totalCost + " " + selectedCartItems.currency + discountValue +
                                            "\n" + selectedCartItems.shippingCost + " " + selectedCartItems.currency + GiftItemDiscountValue + "\n" +
                                            selectedCartItems.totalBeforeVat + " " + selectedCartItems.currency + "\n" +
                                            selectedCartItems.vatValue + " " + selectedCartItems.currency

                                view.findViewById<TextView>(R.id.totalTitleText).text =
                                    getString(R.string.final_total)
                                view.findViewById<TextView>(R.id.totalValueText).text =
                                    selectedCartItems.finalTotalCost + " " + selectedCartItems.currency

                                view.findViewById<TextView>(R.id.vatValueHintText).text = AppConstants.vatMessage

                                // The server's coupon flag decides whether the coupon field and
                                // button are shown and usable for this cart.
                                if (!selectedCartItems.cobonStatus){
                                    requireView().findViewById<EditText>(R.id.coupon_input_field).isEnabled = false
                                    requireView().findViewById<Button>(R.id.btnApplyCoupon).isEnabled = false
                                    requireView().findViewById<ConstraintLayout>(R.id.couponCodeView).visibility = View.GONE
                                }
                                else{
                                    requireView().findViewById<EditText>(R.id.coupon_input_field).isEnabled = true
                                    requireView().findViewById<Button>(R.id.btnApplyCoupon).isEnabled = true
                                    requireView().findViewById<ConstraintLayout>(R.id.couponCodeView).visibility = View.VISIBLE
                                }


                            }
                        }
                    } catch (e: Exception) {
                        // Any parsing or view error is only logged, so the views updated before
                        // the error keep their new values.
                        Timber.i(e.localizedMessage)
                    }
                }
            }
        }
    }

    //Coupon Part
    private fun fetchCouponCodeDataThroughApi(view: View) {
        // Reuses the loader made by fetchCartItemsApi; this works only because onCreateView has
        // already run that method.
        showLoadingDialog(true, progressLoader)

        val params = HashMap<String, String>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        // The coupon code is read from the field at request time, and userId is sent only in this
        // request, not in the cart request.
        params["couponCode"] = requireView().findViewById<EditText>(R.id.coupon_input_field).text.toString()
        params["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"



        ConnectionManager().PostMethodToConnectApi(
            Urls.addCouponAPI,
            params
        ) { connectionResult ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val responseX = connectionResult.response.toString()

                if (connectionResult.responseStatus) {

                    try {
                        when {
                            // Same raw-text check as the cart reply: a rejected coupon or other
                            // notice is only toasted, and the summary is not changed.
                            responseX.contains("message") -> {
                                val selectedCartItems = AppConstants.jsonResponse.fromJson(
                                    responseX,
                                    GeneralResultModel::class.java
                                )
                                Toast.makeText(
                                    requireActivity(),
                                    selectedCartItems.message.toString(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }

                            else -> {
                                val selectedCartItems = AppConstants.jsonResponse.fromJson(
                                    responseX,
                                    CouponModel::class.java
                                )

                                var discountTitle = ""
                                var discountValue = ""
                                // Unlike the cart reply, optional rows here end with " \n" instead
                                // of starting with "\n". The coupon discount row is always
                                // present. The title and value columns still line up: total,
                                // optional discount, shipping, coupon, before VAT, VAT.
                                if (selectedCartItems.discount != "" && selectedCartItems.discount != "0") {
                                    discountValue =
                                        selectedCartItems.discount + " " + cartList[0].countryCheck + " \n"
                                    discountTitle = getString(R.string.product_discount) + " \n"
                                }
                                view.findViewById<TextView>(R.id.headTitleText).text =
                                    getString(R.string.totalPrice) + "\n" + discountTitle +
                                            getString(R.string.shipping_cost) + "\n" + getString(R.string.coupon_discount) +
                                            "\n" + getString(R.string.total_before_vat) +
                                            "\n" + getString(R.string.vat) + "( ${AppConstants.vatPercent}% )"
                                view.findViewById<TextView>(R.id.headValueText).text =
                                    selectedCartItems.totalCost + " " + cartList[0].countryCheck + "\n" +
                                            discountValue +
                                            selectedCartItems.shippingCost + " " + cartList[0].countryCheck + "\n" +
                                            selectedCartItems.couponDiscount + " " + cartList[0].countryCheck + "\n" +
                                            selectedCartItems.totalBeforeVat + " " + cartList[0].countryCheck + "\n" +
                                            selectedCartItems.vatValue + " " + cartList[0].countryCheck
                                view.findViewById<TextView>(R.id.totalTitleText).text = getString(
                                    R.string.final_total
                                )
                                view.findViewById<TextView>(R.id.totalValueText).text =
                                    selectedCartItems.finalTotalCost + " " + cartList[0].countryCheck
                                // After a coupon is applied, the coupon controls are disabled and
                                // hidden, so only one coupon can be applied while this view lives.
                                requireView().findViewById<EditText>(R.id.coupon_input_field).isEnabled = false
                                requireView().findViewById<Button>(R.id.btnApplyCoupon).isEnabled = false
                                requireView().findViewById<ConstraintLayout>(R.id.couponCodeView).visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else
                //fetching data fails
                {
                    // Unlike the cart request, a failed coupon request tells the user with a
                    // no-connection toast.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }


    companion object {
        /**
         * Takes no arguments; the caller sets up any state after creating the fragment.
         */
        fun newInstance(): ShoppingCartFragment {
            return ShoppingCartFragment()
        }
    }
}
