/*
 * Logs a member in by phone number and country key. When the view is created it posts to the
 * nationalities endpoint, and a non-empty reply lets the country-key field open a dialog whose
 * rows set the chosen key and id. The login button posts the phone number and key. A reply
 * containing "message" is shown as a toast and, when its response code is non-zero, opens the
 * confirmation-code screen with that code; any other reply is read as a user array whose first
 * entry is stored before the host activity finishes. Both requests use the shared progressLoader
 * field and touch views only on the main thread.
 */
package com.dd.thawab.ui.members.ui.members

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.UserModel

import kotlinx.android.synthetic.main.fragment_login.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class LoginFragment : Fragment() {

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    lateinit var rootView: View
    lateinit var progressLoader: ProgressDialog
    /**
     * Assigned only after a successful, non-empty nationalities reply; the adapter reads it by the
     * same positions as countryNamesList, so the two must stay the same length and order.
     */
    lateinit var countriesList: Array<CountryModel>
    /**
     * Replaced by a new Dialog on every tap of the country-key field; a row click dismisses
     * whichever instance was assigned last.
     */
    lateinit var dialog: Dialog

    /**
     * Nullable, but starts as false; its value is passed on to the sign-up and confirmation
     * screens.
     */
    var isFromProfile: Boolean? = false


    var countryNamesList: ArrayList<String> = arrayListOf()
    // The defaults match the key shown at first, as if its row were picked in the country dialog.
    var nationalityKeyValue = "966"
    var nationalityId = "191"


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        (activity as BaseAppCompatActivity).supportActionBar!!.hide()

        rootView = inflater.inflate(R.layout.fragment_login, container, false)


        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Until this reply arrives, the country-key field has no click listener, so the default
        // key is the only one that can be sent.
        fetchCountryDataThroughApi()

        btnLogin.setOnClickListener {
            validateData()
        }

        btnSignUp.setOnClickListener { loadSignUp() }

        btnForgetPassword.setOnClickListener { loadForgetPassword() }

        // Only the displayed key is set here; nationalityKeyValue and nationalityId keep their
        // defaults until a row in the country dialog is tapped.
        countryKey_input.text = "966"


    }


    /**
     * TextUtils.isEmpty only rejects null or zero-length text, so a field holding just spaces
     * still triggers the login request.
     */
    private fun validateData() {
        if (TextUtils.isEmpty(email_input.text.toString())) {
            Toast.makeText(requireActivity(), R.string.mobileRequired, Toast.LENGTH_LONG).show()
        } else {
            fetchUserDataThroughApi()
        }
    }

    private fun loadForgetPassword() {
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.members_container, ForgetPasswordFragment())
            ?.addToBackStack(R.string.forget_password.toString())
            ?.commit()
    }

    private fun loadSignUp() {
        val fragment = MemberShipFormFragment()
        fragment.isFromProfile = isFromProfile!!
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.members_container, fragment)
            ?.addToBackStack(R.string.sign_up.toString())
            ?.commit()
    }

    /**
     * confirmationWay is the non-zero response code from the login reply; it is handed over
     * together with the selected key and the typed phone number.
     */
    fun loadConfirmationCode(confirmationWay: Int) {
        val fragment = ConfirmCodeFragment()
        fragment.countryCode = nationalityKeyValue
        fragment.userEmail = email_input.text.toString()
        fragment.confirmationWay = confirmationWay
        fragment.isFromProfile = isFromProfile ?: false
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.members_container, fragment)
            ?.addToBackStack(R.string.confirmationCode.toString())
            ?.commit()
    }

    /**
     * Saves the user as JSON under the login key and the typed phone under its own key, then
     * copies both into AppConstants' global fields so the logged-in state is available without
     * reading preferences; finishing the activity ends the login flow.
     */
    fun startCashing(userData: UserModel) {

        val data = AppConstants.jsonResponse.toJson(userData)

        val userMobile = email_input.text.toString()

        AppCoreController(activity!!).setSharedPreference(AppConstants.LOGIN_SHARED_KEY, data)
        AppCoreController(activity!!).setSharedPreference(AppConstants.Mobile_SHARED_KEY, userMobile)
        AppConstants.isLogedIn = true
        AppConstants.userId = userData.userId
        AppConstants.userMobil = userMobile
        AppConstants.userData = userData

        activity?.finish()
    }

    private fun fetchUserDataThroughApi() {

        // The loader is shown before the post and hidden first thing in the callback, on both the
        // success and the failure paths.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)

        var userDataMap = HashMap<String, String>()

        userDataMap.put(getString(R.string.langIdParamKey), AppConstants.appLang.toString())
        userDataMap.put(getString(R.string.deviceIdParamKey), AppConstants.deviceId.toString())
        userDataMap.put(getString(R.string.countryIdParamKey), AppConstants.countryId.toString())
        // Sends nationalityKeyValue, which the adapter updates together with the text shown in
        // countryKey_input.
        userDataMap.put(getString(R.string.countryCodeParamKey), nationalityKeyValue)
        userDataMap.put(getString(R.string.PhoneParamKey), email_input.text.toString())
        // For example, a deviceModel of "Pixel 4" yields "Android - Pixel 4 - 3.4".
        userDataMap["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"


        ConnectionManager().PostMethodToConnectApi(Urls.loginUserAPI, userDataMap) { connectionResult ->

            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                var response = connectionResult.response.toString()

                if (connectionResult.responseStatus) {

                    try {
                        // The reply type is chosen by a substring test rather than by parsing: any
                        // body containing "message" is read as a GeneralResultModel.
                        if (response.contains("message")) {
                            val resultData = AppConstants.jsonResponse.fromJson(response, GeneralResultModel::class.java)

                            Toast.makeText(requireActivity(), resultData.message.toString(), Toast.LENGTH_LONG).show()
                            // A code of 0 only shows the toast; a code such as 2 opens the
                            // confirmation screen with confirmationWay 2.
                            if (resultData.response!! != 0) {
                                loadConfirmationCode(resultData.response!!)
                            }
                        } else {
                            // Only the first user is kept; an empty array throws at index 0, and
                            // the catch below swallows it, leaving the screen unchanged.
                            val userData = AppConstants.jsonResponse.fromJson(response, Array<UserModel>::class.java)
                            startCashing(userData[0])
                        }


                    } catch (ex: Exception) {
                        // Parse failures are only logged, so the user sees just the loader
                        // disappear.
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    // Any failed status shows the same no-connection toast, whatever the cause.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()

                }
            }
        }
    }

    private fun fetchCountryDataThroughApi() {

        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)

        var userDataMap = HashMap<String, String>()

        userDataMap.put(getString(R.string.langIdParamKey), AppConstants.appLang.toString())
        userDataMap.put(getString(R.string.deviceIdParamKey), AppConstants.deviceId.toString())
        // Sends whatever mobile number and confirmation code are currently held in AppConstants.
        userDataMap.put(getString(R.string.PhoneParamKey), AppConstants.userMobil.toString())
        userDataMap.put(getString(R.string.confirmationCodeKey), AppConstants.confirmationCode.toString())
        userDataMap["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"


        ConnectionManager().PostMethodToConnectApi(Urls.getNationalitiesAPI, userDataMap) { connectionResult ->
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val response = connectionResult.response.toString()
                if (connectionResult.responseStatus) {

                    try {
                        if (response.contains("message")) {
                            val resultData = AppConstants.jsonResponse.fromJson(response, GeneralResultModel::class.java)
                            Toast.makeText(requireActivity(), resultData.message.toString(), Toast.LENGTH_LONG).show()
                        } else {

                            val countriesResultData = AppConstants.jsonResponse.fromJson(response, Array<CountryModel>::class.java)
                            // An empty array leaves countriesList unassigned and the field without
                            // a listener, so the dialog can never open with nothing to index.
                            if (countriesResultData.size > 0) {
                                countriesList = countriesResultData

                                // names are matched to countriesList by position, so rebuild them from scratch
                                countryNamesList.clear()
                                for (country in countriesList) {
                                    countryNamesList.add(country.regCountryName + "  ( " + country.regCountryKey + " ) ")
                                }

                                // Setting the listener here replaces any earlier one, so repeated
                                // successful replies do not stack listeners.
                                countryKey_input.setOnClickListener {

                                    dialog = Dialog(context!!)
                                    dialog.setContentView(R.layout.dialog_list_layout)
                                    val listView = dialog.findViewById<RecyclerView>(R.id.countryList)
                                    // A new adapter on each open reads the lists as they are at
                                    // that moment.
                                    listView.adapter = countrylistAdapter()

                                    dialog.show()

                                }
                            } else {
                                Toast.makeText(requireActivity(), R.string.noDataAlert, Toast.LENGTH_LONG).show()
                            }

                        }
                    } catch (ex: Exception) {
                        Timber.i(ex.localizedMessage)
                    }
                } else {
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()

                }
            }
        }
    }

    /**
     * Binds each row to the name at its position, and on click copies the key and id from
     * countriesList at that same position. Writing the key to both nationalityKeyValue and the
     * visible field keeps what is shown and what is sent in step.
     */
    inner class countrylistAdapter : RecyclerView.Adapter<countrylistVH>() {
        override fun onBindViewHolder(holder: countrylistVH, position: Int) {
            holder.dialogItem.text = countryNamesList[position]
            holder.dialogItem.setOnClickListener {
                nationalityKeyValue = countriesList[position].regCountryKey.toString()
                nationalityId = countriesList[position].regCountryId.toString()
                countryKey_input.text = countriesList[position].regCountryKey
                dialog.dismiss()
            }
        }

        /**
         * The count comes from the names list, so every bound position must also exist in
         * countriesList.
         */
        override fun getItemCount(): Int {
            return countryNamesList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): countrylistVH {
            return countrylistVH(LayoutInflater.from(parent.context).inflate(R.layout.dialog_item, parent, false))
        }

    }

    inner class countrylistVH(item: View) : RecyclerView.ViewHolder(item) {
        /**
         * The !! makes a row layout without dialogItem fail when the holder is created, not later
         * when a row is bound.
         */
        val dialogItem = item.findViewById<TextView>(R.id.dialogItem)!!
    }

}
