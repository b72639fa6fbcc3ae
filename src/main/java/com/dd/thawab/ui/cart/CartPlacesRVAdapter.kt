/*
 * Binds shopping-cart rows: each CartItemModel shows its name, a quantity and price summary, an
 * image loaded with Glide, a nested list of its places through ItemPlacesRVAdapter, and a delete
 * button. Delete asks for confirmation in an Anko alert, then fetchDeleteFromCartApi posts the
 * item and session parameters while progressLoader is shown. The response is handled on the UI
 * thread of the context cast to AppCompatActivity: the loader is hidden, the server message is
 * toasted, and response 1 replaces the cart container with a new ShoppingCartFragment rather than
 * dataList being changed here.
 */
package com.dd.thawab.ui.cart

import android.app.ProgressDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CartItemModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.ui.cart.ui.shoppingfragment.ShoppingCartFragment
import org.jetbrains.anko.alert
import timber.log.Timber
import java.util.HashMap

/**
 * context must be an AppCompatActivity whose layout holds R.id.shopping_cart_container, because
 * the delete result casts it and replaces that container; progressLoader is one dialog shared by
 * all rows.
 */
class CartPlacesRVAdapter(
 var dataList: List<CartItemModel>,
 var context: Context,
 var progressLoader: ProgressDialog
) :
 RecyclerView.Adapter<CustomCartPlacesViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomCartPlacesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_cart_places, parent, false)
        return CustomCartPlacesViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: CustomCartPlacesViewHolder, position: Int) {
        val dataModel = dataList[position]

        holder.productName.text = dataModel.itemName

        // An empty identifier falls back to the item string as the unit. Example: quantity 2,
        // itemPrice 5, itemTotalPrice 10, countryCheck "c" and identifier "kg" give "2 kg\n10c (
        // 5c /kg )".
        if (dataModel.identifier == "")
            holder.place_products_count.text = dataModel.quantityOrdered.toString() + " " + context.getString(R.string.item) + "\n" + dataModel.itemTotalPrice + dataModel.countryCheck +
                    " ( " + dataModel.itemPrice + dataModel.countryCheck + " /" + context.getString(R.string.item) + " )"
        else
            holder.place_products_count.text =
                    dataModel.quantityOrdered.toString() + " " + dataModel.identifier + "\n" + dataModel.itemTotalPrice + dataModel.countryCheck +
                    " ( " + dataModel.itemPrice + dataModel.countryCheck + " /" + dataModel.identifier + " )"

        Glide.with(context).load(dataModel.itemImage).into(holder.productImage)

        // With no places, the nested list gets no adapter and the places heading is hidden in
        // favour of the line. Both branches set all three, as holders are reused.
        if (dataModel.places.size > 0) {
            holder.placesList.adapter = ItemPlacesRVAdapter(dataModel.places, context, dataModel.identifier)
            holder.horizontalLineText.visibility = View.GONE
            holder.placesText.visibility = View.VISIBLE
        } else {
            holder.placesList.adapter = null
            holder.horizontalLineText.visibility = View.VISIBLE
            holder.placesText.visibility = View.GONE
        }

        // The listener captures this row's dataModel and is set again on every bind, so a recycled
        // holder deletes the item it currently shows.
        holder.deleteImage.setOnClickListener {
            context.alert(context.getString(R.string.deleteAlert)) {
                positiveButton(context.getString(R.string.confirm)) {
                    fetchDeleteFromCartApi(dataModel.itemId, dataModel.cartRowId,context,progressLoader)
                }
                negativeButton(context.getString(R.string.cancel)) { }
            }.show()
        }
    }

    /**
     * The loader is shown before the request and hidden first thing in the callback, whatever the
     * outcome.
     */
    fun fetchDeleteFromCartApi(itemId: String, cartRowId: String,context: Context,progressLoader: ProgressDialog) {
        showLoadingDialog(true, progressLoader)

        val params = HashMap<String, String>()
        // Keys are read from string resources and values from shared AppConstants state, each
        // converted with toString.
        params[context.getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[context.getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[context.getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[context.getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[context.getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()

        params["productId"] = itemId
        params["cartRowId"] = cartRowId
        params["agent"] = "Android - "+AppConstants.deviceModel+" - 3.4"
        // UI work in the callback is posted through runOnUiThread, which needs context to be an
        // AppCompatActivity.
        ConnectionManager().PostMethodToConnectApi(Urls.deleteFromShoppingCartApi, params) { connectionResult ->

            (context as AppCompatActivity).runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val responseString = connectionResult.response.toString()

                // A failed request only hides the loader; bodies without "message" are ignored,
                // and parse errors are caught and logged through Timber.
                if (connectionResult.responseStatus) {
                    try {
                        if (responseString.contains("message")) {
                            val generalResultsData = AppConstants.jsonResponse.fromJson(responseString, GeneralResultModel::class.java)
                            Toast.makeText(context, generalResultsData.message.toString(), Toast.LENGTH_LONG).show()
                            // Only response 1 counts as success; other values stop after the
                            // toast. On success the cart is rebuilt from a fresh
                            // ShoppingCartFragment, committed asynchronously, instead of this row
                            // being removed from dataList.
                            if (generalResultsData.response == 1) {
                                val shoppingCartFr= ShoppingCartFragment()
                                val manager = (context).supportFragmentManager
                                manager.beginTransaction()
                                    .replace(R.id.shopping_cart_container, shoppingCartFr)
                                    .commit()
                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                }
            }
        }
    }
}
