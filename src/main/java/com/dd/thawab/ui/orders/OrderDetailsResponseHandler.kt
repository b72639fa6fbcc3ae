/*
 * Handles the order-details request result on the UI thread, hiding the fragment's loader first. A
 * body holding a "message" field is shown as a toast. Any other body is parsed into OrderDetails,
 * stored on the fragment and used to fill its views and the product ListView, whose adapter also
 * takes the fragment's HeaderView. The history RecyclerView inside the fragment's footerView is
 * filled only when the order has history entries. A failed request shows a no-connection toast,
 * and parse or cast errors are only logged.
 */
package com.dd.thawab.ui.orders

import android.view.View
import android.widget.ListView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.requestCompletionHandler
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.OrderDetails
import com.dd.thawab.models.history
import com.dd.thawab.models.products
import com.google.gson.JsonParser
import timber.log.Timber

/**
 * Implements the function type directly, so an instance can be passed wherever a completion
 * callback is expected.
 */
class OrderDetailsResponseHandler(private val fragment: OrderDetailsFragment, private val view:View) : (requestCompletionHandler) -> Unit
{
    override fun invoke(connectionResult: requestCompletionHandler) {
        fragment.activity?.runOnUiThread {
            // The loader is hidden before any branch, so it closes on success, on failure and on
            // error.
            showLoadingDialog(false, fragment.progressLoader)
            val result = connectionResult.response.toString()

            if (connectionResult.responseStatus) {
                try {
                    // A body with a "message" field is shown as a server message instead of being
                    // parsed as order details.
                    if (JsonParser.parseString(result).asJsonObject.has("message")) {
                        val errorMessageObject = AppConstants.jsonResponse.fromJson(
                            result,
                            GeneralResultModel::class.java
                        )
                        val errorMessage = errorMessageObject.message.toString()
                        Toast.makeText(fragment.requireActivity(), errorMessage, Toast.LENGTH_LONG)
                            .show()
                    } else {
                        val orderDetails =
                            AppConstants.jsonResponse.fromJson(result, OrderDetails::class.java)
                        // A null result leads to the no-data toast and leaves all views untouched.
                        if (orderDetails != null) {
                            // Stored before the adapters are built, because both adapters below
                            // read the order back through fragment.OrderDetailsResult.
                            fragment.OrderDetailsResult = orderDetails
                            fragment.setViewData(view)
                            // Set even with no products, as the list shows its header and footer
                            // only through an adapter. The cast needs an ArrayList, and any other
                            // list type throws into the catch below.
                            val adapter = orderProductAdapter(
                                fragment.OrderDetailsResult!!.orderProducts as ArrayList<products>,
                                fragment.context!!,
                                fragment.HeaderView,
                                orderDetails
                            )

                            view.findViewById<ListView>(R.id.OrderDetailsProductsList).adapter =
                                adapter


                            // When there is no history, the RecyclerView is left as it was.
                            if (fragment.OrderDetailsResult!!.orderHistory.size != 0) {
                                val adapter = OrderHistoryAdapter(
                                    fragment.OrderDetailsResult!!.orderHistory as ArrayList<history>,
                                    fragment.context!!
                                )

                                // The layout manager is set before the adapter, since a
                                // RecyclerView cannot lay out its items without one.
                                fragment.footerView.findViewById<RecyclerView>(R.id.OrderHistoryList).layoutManager =
                                    LinearLayoutManager(fragment.context)
                                fragment.footerView.findViewById<RecyclerView>(R.id.OrderHistoryList).adapter =
                                    adapter
                            }
                        } else {
                            Toast.makeText(
                                fragment.requireActivity(),
                                R.string.noDataAlert,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }

                } catch (ex: java.lang.Exception) {
                    // Views set before the exception stay filled, so the screen can be left half
                    // updated.
                    Timber.i(ex.localizedMessage)
                }

            } else {
                Toast.makeText(fragment.requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()

            }
        }
    }
}
