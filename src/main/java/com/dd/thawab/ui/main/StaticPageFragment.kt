/*
 * Shows one static content page fetched from the server. When the view exists, it posts a
 * parameter map built from AppConstants values plus staticPageId to Urls.getStaticPageAPI, then
 * handles the result on the UI thread. A response containing "message" is parsed as
 * GeneralResultModel and shown in a toast. Any other successful response is parsed as
 * StaticPageModel and written into the title and description views, and a failed connection shows
 * a no-connection toast. staticPageId has to be set before onViewCreated, since the request reads
 * it at that point.
 */
package com.dd.thawab.ui.main

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.text.method.ScrollingMovementMethod
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.StaticPageModel

import kotlinx.android.synthetic.main.fragment_static_page.view.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class StaticPageFragment : Fragment() {

    /**
     * Set in onCreateView and returned as the fragment's view, while the network callback reaches
     * the views through requireView instead.
     */
    lateinit var rootView: View
    lateinit var progressLoader: ProgressDialog
    var staticPageId: String = ""

    companion object {
        /**
         * Returns a fragment whose staticPageId is still empty, so callers assign it afterwards.
         */
        fun newInstance() = StaticPageFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_static_page, container, false)
        (activity as MainActivity).supportActionBar?.title = getString(R.string.our_vision)
        progressLoader = requireActivity().indeterminateProgressDialog(
            requireActivity().getString(R.string.loading),
            null
        )
        return rootView

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Runs here rather than in onCreateView so that requireView() in the callback can find
        // titleTV and descriptionTV.
        fetchStaticPageDataThroughApi()

    }

    private fun fetchStaticPageDataThroughApi() {
        showLoadingDialog(true, progressLoader)

        val params = HashMap<String, String>()
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params["pageId"] = staticPageId
        val agentString = "Android - ${AppConstants.deviceModel} - 3.4"
        params["agent"] = agentString
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()

        ConnectionManager().PostMethodToConnectApi(
            Urls.getStaticPageAPI,
            params
        ) { connectionResult ->
            activity?.runOnUiThread {
                // Dismissed before any parsing, so the loader closes whether parsing succeeds or
                // throws and also when the connection failed.
                showLoadingDialog(false, progressLoader)
                val strResult = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {
                        // A "message" field means the server returned an error/info result instead of the page
                        if (strResult.contains("message")) {
                            val generalResultModel: GeneralResultModel =
                                AppConstants.jsonResponse.fromJson(
                                    strResult,
                                    GeneralResultModel::class.java
                                )
                            Toast.makeText(
                                requireActivity(),
                                generalResultModel.message.toString(),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {

                            val staticPageModel: StaticPageModel =
                                AppConstants.jsonResponse.fromJson(
                                    strResult,
                                    StaticPageModel::class.java
                                )

                            requireView().titleTV.text = staticPageModel.title
                            requireView().descriptionTV.text = staticPageModel.pageText
                            // Lets descriptionTV scroll long page text inside its own bounds.
                            requireView().descriptionTV.movementMethod = ScrollingMovementMethod()
                        }


                    } catch (e: Exception) {
                        // Parse and view errors are only logged, and the user sees no message in
                        // that case.
                        Timber.i(e.localizedMessage)
                    }

                } else {
                    Toast.makeText(
                        requireActivity(), R.string.noConnectionAlert,
                        Toast.LENGTH_LONG
                    ).show()

                }

            }
        }
    }

}
