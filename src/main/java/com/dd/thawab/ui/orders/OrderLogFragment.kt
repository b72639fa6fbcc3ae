/*
 * Shows the user's order log as a list that loads page by page from the server. onCreateView sets
 * up a vertical list with an endless-scroll listener and requests page 1; onLoadMore requests each
 * later page. fetchOrderLogDataThroughApi posts the user's identifiers with the page number, and
 * its callback runs on the UI thread, hides the progress dialog and either shows a message or adds
 * the parsed orders. The first non-empty page creates the adapter around OrderLog_List, and later
 * pages add to that same list and notify the adapter, so list and adapter must stay the same
 * instance.
 */
package com.dd.thawab.ui.orders

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.EndlessRecyclerViewScrollListener
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.appCore.Urls
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.OrderLogModel

import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_order_log.view.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class OrderLogFragment : Fragment() {
    lateinit var adapter: orderLogListAdapter
    lateinit var progressLoader: ProgressDialog

    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    /**
     * A size of zero means nothing has been shown yet, which decides between creating the adapter
     * and appending a page.
     */
    var OrderLog_List: ArrayList<OrderLogModel> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_order_log, container, false)
        // One dialog per view, shown and hidden around every request.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        // Clearing makes the next response count as the first page, so a fresh adapter is attached
        // to the newly inflated RecyclerView.
        OrderLog_List.clear()

        val orderLogLayoutManager = LinearLayoutManager(activity)
        orderLogLayoutManager.orientation = RecyclerView.VERTICAL
        view.OrderLogList.layoutManager = orderLogLayoutManager

        scrollListener = object : EndlessRecyclerViewScrollListener(orderLogLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, recyclerView: RecyclerView) {
                // The listener supplies the page as an Int, and it is sent as a string just like
                // the initial "1".
                fetchOrderLogDataThroughApi(view, page.toString())
            }
        }
        view.OrderLogList.addOnScrollListener(scrollListener)
        fetchOrderLogDataThroughApi(view, "1")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.order_log)
    }

    private fun fetchOrderLogDataThroughApi(view: View, page: String) {
        showLoadingDialog(true, progressLoader)
        val params = HashMap<String, String>()
        params[getString(R.string.userIdParamKey)] = AppConstants.userId.toString()
        params[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params["page"] = page
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()

        ConnectionManager().PostMethodToConnectApi(Urls.getOrderLogAPI, params) { connectionResult ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val responseString = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {
                        // A body containing the text "message" is treated as a general result, not
                        // an order list. Its message is shown only while the list is empty, so a
                        // later page that brings nothing more stays silent.
                        if (responseString.contains("message")) {
                            val responseData = AppConstants.jsonResponse.fromJson(responseString, GeneralResultModel::class.java)
                            if (OrderLog_List.size == 0) {
                                Toast.makeText(requireActivity(), "${responseData.message}", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            val listType = object : TypeToken<List<OrderLogModel>>() {}.type
                            val responseData = AppConstants.jsonResponse.fromJson<List<OrderLogModel>>(responseString, listType)
                            if (responseData.size > 0) {
                                if (OrderLog_List.size == 0) {
                                    // The parsed list becomes the backing list itself, and the
                                    // adapter keeps this instance, so later addAll calls reach
                                    // what it displays.
                                    OrderLog_List = responseData as ArrayList
                                    adapter = orderLogListAdapter(OrderLog_List, context!!)
                                    view.OrderLogList.adapter = adapter
                                } else {
                                    // Inserting at the current size appends the new page after the
                                    // rows already shown.
                                    OrderLog_List.addAll(OrderLog_List.size, responseData.toList())
                                    adapter.notifyDataSetChanged()
                                }
                            } else {
                                Toast.makeText(requireActivity(), R.string.noDataAlert, Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (exception: Exception) {
                        // A response that fails to parse is only logged, and the list keeps its
                        // earlier contents.
                        Timber.i(exception.localizedMessage)
                    }
                } else {
                    // A failed request shows a connection alert, and the list stays as it was.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
