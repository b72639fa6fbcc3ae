/*
 * Loads one order's details from the server and either lists its products or, for a child order,
 * links to its main order. onCreateView restores orderId and creates the progress dialog before
 * calling fetchOrderDetailsApi, because the fetch uses both. The network callback runs on the UI
 * thread, hides the dialog and parses the body. It then stores the result in OrderDetailsResult
 * and calls showData, which reads that field and the fragment's view. The main-order button starts
 * the same flow again in a new instance of this fragment.
 */
package com.dd.thawab.ui.orders

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.OrderDetails
import com.google.gson.JsonParser
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

class orderInvoiceFragment : Fragment() {
    lateinit var progressLoader: ProgressDialog
    /**
     * Holds the parsed response. It is set only after a successful parse and before showData runs,
     * which relies on it being non-null.
     */
    var OrderDetailsResult: OrderDetails? = null
    /**
     * Read once in onCreateView and sent as "orderNumber", so it has to be set before the fragment
     * is shown, as the main-order button does. It is kept in the saved state for a re-created
     * fragment.
     */
    var orderId: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        savedInstanceState?.getString("orderId")?.let { orderId = it }
        val view = inflater.inflate(R.layout.fragment_order_invoice, container, false)
        // The dialog must exist before fetchOrderDetailsApi, which shows it at once;
        // progressLoader is lateinit.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))

        fetchOrderDetailsApi(view,orderId)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("orderId", orderId)
    }

    fun showData(){
        // Any mainOrderId other than "0", including a null result field, is treated as a child of
        // a prepaid order. Its product list is hidden and replaced by a link to the main order.
        if (OrderDetailsResult?.mainOrderId != "0"){

            view!!.findViewById<RecyclerView>(R.id.mosqueInvoicesList).visibility=View.GONE
            view!!.findViewById<LinearLayout>(R.id.prepaidOrderView).visibility=View.VISIBLE
            view!!.findViewById<TextView>(R.id.childOrderText).text =getString(R.string.pre_paid_order)+" ( # "+OrderDetailsResult?.mainOrderId+" ) "
            // For a repeating order the due date is appended on a new line to the text set just
            // above.
            if (OrderDetailsResult?.repeateTimes != "0"){
                view!!.findViewById<TextView>(R.id.childOrderText).text=view!!.findViewById<TextView>(R.id.childOrderText).text.toString()+"\n "+getString(R.string.order_due_date) +" : "+OrderDetailsResult?.dueDate
            }
            view!!.findViewById<Button>(R.id.btnMoveToOrder).text = getString(R.string.order_invoice)+" ( # "+OrderDetailsResult?.mainOrderId+" ) "
            view!!.findViewById<Button>(R.id.btnMoveToOrder).setOnClickListener(View.OnClickListener {
                // The new fragment gets the main order's id before the transaction, so its own
                // onCreateView fetches that order. addToBackStack lets the back button return to
                // this child order.
                var orderFragment = orderInvoiceFragment()
                orderFragment.orderId =OrderDetailsResult?.mainOrderId!!
                val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                fragmentManager?.beginTransaction()?.addToBackStack("OrderInvoiceFragment")?.replace(R.id.main_activity_container,orderFragment )?.commit()

            })
        }else {
            // An order with no products leaves the list without an adapter instead of binding an
            // empty one.
            if (OrderDetailsResult!!.orderProducts.size !=0){

                view!!.findViewById<RecyclerView>(R.id.mosqueInvoicesList).adapter = orderInvoiceAdapter( OrderDetailsResult!!.orderProducts, context!!, OrderDetailsResult!!)
            }
        }

    }

    private fun fetchOrderDetailsApi(view: View, orderId:String) {
        showLoadingDialog(true, progressLoader)

        // The keys come from string resources, except "orderNumber" and "agent". The device,
        // country, language, phone and confirmation values are read from AppConstants at call
        // time.
        val requestMap: HashMap<String, String> = HashMap()
        requestMap[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        requestMap[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        requestMap[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requestMap["orderNumber"] = orderId
        requestMap[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        requestMap[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        requestMap["agent"] = "Android - "+ AppConstants.deviceModel +" - 3.4"

        val connectMethods = ConnectionManager()
        connectMethods.PostMethodToConnectApi(Urls.getOrederDetailsAPI, requestMap) { result ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val response = result.response.toString()

                // responseStatus false is reported as a connection problem, without looking at the
                // body.
                if (result.responseStatus) {
                    try {
                        // A body with a "message" field is read as a GeneralResultModel and shown
                        // as a toast instead of being parsed as order details.
                        if (JsonParser.parseString(response).asJsonObject.has("message")) {
                            // The body is parsed twice: once as a generic tree to test for
                            // "message", then by the shared Gson instance into the chosen model.
                            val responseJsonObject = AppConstants.jsonResponse.fromJson(
                                response,
                                GeneralResultModel::class.java
                            )
                            Toast.makeText(requireActivity(), responseJsonObject.message.toString(), Toast.LENGTH_LONG).show()

                        } else {
                            val orderDetails = AppConstants.jsonResponse.fromJson(response, OrderDetails::class.java)
                            // A null result from Gson, for example for an empty body, counts as no
                            // data.
                            if (orderDetails != null) {
                                OrderDetailsResult = orderDetails
                                showData()

                            }else{
                                Toast.makeText(requireActivity(), R.string.noDataAlert, Toast.LENGTH_LONG).show()

                            }
                        }

                    } catch (e: Exception) {
                        // Any parse or display exception is only logged at info level, so the user
                        // sees no message and the screen stays unfilled.
                        Timber.i(e.localizedMessage)
                    }

                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()

                }
            }
        }
    }

}
