/*
 * Shows the children of one category. The title bar takes the selected category's name and color
 * from AppConstants, and the list is filled by posting categoryId as parentId to the same
 * categories endpoint MainCatFragment uses. The caller sets categoryId before the fragment is
 * shown, and onSaveInstanceState and onCreate carry it across recreation by the system, where a
 * fresh instance would otherwise start with an empty string. The loader is opened on request and
 * closed on reply or view destruction, as in MainCatFragment, and replies are parsed the same way.
 */
package com.dd.thawab.ui.categories.categoriesFragments

import android.app.ProgressDialog
import android.graphics.Color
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
import kotlinx.android.synthetic.main.fragment_sub_cat.view.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

class SubCatFragment : Fragment() {
    /**
     * Sent as parentId. If the caller never sets it, the empty string is sent as it is.
     */
    var categoryId = ""
    var catList = arrayListOf<CategoryModel>()
    lateinit var progressLoader: ProgressDialog
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView =  inflater.inflate(R.layout.fragment_sub_cat, container, false)
        // Set in code on every view creation, overriding whatever the layout defines.
        rootView.backgroundImage.backgroundColor = Color.WHITE
        // An empty string means no color was chosen. Any other value must be a format
        // Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException and
        // view creation fails.
        if (AppConstants.selectedCatColor != "" ){
            rootView.titleText.backgroundColor = Color.parseColor(AppConstants.selectedCatColor)
        }
        // For example, with selectedCatName "X" the title becomes the selectTypeOf string, a
        // space, then "X".
        rootView.titleText.text = "${getString(R.string.selectTypeOf)} ${AppConstants.selectedCatName}"

        // Without a context neither the adapter nor the fetch runs, so the list stays empty.
        if (context != null){
            if (catList.size > 0){
                rootView.subCatList.adapter = categoriesAdapter(catList,context!!,"0")
            }else{
                fetchMainCatigiriesApi(rootView)
            }
        }

        return rootView
    }

    /**
     * categoryId is set by the caller, so it is saved for the fragment the system restores.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation savedInstanceState is null, so the value the caller set is kept. After
        // recreation the saved string replaces the default "". The elvis fallback also covers a
        // bundle without this key.
        categoryId = savedInstanceState?.getString("categoryId") ?: categoryId
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same key onCreate reads, so the two must change together.
        outState.putString("categoryId", categoryId)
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
        // Carries this fragment's category instead of the fixed "0" the main list sends.
        dataBody["parentId"] = categoryId
        dataBody["agent"]= "Android - ${AppConstants.deviceModel} - 3.4"
        dataBody[getString(R.string.PhoneParamKey)] = "${AppConstants.userMobil}"
        dataBody[getString(R.string.confirmationCodeKey)] = "${AppConstants.confirmationCode}"


        ConnectionManager().PostMethodToConnectApi(Urls.mainCategoriesAPI,dataBody){connectionResult ->
            // A reply that comes after the fragment has left its activity is dropped.
            activity?.runOnUiThread {
                // Closed before the status check, so a failed reply also dismisses the dialog and
                // shows nothing else.
                showLoadingDialog(false, progressLoader)
                //region check if response true or false
                val response = connectionResult.response.toString()
                if (connectionResult.responseStatus){
                    try {
                        // As in MainCatFragment, "message" anywhere in the reply text selects the
                        // toast path instead of the list.
                        if (response.contains("message")) {
                            val errorMsg = AppConstants.jsonResponse.fromJson(response, GeneralResultModel::class.java)
                            Toast.makeText(requireActivity(), "${errorMsg.message}", Toast.LENGTH_LONG).show()
                        }else{
                            val typeToken = object : TypeToken<List<CategoryModel>>(){}.type
                            // The explicit type argument makes fromJson return a List, which goes
                            // straight to the adapter with flag "0".
                            val dataFromModel = AppConstants.jsonResponse.fromJson<List<CategoryModel>>(response, typeToken)
                            if (context != null){
                                layout.subCatList.adapter = categoriesAdapter(dataFromModel,context!!,"0")
                            }
                        }

                    }catch (e: Exception){
                        // Errors from parsing or setting the adapter are only logged, and the list
                        // is left as it was.
                        Timber.i(e.localizedMessage)
                    }
                }
            }
        }
    }

}
