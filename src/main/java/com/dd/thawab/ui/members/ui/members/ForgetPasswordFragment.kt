/*
 * Lets a user request a password reset by email. onCreateView hides the host's action bar and
 * inflates the form, and onViewCreated wires the send button to validateData. validateData checks
 * the email format and only then calls fetchDataThroughApi, which shows a loader and posts the
 * request. The completion callback hides that same loader through the progressLoader field, shows
 * the server's message and closes the activity when the response code is 1.
 */
package com.dd.thawab.ui.members.ui.members

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.isValidEmail
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

class ForgetPasswordFragment : Fragment() {
    lateinit var rootView:View
    /**
     * Assigned in fetchDataThroughApi just before the request starts and read again in its
     * callback, so it must not be touched before the first send.
     */
    lateinit var progressLoader:ProgressDialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as BaseAppCompatActivity).supportActionBar!!.hide()
        rootView = inflater.inflate(R.layout.fragment_forget_password, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView() returns the rootView that onCreateView just gave back.
        requireView().findViewById<Button>(R.id.btnSendData).setOnClickListener {
            validateData()
        }
    }

    private fun validateData(){
        val emailInput = requireView().findViewById<EditText>(R.id.email_input)
        // An invalid address gets a toast and stops here, so no request is sent.
        if(!emailInput.text.toString().isValidEmail()){
            Toast.makeText(requireActivity(), R.string.validEmailRequired, Toast.LENGTH_LONG).show()
            return
        }
        fetchDataThroughApi()
    }


    private fun fetchDataThroughApi(){
        // A new dialog is created on every send and replaces the previous one in the field.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(
            R.string.loading))
        showLoadingDialog(true, progressLoader)
        // Parameter keys come from string resources, so they must match what the server expects.
        val postDataParams = HashMap<String, String>()
        postDataParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        postDataParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        postDataParams[getString(R.string.storeCountryIdParamKey)] = AppConstants.countryId.toString()
        postDataParams[getString(R.string.emailParamKey)] = requireView().findViewById<EditText>(R.id.email_input).text.toString()
        // Client description sent to the server: platform, device model and app version
        postDataParams["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"

        // The result is handled inside runOnUiThread; if the fragment is no longer attached,
        // activity is null and nothing runs, including hiding the loader.
        ConnectionManager().PostMethodToConnectApi(Urls.forgetPasswordAPI, postDataParams) { connectionResult ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val result = connectionResult.response.toString()

                if (connectionResult.responseStatus) {
                    try {
                        // Only a body whose text contains "message" is parsed; any other
                        // successful body is ignored with no feedback.
                        if (result.contains("message")) {
                            val errorMessageObject = AppConstants.jsonResponse.fromJson(
                                result,
                                GeneralResultModel::class.java
                            )
                            val errorMessage = errorMessageObject.message.toString()
                            Toast.makeText(requireActivity(), errorMessage, Toast.LENGTH_LONG)
                                .show()

                            // A response of 1 means the request succeeded
                            if(errorMessageObject.response!! == 1){
                                activity?.finish()
                            }
                        }

                    }catch(ex: java.lang.Exception){
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
