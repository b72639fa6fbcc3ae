/*
 * Shows partners in a two-column grid that loads them page by page from a POST endpoint.
 * onCreateView requests page 1, and a scroll listener requests later pages while the list holds at
 * least 25 items. Each reply comes back on the UI thread. It is either a JSON object with a
 * message, shown as a toast, or a JSON array of PartnerModel. Array items are stored in
 * partnerList, which the inner adapter reads directly.
 */
package com.dd.thawab.ui.main

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.EndlessRecyclerViewScrollListener
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.PartnerModel
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_our_partners.view.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class OurPartnersFragment : Fragment() {
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener
    lateinit var progressLoader: ProgressDialog
    /**
     * Shared between the fetch callback and the adapter. The first page replaces it, and later
     * pages are appended to that same object.
     */
    var partnerList: ArrayList<PartnerModel> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_our_partners, container, false)
        // onCreateView can run again on the same fragment instance. Clearing the list makes the
        // next reply take the replace path and get a new adapter.
        partnerList.clear()
        // Two spans, laid out vertically, so items fill rows of two from top to bottom.
        val linearLayoutManager = GridLayoutManager(context, 2)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        rootView.ourPartnersList.layoutManager = linearLayoutManager
        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                // Only page further once the first page came back full
                if (partnerList.size >= 25) {
                    fetchPartnerListThroughApi(page.toString(), rootView)
                }
            }
        }
        rootView.ourPartnersList.addOnScrollListener(scrollListener)
        // Page 1 is requested directly. The scroll listener only supplies the page numbers after
        // that.
        fetchPartnerListThroughApi("1", rootView)
        return rootView
    }

    /**
     * Each call shows a new loading dialog and posts the session fields (language, device, phone,
     * confirmation code) together with the page number. The reply is handled inside the callback.
     */
    private fun fetchPartnerListThroughApi(pageNo: String, view: View) {
        progressLoader = requireActivity().indeterminateProgressDialog(getString(R.string.loading), null)
        showLoadingDialog(true, progressLoader)
        val params = HashMap<String, String>()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        params["page"] = pageNo
        // This key is always sent as "1", whatever page is requested.
        params["partnersPage"] = "1"
        params["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getPartnerListApi, params) {
            // If the fragment has no activity when the reply arrives, the whole block is skipped,
            // including hiding the dialog.
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val response = it.response.toString()
                if (it.responseStatus) {
                    try {
                        // This is a plain text search of the raw response, so any reply containing
                        // "message" is parsed as GeneralResultModel instead of a list.
                        if (response.contains("message")) {
                            val generalMsg = AppConstants.jsonResponse.fromJson(
                                response, GeneralResultModel::class.java
                            )
                            val message = generalMsg.message.toString()
                            Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
                        } else {
                            val listType = object : TypeToken<List<PartnerModel>>() {}.type
                            // Empty means this is the first page, or a page after a clear. Gson's
                            // parsed list becomes partnerList itself. For example, a first reply
                            // with 25 items gives size 25, so scrolling can request page 2.
                            if (partnerList.size == 0) {
                                partnerList =
                                    AppConstants.jsonResponse.fromJson(
                                        response,
                                        listType
                                    )
                            } else {
                                // Appends in place, so an adapter already holding this list sees
                                // the new items.
                                partnerList.addAll(
                                    AppConstants.jsonResponse.fromJson<List<PartnerModel>>(
                                        response,
                                        listType
                                    )
                                )
                            }
                            if (view.ourPartnersList.adapter != null) {
                                // A later page is shown by the adapter already holding the list,
                                // so the grid keeps its scroll position.
                                view.ourPartnersList.adapter!!.notifyDataSetChanged()
                            } else if (context != null) {
                                // The first page gets an adapter over the list. The context check
                                // skips this when the reply arrives after the fragment has
                                // detached.
                                view.ourPartnersList.adapter = OurPartnersListAdapter(
                                    partnerList,
                                    requireContext()
                                )
                            }

                        }
                    } catch (ex: Exception) {
                        // Parse or display failures are only logged. The user sees no message.
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    // responseStatus false is treated as a connection failure, whatever the cause.
                    Toast.makeText(
                        requireActivity(),
                        R.string.noConnectionAlert,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Looks up the name and image views once per inflated item, so binding does not search the
     * layout again.
     */
    inner class OurPartnersListVH(item: View) : RecyclerView.ViewHolder(item) {
        var itemName: TextView
        var itemImage: ImageView

        init {
            itemName = item.findViewById(R.id.itemName)
            itemImage = item.findViewById(R.id.itemImage)
        }
    }

    /**
     * Keeps the list reference it was given rather than a copy. Appends to partnerList appear
     * after notifyDataSetChanged.
     */
    inner class OurPartnersListAdapter(
        var dataList: List<PartnerModel>,
        var context: Context
    ) :
        RecyclerView.Adapter<OurPartnersListVH>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): OurPartnersListVH {
            return OurPartnersListVH(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.our_partner_item, parent, false)
            )
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: OurPartnersListVH, position: Int) {
            val itemModel = dataList[position]
            holder.itemName.text = itemModel.name
            // Picasso loads the image asynchronously. Reusing a holder for another position sends
            // the new request into the same ImageView.
            Picasso.get().load(itemModel.image).into(holder.itemImage)
        }
    }
}
