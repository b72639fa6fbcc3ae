/*
 * Runs a membership sign-up form: it loads the country list from the server, lets the user pick a
 * country in a spinner, checks the entered fields and posts them as a registration, then shows
 * ConfirmCodeFragment when the server accepts it. onViewCreated starts the country request and
 * wires the buttons. The country callback fills countriesList and countryNamesList and only then
 * builds the spinner, whose selections write nationalityId and nationalityKeyValue. validateData
 * reads those two fields with the form inputs, and its last branch calls
 * fetchRegisterDataThroughApi, which calls loadConfirmationCode on a non-zero response. Both
 * network calls share the progressLoader field and do their UI work inside runOnUiThread.
 */
package com.dd.thawab.ui.members.ui.members

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.BaseAppCompatActivity
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.isValidEmail
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.GeneralResultModel
import com.google.i18n.phonenumbers.PhoneNumberUtil

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class MemberShipFormFragment : Fragment() {

    /**
     * Sent as the country id on registration; it keeps this default until a real spinner row is
     * picked.
     */
    var nationalityId: String = "191"
    /**
     * Calling code of the picked country; it stays empty until a spinner selection, and while
     * empty validateData always rejects the form.
     */
    var nationalityKeyValue: String = ""

    /**
     * Passed on to ConfirmCodeFragment; a null here makes loadConfirmationCode throw.
     */
    var isFromProfile: Boolean? = false
    lateinit var progressLoader: ProgressDialog
    /**
     * Set only by a successful, non-empty country response, before setCountrySpinner runs, so the
     * spinner listener can always index it.
     */
    lateinit var countriesList: Array<CountryModel>
    /**
     * Index 0 holds the placeholder text, so name N sits one place after countriesList[N - 1].
     */
    var countryNamesList = ArrayList<String>()

    lateinit var countryId: String

    lateinit var rootView: View

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        (activity as BaseAppCompatActivity).supportActionBar!!.hide()

        rootView = inflater.inflate(R.layout.fragment_member_ship_form, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The request is asynchronous, so the spinner is filled later, inside its callback, not by
        // the time this method returns.
        fetchCountryDataThroughApi()

        requireView().findViewById<Button>(R.id.btnSendData).setOnClickListener {
            validateData()
        }


        requireView().findViewById<Button>(R.id.btnReadCondition).setOnClickListener {
            openWebBrowser()
        }
        requireView().findViewById<EditText>(R.id.email_input).hint =
            getString(R.string.email) + " " + getString(R.string.optional)

        // On first creation the key is still empty here; when the view is rebuilt (back from the
        // code screen) the fragment's fields survive, so the earlier pick is shown again.
        requireView().findViewById<EditText>(R.id.countryKey_input).setText(nationalityKeyValue)

        requireView().findViewById<EditText>(R.id.countryKey_input)
            .setText(nationalityKeyValue)
        // Puts the cursor after the key so that typing continues at the end of the text.
        Selection.setSelection(
            requireView().findViewById<EditText>(R.id.countryKey_input).text as Spannable,
            requireView().findViewById<EditText>(R.id.countryKey_input).text.length
        )

        requireView().findViewById<EditText>(R.id.mobile_input).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int
            ) {
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // With an empty key, every string starts with it, so nothing happens until a
                // country is chosen. With key 966, text starting 05 fails the check and the key
                // field is set back to 966.
                if (!charSequence.toString().startsWith(nationalityKeyValue)){
                    requireView().findViewById<EditText>(R.id.countryKey_input)
                        .setText(nationalityKeyValue)
                    Selection.setSelection(
                        requireView().findViewById<EditText>(R.id.countryKey_input).text as Spannable,
                        requireView().findViewById<EditText>(R.id.countryKey_input).text.length
                    )
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
    }

    private fun validateData() {
        // Builds the full number from the calling code and the local digits, for example 966 +
        // 501234567 gives 966501234567.
        val phoneNumber: String = nationalityKeyValue + requireView().findViewById<EditText>(R.id.mobileNumber_input).text

        // Branches are tried in order and only the first match shows its toast, so required fields
        // are reported before email, terms and phone checks, and registration runs only when all
        // pass.
        when {
            TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.firstName_input).text.toString()) ||
                    TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.lastName_input).text.toString()) ||
                    TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.mobileNumber_input).text.toString()) ||
                    TextUtils.isEmpty(nationalityKeyValue) -> {
                Toast.makeText(requireActivity(), R.string.allFieldsRequiredAlert, Toast.LENGTH_LONG)
                    .show()
            }

            // The email is optional: an empty field skips the format check, and only non-empty
            // text must pass isValidEmail.
            !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.email_input).text.toString()) &&
                    !isValidEmail(requireView().findViewById<EditText>(R.id.email_input).text.toString()) -> {
                Toast.makeText(requireActivity(), R.string.validEmailRequired, Toast.LENGTH_LONG)
                    .show()
            }
            !requireView().findViewById<CheckBox>(R.id.terms_Conditions_checkBox).isChecked -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.agreeConditionRequired,
                    Toast.LENGTH_LONG
                )
                    .show()
            }
            // Runs last, after nationalityKeyValue is known to be non-empty, because
            // IsPhoneNumberValid turns it into an Int.
            !IsPhoneNumberValid(phoneNumber,nationalityKeyValue) -> {
                Toast.makeText(requireActivity(),R.string.validMobileRequired,Toast.LENGTH_LONG).show()
            }
            else -> {
                fetchRegisterDataThroughApi()
            }
        }
    }

    fun openWebBrowser() {
        // Does nothing when the fragment is no longer attached to an activity.
        activity?.startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(Urls.termsAndConditionsWebURL)
        })
    }

    /**
     * Replaces the form in members_container with the code screen and adds the step to the back
     * stack, so Back returns to this form and rebuilds its view.
     */
    internal fun loadConfirmationCode(confirmationWay: Int) {
        activity?.supportFragmentManager?.beginTransaction()?.replace(
                R.id.members_container,
                ConfirmCodeFragment().apply {
                    countryCode = this@MemberShipFormFragment.requireView().findViewById<EditText>(R.id.countryKey_input).text.toString()
                    // userEmail receives the mobile number text from mobileNumber_input, not the
                    // email field.
                    userEmail = this@MemberShipFormFragment.requireView().findViewById<EditText>(R.id.mobileNumber_input).text.toString()
                    this.confirmationWay = confirmationWay
                    isFromProfile = this@MemberShipFormFragment.isFromProfile ?: throw NullPointerException()
                }
        )?.addToBackStack(R.string.confirmationCode.toString())?.commit()

    }

    fun setCountrySpinner() {
        // Must run only after countryNamesList and countriesList are filled; the adapter shows
        // countryNamesList as it stands.
        requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = ArrayAdapter(
                activity ?: throw NullPointerException(),
                android.R.layout.simple_spinner_dropdown_item,
                countryNamesList
        )

        requireView().findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {

                    override fun onNothingSelected(p0: AdapterView<*>?) {}

                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        // Position 0 is the "choose country" placeholder
                        if (position != 0) {
                            // Picking row 3 reads countriesList[2], because row 0 is the
                            // placeholder.
                            nationalityId = countriesList[position - 1].regCountryId.toString()
                            nationalityKeyValue = countriesList[position - 1].regCountryKey.toString()
                            // Only the key field is updated here; the spinner placeholder leaves
                            // all three values as they were.
                            requireView().findViewById<EditText>(R.id.countryKey_input)
                                .setText(nationalityKeyValue)
                        }
                    }
                }
    }

    private fun fetchCountryDataThroughApi() {
        // The new dialog is stored in the shared field, and the callback hides whatever dialog
        // that field holds when it runs.
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)
        val objectData = hashMapOf<String, String>()
        objectData[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        objectData[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        objectData[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        objectData[getString(R.string.confirmationCodeKey)] =
                AppConstants.confirmationCode.toString()
        // Both requests send the same agent text built from the device model.
        objectData["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        ConnectionManager().PostMethodToConnectApi(Urls.getNationalitiesAPI, objectData) { connectionResult ->
            // UI Thread work here
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)
                val result = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {
                        // A plain substring test on the raw body: any body containing that word is
                        // read as a server message, not as a country list.
                        if (result.contains("message")) {
                            val resultModel =
                                AppConstants.jsonResponse.fromJson(result, GeneralResultModel::class.java)
                            val msg = resultModel.message.toString()
                            Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
                        } else {
                            val resultModel =
                                AppConstants.jsonResponse.fromJson(result, Array<CountryModel>::class.java)
                            if (resultModel.isNotEmpty()) {
                                countriesList = resultModel
                                // The placeholder goes in before the names so that spinner
                                // position N matches countriesList[N - 1] in onItemSelected. The
                                // list outlives the view (e.g. back from the code screen), so it is
                                // rebuilt from scratch.
                                countryNamesList.clear()
                                countryNamesList.add(resources.getString(R.string.chooseCountry))
                                countriesList.forEach {
                                    countryNamesList.add(it.regCountryName.toString())
                                }
                                setCountrySpinner()
                            } else {
                                Toast.makeText(
                                        requireActivity(),
                                        R.string.noDataAlert,
                                        Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        // A body that fails to parse is only logged, so the user sees no toast and
                        // the spinner stays unset.
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    // A failed request shows a fixed no-connection text, unlike registration,
                    // which shows the raw response.
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun fetchRegisterDataThroughApi() {
        progressLoader = requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        showLoadingDialog(true, progressLoader)
        val objectData = hashMapOf<String, String>()
        objectData[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        objectData[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        // The store country comes from app settings, while the nationality below is the spinner
        // choice; both are sent.
        objectData[getString(R.string.storeCountryIdParamKey)] = AppConstants.countryId.toString()
        objectData[getString(R.string.emailParamKey)] =
            requireView().findViewById<EditText>(R.id.email_input).text.toString()
        objectData[getString(R.string.countryIdParamKey)] = nationalityId
        objectData[getString(R.string.countryCodeParamKey)] = nationalityKeyValue
        objectData["firstName"] = requireView().findViewById<EditText>(R.id.firstName_input).text.toString()
        objectData["lastName"] = requireView().findViewById<EditText>(R.id.lastName_input).text.toString()
        // Only the local digits are sent as mobile; the calling code goes separately under the
        // country code key.
        objectData["mobile"] = requireView().findViewById<EditText>(R.id.mobileNumber_input).text.toString()
        // The mailing list flag is sent as the text 1 or 0.
        objectData["mailList"] = if (requireView().findViewById<CheckBox>(R.id.mailListSubscription_checkBox).isChecked) {
            "1"
        } else {
            "0"
        }
        objectData["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        ConnectionManager().PostMethodToConnectApi(Urls.registerUserAPI, objectData) { connectionResult ->
            // UI Thread work here
            activity?.runOnUiThread {
                showLoadingDialog(false, progressLoader)

                val result = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {
                        // Only message bodies are handled; any other successful body shows nothing
                        // and leaves the user on the form.
                        if (result.contains("message")) {
                            val resultModel =
                                AppConstants.jsonResponse.fromJson(
                                    result,
                                    GeneralResultModel::class.java
                                )
                            val msg =
                                resultModel.message.toString()
                            Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
                            // A null response code throws here, and the catch below only logs it.
                            // Any non-zero code moves on to the code screen with confirmation way
                            // 3.
                            if (resultModel.response!! != 0) {
                                loadConfirmationCode(3)
                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    // On failure the raw response text is shown as the toast.
                    Toast.makeText(requireActivity(), result, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Uses libphonenumber: the calling code becomes a region (for example 44 becomes GB), and that
     * region is used to read a number written without a leading plus.
     */
    private fun IsPhoneNumberValid(phonenumber: String, countryCode: String): Boolean {
        val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
        val numberProto = phoneUtil.parse(
            phonenumber,
            phoneUtil.getRegionCodeForCountryCode(countryCode.toInt())
        )
        // True only if libphonenumber judges the parsed number to be a valid number.
        return phoneUtil.isValidNumber(numberProto)
    }


}
