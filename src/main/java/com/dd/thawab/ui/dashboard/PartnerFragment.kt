/*
 * The fragment lets the user choose between pickup at a restaurant and a delivery partner, along
 * with an expiation reason, and then opens DashboardFragment with those choices. On each view
 * creation it first requests expiation reasons, which creates progressLoader, and then the first
 * page of partners. Further partner pages come from an endless scroll listener. Both requests post
 * the same identity parameters through ConnectionManager and handle the reply on the UI thread: a
 * body containing "message" becomes a toast, and any other body is parsed as a JSON list. The next
 * button proceeds only once AppConstants.partnerModel is non-null.
 */
package com.dd.thawab.ui.dashboard

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.EndlessRecyclerViewScrollListener
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.ExpiationModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.PartnerModel
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.expiation_item.view.*
import kotlinx.android.synthetic.main.fragment_partner.view.*
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

/**
 * categoryId, placeTypeId, expiationId and isFromPartnerFragment are the values moveToMapScreen
 * copies into the new DashboardFragment; the user's taps in this screen change the last three.
 */
class PartnerFragment : Fragment() {

    var categoryId = ""
    var placeTypeId = ""
    var expiationId = ""
    /**
     * Becomes true only when the delivery partner option is tapped, and false again when the
     * restaurant option is tapped.
     */
    var isFromPartnerFragment = false

    lateinit var progressLoader: ProgressDialog
    /**
     * The list lives on the fragment, not on the view, so when onCreateView runs again on the same
     * instance the already fetched partners are reused instead of requested again.
     */
    var partnerList = ArrayList<PartnerModel>()
    // The last page fetched into partnerList, kept with it when the view is rebuilt.
    var partnerPage = 1
    /**
     * The adapter is created when the first page is shown or when a kept list is reattached; later
     * pages only notify it.
     */
    lateinit var adapter: partnerListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_partner, container, false)

        // This sets the visibility of the restaurant option and wires both option rows before any
        // data arrives.
        chooseFromRestaurantOrPartners(rootView)

        // This call must come before any partner fetch, because it initialises the lateinit
        // progressLoader that fetchPartnerListThroughApi shows and hides.
        fetchExpiationReasonsApi(rootView)

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        rootView.partnerList.layoutManager = layoutManager

        scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // A new listener counts from page 1, but a kept list may already hold more pages.
                fetchPartnerListThroughApi((partnerPage + 1).toString(),rootView)
            }
        }
        rootView.partnerList.addOnScrollListener(scrollListener)
        // With an empty list, page 1 is requested. Otherwise the kept list is bound to a new
        // adapter for the freshly inflated rootView.
        if (partnerList.size == 0)
            fetchPartnerListThroughApi("1",rootView)
        else
        {
            if (context != null)
            {
                adapter = partnerListAdapter(partnerList, context!!,rootView)
                rootView.partnerList.adapter = adapter
            }
        }

        // A partner must be chosen before moving on; otherwise the user only sees a toast and
        // stays on this screen.
        rootView.nextBtn.setOnClickListener {
            if (AppConstants.partnerModel != null)
            {
                moveToMapScreen()
            }
            else
            {
                Toast.makeText(requireActivity(),getString(R.string.chooseDeliveryPartner),Toast.LENGTH_SHORT).show()
            }
        }

        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Clearing the shared partner here means a partner picked in an earlier instance cannot
        // satisfy the next button's check.
        AppConstants.partnerModel = null
        // The fields the caller set are saved for the fragment the system restores.
        categoryId = savedInstanceState?.getString("categoryId") ?: categoryId
        placeTypeId = savedInstanceState?.getString("placeTypeId") ?: placeTypeId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("categoryId", categoryId)
        outState.putString("placeTypeId", placeTypeId)
    }

    private fun chooseFromRestaurantOrPartners(view: View)
    {
        // The restaurant option is shown only when activatePickup is exactly "1"; any other value,
        // including null, hides it.
        if (AppConstants.activatePickup == "1")
            view.RestaurantLayout.visibility = View.VISIBLE
        else
            view.RestaurantLayout.visibility = View.GONE

        view.RestaurantLayout.setOnClickListener {

            view.restaurantCheckImage.setImageResource(R.drawable.checked)
            view.partnersCheckImage.setImageResource(R.drawable.unchecked)

            view.chooseText.visibility = View.GONE
            view.partnerList.visibility = View.GONE
            view.nextBtn.visibility = View.GONE

            // Choosing the restaurant sets placeTypeId to "4" and navigates at once, so no partner
            // selection is needed on this path.
            placeTypeId = "4"
            isFromPartnerFragment = false
            moveToMapScreen()
        }

        view.deliveryPartnerLayout.setOnClickListener {
            view.restaurantCheckImage.setImageResource(R.drawable.unchecked)
            view.partnersCheckImage.setImageResource(R.drawable.checked)

            view.chooseText.visibility = View.VISIBLE
            view.partnerList.visibility = View.VISIBLE
            view.nextBtn.visibility = View.VISIBLE

            // Choosing a delivery partner sets placeTypeId to "3" and only reveals the list and
            // the next button; navigation then waits for the next button.
            placeTypeId = "3"
            isFromPartnerFragment = true
        }
    }

    private fun fetchPartnerListThroughApi(pageNo: String, view: View)
    {
        // This reuses the dialog created in fetchExpiationReasonsApi, which is why that method has
        // to run first.
        showLoadingDialog(true,progressLoader)

        val map = HashMap<String, String>()
        map[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        map[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        map[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        map[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        map["page"] = pageNo
        map["categoryId"] = categoryId
        // The non-null assertion throws if no area has been selected before this request is built.
        map["areaId"] = AppConstants.selectedArea!!
        map["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"

        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getPartnerListApi,map
        ) {
            // The reply is handled on the UI thread. If the fragment is no longer attached,
            // activity is null and the reply is dropped.
            activity?.runOnUiThread {
                showLoadingDialog(false,progressLoader)

                val result = it.response.toString()
                if (it.responseStatus) {
                    try {
                        // A body containing "message" is read as a GeneralResultModel and shown as
                        // a toast, and partnerList is left unchanged.
                        if (result.contains("message")) {
                            val resultData = AppConstants.jsonResponse.fromJson(
                                result,
                                GeneralResultModel::class.java
                            )
                            Toast.makeText(requireActivity(), resultData.message.toString(), Toast.LENGTH_LONG)
                                .show()
                        } else {
                            val type = object : TypeToken<List<PartnerModel>>() {}.type
                            // The first page replaces the list and later pages are appended to it,
                            // so the list holds every page fetched so far.
                            if (pageNo == "1")
                                partnerList = AppConstants.jsonResponse.fromJson(result, type)
                            else
                                partnerList.addAll(AppConstants.jsonResponse.fromJson<List<PartnerModel>>(result, type))
                            // The page just loaded is recorded. For example, after page 2 arrives
                            // partnerPage is 2, so the next scroll asks for page 3.
                            partnerPage = pageNo.toInt()

                            // A later page is shown by the adapter already holding the list, which
                            // keeps the scroll position. Context can be null by the time the first
                            // page arrives. In that case no adapter is set, but partnerList still
                            // holds the new data.
                            if (pageNo != "1")
                                adapter.notifyDataSetChanged()
                            else if (context != null)
                            {
                                adapter = partnerListAdapter(partnerList, context!!,view)
                                view.partnerList.adapter = adapter
                            }
                        }
                    }
                    catch (ex: Exception) {
                        // A parse failure is only logged; the dialog has already been dismissed,
                        // and the list and adapter keep their previous contents.
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    // When responseStatus is false, the user sees the no-connection toast whatever
                    // the body holds.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }

            }

        }
    }

    /**
     * A new loading dialog is created on every view creation and stored in progressLoader,
     * replacing the previous one.
     */
    private fun fetchExpiationReasonsApi(view: View)
    {
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading), null)
        showLoadingDialog(true,progressLoader)

        val map = HashMap<String, String>()
        map[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        map[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        map["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        map[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        map[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        map["categoryId"] = categoryId

        val connectionManager = ConnectionManager()
        connectionManager.PostMethodToConnectApi(Urls.getExpiationReasonsApi,map
        ) {
            activity?.runOnUiThread {
                showLoadingDialog(false,progressLoader)

                val result = it.response.toString()
                if (it.responseStatus) {
                    try {

                        if (result.contains("message")) {
                            val resultData = AppConstants.jsonResponse.fromJson(
                                result,
                                GeneralResultModel::class.java
                            )
                            Toast.makeText(requireActivity(), resultData.message.toString(), Toast.LENGTH_LONG)
                                .show()
                        } else {
                            val type = object : TypeToken<List<ExpiationModel>>() {}.type
                            val expiationReasons: List<ExpiationModel> = AppConstants.jsonResponse.fromJson(result, type)

                            // Each successful reply builds a new adapter, and the selection state
                            // lives in each ExpiationModel's checked flag.
                            view.expiationReasonsList.adapter =
                                ExpiationReasonsAdapter(expiationReasons)
                        }

                    }
                    catch (ex: Exception) {
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }

            }

        }
    }

    /**
     * A new DashboardFragment receives the current choices and replaces the content of
     * catContainer. It is added to the back stack, so back returns here, and onCreateView then
     * reuses the kept partnerList.
     */
    private fun moveToMapScreen()
    {
        val dashboardFragment = DashboardFragment()
        dashboardFragment.categoryId = categoryId
        dashboardFragment.placeTypeId = placeTypeId
        dashboardFragment.expiationId = expiationId
        dashboardFragment.isFrmPartnerFragment = isFromPartnerFragment

        // The context is cast to AppCompatActivity to reach its supportFragmentManager, so the
        // host activity must be one.
        val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
        transaction.replace(R.id.catContainer,dashboardFragment)
        transaction.addToBackStack("DashboardFragment")
        transaction.commit()
    }

    /**
     * Assigned in onCreateView before it is added to the RecyclerView; a new listener is made for
     * each inflated view.
     */
    private lateinit var scrollListener: EndlessRecyclerViewScrollListener

    //Expiation Reasons Adapter
    inner class ExpiationReasonsAdapter(var dataList: List<ExpiationModel>):RecyclerView.Adapter<ExpiationReasonsVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExpiationReasonsVH {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.expiation_item,parent,false)
            return  ExpiationReasonsVH(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Each row shows its reason's title and a checked or unchecked image taken from the
         * model's checked flag.
         */
        override fun onBindViewHolder(holder: ExpiationReasonsVH, position: Int) {
            val data = dataList[position]
                holder.expiationReason.text = data.title

                if (data.checked)
                    holder.checkedImage.setImageResource(R.drawable.checked)
                else
                    holder.checkedImage.setImageResource(R.drawable.unchecked)

                // A tap keeps a single selection. For example, tapping position 2 of four reasons
                // checks it, unchecks items 0, 1 and 3, redraws every row, and stores that
                // reason's id in expiationId for moveToMapScreen.
                holder.expiationItem.setOnClickListener{
                    data.checked = true
                    dataList.forEachIndexed { index, model ->
                        if (index != position)
                            model.checked = false
                    }
                    notifyDataSetChanged()
                    expiationId = data.id
                }
        }
    }
    /**
     * The holder looks up the row's title, check image and clickable layout once, so binding does
     * not search the view again.
     */
    inner class ExpiationReasonsVH(item: View): RecyclerView.ViewHolder(item)
    {
        var expiationReason: TextView
        var checkedImage: ImageView
        var expiationItem: RelativeLayout

        init {
            expiationReason = item.expiationReason
            checkedImage = item.checkedImage
            expiationItem = item.expiationItem
        }
    }
}
