/*
 * Checks a confirmation code the user types by posting it, with the stored country code and
 * userEmail, to a confirmation endpoint. On success the returned user is written to shared
 * preferences and to the static fields of AppConstants, and then the host activity is finished or
 * the main view is loaded. A second button asks the server to resend the code. If the server
 * answers with response 1, a 300-second countdown starts that keeps that button disabled, ticking
 * once a second through a Handler. The caller must set userEmail, countryCode, confirmationWay and
 * isFromProfile before the fragment is shown, and the saved-state bundle carries them across
 * recreation.
 */
package com.dd.thawab.ui.members.ui.members

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.loadMainView
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.UserModel
import org.jetbrains.anko.indeterminateProgressDialog
import timber.log.Timber

class ConfirmCodeFragment : Fragment(){
    lateinit var rootView: View
    lateinit var progressLoader: ProgressDialog
    /**
     * Created with the looper of the constructing thread; checkRequestStatus reposts itself
     * through it to drive the countdown.
     */
    var handler: Handler = Handler()
    /**
     * Seconds left before resending is allowed again; set to 300 after a resend the server
     * accepts, and lowered by one each tick.
     */
    var validTimer: Long = 0

    /**
     * After a successful confirmation, true loads the main view and false only finishes the
     * activity; null is saved as false.
     */
    var isFromProfile: Boolean? = false

    /**
     * Lateinit: reading this before it is assigned, in onSaveInstanceState or either request,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var userEmail: String
    lateinit var countryCode: String
    var confirmationWay: Int = 0

    /**
     * The fields the caller set are saved for the fragment the system restores.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only when the fragment is recreated; the !! calls throw if the bundle lacks a saved
        // string.
        savedInstanceState?.let {
            userEmail = it.getString("userEmail")!!
            countryCode = it.getString("countryCode")!!
            confirmationWay = it.getInt("confirmationWay")
            isFromProfile = it.getBoolean("isFromProfile")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("userEmail", userEmail)
        outState.putString("countryCode", countryCode)
        outState.putInt("confirmationWay", confirmationWay)
        outState.putBoolean("isFromProfile", isFromProfile ?: false)
    }

    /**
     * Casts the host to BaseAppCompatActivity and hides its action bar, so the host must be that
     * type and must have a support action bar.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as BaseAppCompatActivity).supportActionBar!!.hide()
        rootView = inflater.inflate(R.layout.fragment_confirm_code, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.btnSendData).setOnClickListener {
            validateData()
        }

        requireView().findViewById<Button>(R.id.btnResendCode).setOnClickListener {
            resendConfirmationCodeThroughApi()
        }
    }

    //region Methods
    private fun validateData(){
        // Any code shorter than 4 characters, the empty one included, only shows a toast; for
        // example "123" is rejected and "1234" is sent.
        if(
            TextUtils.isEmpty((requireView().findViewById(R.id.confirmation_input) as EditText).text.toString()) || (requireView().findViewById(R.id.confirmation_input) as EditText).text.length < 4){
            Toast.makeText(
                requireActivity(),
                R.string.confirmationCodeRequired,
                Toast.LENGTH_LONG
            ).show()
        }
        else{
            fetchDataThroughApi()
        }
    }

    /**
     * Each tick lowers validTimer before showing it, so starting from 300 the label reads 299
     * first and 0 last, and the next tick enables the button; the loop stops once the fragment is
     * detached.
     */
    fun checkRequestStatus(){
        if(activity != null) {
            if(validTimer > 0){
                validTimer--
                (requireView().findViewById(R.id.btnResendCode) as Button).isEnabled = false
                (requireView().findViewById(R.id.btnResendCode) as Button).text = "${getString(R.string.resendCodeHint)} $validTimer ${getString(R.string.second)}"
                handler.postDelayed({ checkRequestStatus() }, 1000)
            }
            else{
                (requireView().findViewById(R.id.btnResendCode) as Button).isEnabled = true
                (requireView().findViewById(R.id.btnResendCode) as Button).text = "${getString(R.string.resendCode)}"
            }
        }
    }

    /**
     * Persists the user JSON, the code still in the input field and userEmail, and mirrors them
     * into the AppConstants statics that mark the session as logged in. It finishes the activity
     * itself, before the caller picks between loadMainView and another finish.
     */
    fun startCashing(userData: UserModel){
        val jsonValue = AppConstants.jsonResponse.toJson(userData)
        val confirmationCode = (requireView().findViewById(R.id.confirmation_input) as EditText).text.toString()
        AppCoreController(activity!!).setSharedPreference(AppConstants.LOGIN_SHARED_KEY, jsonValue)
        AppCoreController(activity!!).setSharedPreference(AppConstants.CODE_SHARED_KEY, confirmationCode)
        AppCoreController(activity!!).setSharedPreference(AppConstants.Mobile_SHARED_KEY, userEmail)
        AppConstants.isLogedIn = true
        AppConstants.userId = userData.userId
        AppConstants.userMobil = userEmail
        AppConstants.confirmationCode = confirmationCode
        AppConstants.userData = userData
        activity?.finish()
    }
    //endregion


    //region APIs Integration
    private fun fetchDataThroughApi() {
        // A new dialog is built on each call and replaces the one held in progressLoader.
        progressLoader =
            requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)

        // Values are stored as Any, so confirmationWay goes as an Int while the other values are
        // strings.
        var requestParams: MutableMap<String, Any> = HashMap()
        // params
        requestParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requestParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        requestParams[getString(R.string.storeCountryIdParamKey)] = AppConstants.countryId.toString()
        requestParams["pnToken"] = AppConstants.PNToken.toString()
        requestParams[getString(R.string.countryCodeParamKey)] = countryCode
        requestParams[getString(R.string.PhoneParamKey)] = userEmail
        requestParams["confirmationWay"] = confirmationWay
        requestParams["confirmationCode"] = (requireView().findViewById(R.id.confirmation_input) as EditText).text.toString()

        requestParams["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        // Connection Object
        val connection = ConnectionManager()
        // call Connection Interface Method and implement it and assign values for result filed of this interface
        connection.PostMethodToConnectApi(Urls.confirmationCodeAPI, requestParams) {
            // Once the fragment is detached the result is dropped, loading dialog included;
            // otherwise all UI work is posted to the UI thread, since the callback thread is not
            // guaranteed.
            if (activity != null) {
                requireActivity().runOnUiThread {
                    showLoadingDialog(false, progressLoader)
                    // get result
                    val result = it.response.toString()
                    //check the status
                    if (it.responseStatus) {
                        // The body is classed by a substring test: if it contains "message" it is
                        // read as a GeneralResultModel and its message is toasted; otherwise it is
                        // read as an array of users. Parse errors and null dereferences are caught
                        // and only logged.
                        try {
                            // check if result have Results or Result
                            if (result.contains("message")) {
                                //if result have Result
                                //1:- parse result to object
                                val loginResult = AppConstants.jsonResponse.fromJson(result, GeneralResultModel::class.java)
                                //2:- end Result to UI ..

                                Toast.makeText(
                                    requireActivity(),
                                    "${loginResult.message}",
                                    Toast.LENGTH_LONG
                                ).show()

                                loginResult.response!!
                            } else {
                                //if result have Results
                                //1:- parse result to object

                                val userInfo: Array<UserModel> =
                                    AppConstants.jsonResponse.fromJson(
                                        result,
                                        Array<UserModel>::class.java
                                    )

                                // Takes the first user of the array; an empty array throws an
                                // index error that the catch below logs.
                                startCashing(userInfo[0])

                                //2:- end Results to UI ..
                                if(isFromProfile!!) {
                                    // Entered when the confirmation started from the profile flow.
                                    loadMainView(activity!!)
                                }
                                else {
                                    activity?.finish()
                                }
                            }
                        } catch (e: Exception) {
                            Timber.i(e.localizedMessage)
                        }
                    } else {
                        // A false responseStatus is always shown as the no-connection alert,
                        // whatever the server sent.
                        Toast.makeText(
                            requireActivity(),
                            R.string.noConnectionAlert,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

        }
    }

    /**
     * Sends a smaller payload than the confirmation request: no store country, pnToken,
     * confirmationWay or code.
     */
    private fun resendConfirmationCodeThroughApi() {
        progressLoader =
            requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)

        var requestParams: MutableMap<String, Any> = HashMap()
        // params
        requestParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requestParams[getString(R.string.countryCodeParamKey)] = countryCode
        requestParams[getString(R.string.PhoneParamKey)] = userEmail
        requestParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()

        requestParams["agent"] = "Android - ${AppConstants.deviceModel} - 3.4"
        // Connection Object
        val connection = ConnectionManager()
        // call Connection Interface Method and implement it and assign values for result filed of this interface
        connection.PostMethodToConnectApi(Urls.reSendConfirmationCodeAPI, requestParams) {
            if (activity != null) {
                requireActivity().runOnUiThread {
                    showLoadingDialog(false, progressLoader)
                    // get result
                    val result = it.response.toString()
                    //check the status
                    if (it.responseStatus) {
                        // Only bodies containing "message" are handled; any other successful body
                        // is ignored without a message.
                        try {
                            // check if result have Results or Result
                            if (result.contains("message")) {
                                //if result have Result
                                //1:- parse result to object
                                val loginResult =
                                    AppConstants.jsonResponse.fromJson(
                                        result,
                                        GeneralResultModel::class.java
                                    )
                                //2:- end Result to UI ..
                                Toast.makeText(
                                    requireActivity(),
                                    "${loginResult.message}",
                                    Toast.LENGTH_LONG
                                ).show()

                                // Response 1 starts a new 5-minute countdown at 300 seconds, and
                                // checkRequestStatus disables the button at once; any other value
                                // leaves the button as it was.
                                if(loginResult.response!! == 1){
                                    //reactive resend button
                                    validTimer = 300
                                    checkRequestStatus()
                                }
                            }
                        } catch (e: Exception) {
                            // Logged at info level only; the user sees no message beyond the
                            // dialog being closed.
                            Timber.i(e.localizedMessage)
                        }
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            R.string.noConnectionAlert,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

        }
    }
    //endregion
}
