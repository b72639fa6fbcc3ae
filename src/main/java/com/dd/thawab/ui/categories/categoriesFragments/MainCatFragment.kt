/*
 * Shows the top level of categories in a list. On the first view creation it posts the app's
 * language, device, phone and confirmation values with parentId "0" to the categories endpoint,
 * then fills the list from the reply. The parsed list is kept in categoryList on the fragment
 * instance, so a view recreated on the same instance, for example after returning from the back
 * stack, is rebuilt from it without a new request. A loading dialog opens before the request and
 * closes when the reply is handled on the UI thread or when the view is destroyed.
 */
package com.dd.thawab.ui.categories.categoriesFragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CategoryModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.ui.categories.categoriesAdapter
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_main_cat.view.*
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

class MainCatFragment : Fragment() {
    /**
     * Empty until a list reply is parsed. Its size decides in onCreateView whether to fetch again
     * or reuse what is stored.
     */
    var categoryList = arrayListOf<CategoryModel>()
    /**
     * Assigned only in fetchMainCatigiriesApi, so onDestroyView checks isInitialized before
     * closing it.
     */
    lateinit var progressLoader: ProgressDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView =  inflater.inflate(R.layout.fragment_main_cat, container, false)

        if (categoryList.size == 0){
            fetchMainCatigiriesApi(rootView)
        }else{
            if (context != null){
                // Passes the same "1" flag as the post-fetch path, whereas SubCatFragment always
                // passes "0".
                rootView.catList.adapter = categoriesAdapter(categoryList,context!!,"1")
            }
        }
        return rootView
    }

    /**
     * A reply that comes after the view is gone no longer closes the loader, so it is closed here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (::progressLoader.isInitialized) showLoadingDialog(false, progressLoader)
    }

    fun fetchMainCatigiriesApi(layout: View){
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)
        val dataBody = HashMap<String,String>()
        dataBody[getString(R.string.langIdParamKey)] = "${AppConstants.appLang}"
        dataBody[getString(R.string.deviceIdParamKey)] = "${AppConstants.deviceId}"
        dataBody[getString(R.string.PhoneParamKey)] = "${AppConstants.userMobil}"
        dataBody[getString(R.string.confirmationCodeKey)] = "${AppConstants.confirmationCode}"
        // Fixed at "0" here, whereas SubCatFragment sends its categoryId under the same key to the
        // same endpoint.
        dataBody["parentId"] = "0"
        dataBody["agent"]= "Android - ${AppConstants.deviceModel} - 3.4"

        ConnectionManager().PostMethodToConnectApi(Urls.mainCategoriesAPI,dataBody){connectionResult ->
            // A reply that comes after the fragment has left its activity is dropped.
            activity?.runOnUiThread {
                // Closed before the status check, so the dialog also goes away on a failed reply.
                // A failed status shows nothing else.
                showLoadingDialog(false, progressLoader)
                //region check if response true or false
                val response = connectionResult.response.toString()
                if (connectionResult.responseStatus){
                    try {
                        // Any reply whose text contains "message" anywhere is read as a
                        // GeneralResultModel and shown as a toast instead of a list.
                        if (response.contains("message")) {
                            val errorMsg = AppConstants.jsonResponse.fromJson(response, GeneralResultModel::class.java)
                            Toast.makeText(requireActivity(), "${errorMsg.message}", Toast.LENGTH_LONG).show()
                        }else{
                            val typeToken = object : TypeToken<List<CategoryModel>>(){}.type
                            // Replaces the stored list, so a later view creation on this instance
                            // reuses this reply.
                            categoryList = AppConstants.jsonResponse.fromJson(response, typeToken)
                            if (context != null){
                                layout.catList.adapter = categoriesAdapter(categoryList,context!!,"1")
                            }
                        }

                    }catch (e:Exception){
                        // Parse or adapter errors are only logged, and the user sees no message.
                        Timber.i(e.localizedMessage)
                    }
                }
            }
        }
    }
}
