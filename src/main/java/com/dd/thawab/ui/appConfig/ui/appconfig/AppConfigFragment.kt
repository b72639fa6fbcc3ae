/*
 * Runs the first-launch setup screen, where the user picks an app language and a store country and
 * then saves both. The language spinner is filled at once from string resources. The country
 * spinner is filled only after a POST request returns the country list. On submit, validateData
 * checks both choices and then calls completeSettingProcess. That method stores the country in
 * shared preferences and AppConstants, switches the locale only if the language changed, and posts
 * the chosen country back to the server. Both network callbacks hop to the UI thread and share one
 * progressLoader dialog field.
 */
package com.dd.thawab.ui.appConfig.ui.appconfig

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.loadMainView
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.appCore.Urls
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.models.SharedPreferencesModel

import kotlinx.android.synthetic.main.app_config_fragment.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class AppConfigFragment : Fragment() {
    /**
     * Each request replaces this with a new dialog, so it always holds the most recently created
     * one.
     */
    lateinit var progressLoader: ProgressDialog

    companion object {
        fun newInstance() = AppConfigFragment()
    }

    lateinit var rootView: View
    /**
     * An empty string means no language is chosen yet; validateData blocks submission until the
     * language spinner sets "en" or "ar".
     */
    var langId = ""
    /**
     * An empty string means the prompt row of the country spinner is selected; any other value is
     * sent to the server as the country id.
     */
    var countryId = "2"
    var countryName = ""

    lateinit var langList: Array<String>
    /**
     * Assigned only when the countries response parses to a non-empty array; its index i matches
     * row i + 1 of countryNamesList.
     */
    lateinit var countriesList: Array<CountryModel>
    /**
     * Row 0 is the "choose country" prompt and the country names follow in response order.
     */
    var countryNamesList: ArrayList<String> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.app_config_fragment, container,
            false)

        return rootView
    }

    /**
     * The language spinner works right away, but the country spinner has no adapter until the
     * network response arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setLanguageSpinner()
        fetchCountryDataThroughApi()

        btnSendData.setOnClickListener {
            validateData()
        }
    }

    fun setLanguageSpinner() {
        langList = arrayOf(
            resources.getString(R.string.chooseLanguage),
            resources.getString(R.string.english), resources.getString(R.string.arabic)
        )
        // Needs an attached activity for the adapter context; the !! throws if the fragment is
        // detached.
        langSpinner.adapter = ArrayAdapter(this.activity!!, android.R.layout.simple_spinner_dropdown_item, langList)
        langSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Row 0 is the prompt, so it clears langId and keeps validateData from accepting
                // it.
                when (position) {
                    0 -> langId = ""
                    1 -> langId = "en"
                    2 -> langId = "ar"
                }
            }
        }
    }

    fun setCountrySpinner() {
        countrySpinner.adapter = ArrayAdapter(this.activity!!, android.R.layout.simple_spinner_dropdown_item,
            countryNamesList)
        countrySpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Skips the prompt row, so row 3 reads countriesList[2]; choosing the prompt
                    // clears countryId but leaves the last countryName.
                    if (position != 0) {
                        countryId = countriesList[position - 1].countryId.toString()
                        countryName = countriesList[position - 1].countryName.toString()
                    } else countryId = ""
                }
            }
    }

    private fun validateData() {
        // Language is checked first, so if neither is chosen only the language toast appears.
        if (langId != "")
            if (countryId != "")
                completeSettingProcess()
            else Toast.makeText(requireActivity(), R.string.chooseCountry, Toast.LENGTH_LONG).show()
        else Toast.makeText(requireActivity(), R.string.chooseLanguage, Toast.LENGTH_LONG).show()
    }

    fun completeSettingProcess() {
        // Saves the id and name both to shared preferences and to the in-memory AppConstants
        // fields for the current run.
        AppCoreController(activity!!).setSharedPreference(AppConstants.STORE_CONTERY_SHARED_KEY, countryId)
        AppCoreController(activity!!).setSharedPreference(AppConstants.STORE_CONTERY_NAME_SHARED_KEY, countryName)
        AppConstants.countryId = countryId
        AppConstants.countryName = countryName
        AppConstants.isAppSet = true

        val pref = SharedPreferencesModel.defaultPrefs(activity!!)
        // Compares the stored language with the choice: stored "ar" and chosen "en" triggers a
        // switch, while matching values skip the restart.
        if (pref.getString(AppConstants.APP_LANG_Shared_KEY, null) != langId)
            switchLanguage()

        // This runs even after switchLanguage has finished the activity. The callback uses
        // activity?. and posts no UI work once the activity is gone; onDestroyView dismisses the
        // dialog then.
        updateUserStoreCountryThroughInternet()
    }

    fun switchLanguage() {
        AppCoreController(activity!!).setSharedPreference(AppConstants.APP_LANG_Shared_KEY, langId)

        // app language ids: "1" = English, "2" = Arabic
        when (langId) {
            "en" -> AppConstants.appLang = "1"
            "ar" -> AppConstants.appLang = "2"
        }

        // This branches on appLang rather than langId, so a langId matching neither case applies
        // the earlier appLang.
        if (AppConstants.appLang == "1")
            LocaleManagerMew.updateResources(activity!!, LocaleManagerMew.mEnglishFlag)
        else if (AppConstants.appLang == "2")
            LocaleManagerMew.updateResources(activity!!, LocaleManagerMew.mArabicFlag)

        // Starts the main view before finishing this activity, so the user lands on the main
        // screen in the new locale.
        loadMainView(activity!!)
        activity!!.finish()
    }

    private fun fetchCountryDataThroughApi() {
        progressLoader = this.requireActivity().indeterminateProgressDialog(
            this.requireActivity().getString(R.string.loading), null)
        showLoadingDialog(true, progressLoader)
        val params = HashMap<String, String>()
        // Sends the current language, device id, stored phone and confirmation code; toString
        // turns null values into the text "null".
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        params[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode.toString()
        // The agent string combines a fixed prefix, the device model and a fixed suffix.
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"

        ConnectionManager().PostMethodToConnectApi(Urls.getStoreCountriesAPI, params) {
            // The callback may arrive off the main thread; if the fragment has lost its activity,
            // the whole UI block is skipped.
            activity?.runOnUiThread(Runnable {
                showLoadingDialog(false, progressLoader)
                val resultString = it.response.toString()

                if (it.responseStatus) {
                    try {
                        // Any body containing "message" is treated as a server notice and shown as
                        // a toast instead of being parsed as a country list.
                        if (resultString.contains("message")) {
                            val result: GeneralResultModel = AppConstants.jsonResponse.fromJson(resultString, GeneralResultModel::class.java)
                            val resultMsg = result.message.toString()
                            Toast.makeText(requireActivity(), resultMsg, Toast.LENGTH_LONG).show()
                        } else {
                            val countriesList: Array<CountryModel> = AppConstants.jsonResponse.fromJson(resultString, Array<CountryModel>::class.java)
                            if (countriesList.isNotEmpty()) {
                                // The local array shadows the field, so the field is written
                                // through this.
                                this.countriesList = countriesList

                                // The prompt must be added first so spinner positions stay one
                                // ahead of countriesList indexes.
                                countryNamesList.add(resources.getString(R.string.chooseCountry))
                                for (country in this.countriesList)
                                    countryNamesList.add(country.countryName.toString())
                                setCountrySpinner()
                            } else
                                Toast.makeText(requireActivity(), R.string.noDataAlert, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: java.lang.Exception) {
                        // A parse failure is only logged, so no toast appears and the country
                        // spinner stays empty.
                        Timber.i(e.localizedMessage)
                    }
                } else
                    Toast.makeText(requireActivity(), R.string.noConnectionAlert, Toast.LENGTH_LONG).show()
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses only the dialog made by the latest request, since each request overwrites
        // progressLoader.
        showLoadingDialog(false, progressLoader)
    }

    private fun updateUserStoreCountryThroughInternet() {
        progressLoader = this.requireActivity().indeterminateProgressDialog(
            this.requireActivity().getString(R.string.loading), null)
        showLoadingDialog(true, progressLoader)

        val params = HashMap<String, String>()
        // Only the country, language and device id vary; the user id, previous country, phone and
        // code are sent as fixed values.
        params[getString(R.string.userIdParamKey)] = "0"
        params[getString(R.string.countryIdParamKey)] = countryId
        params[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        params[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        params["prevCountryId"] = ""
        params[getString(R.string.PhoneParamKey)] = ""
        params[getString(R.string.confirmationCodeKey)] = ""
        params["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"

        ConnectionManager().PostMethodToConnectApi(Urls.updateUserStoreCountryAPI, params) {
            activity?.runOnUiThread(Runnable {
                showLoadingDialog(false, progressLoader)
                val resultString = it.response.toString()

                if (it.responseStatus) {
                    try {
                        // A successful response is expected to carry a message, which is shown to
                        // the user as is.
                        val result: GeneralResultModel = AppConstants.jsonResponse.fromJson(resultString, GeneralResultModel::class.java)
                        val resultMsg = result.message.toString()
                        Toast.makeText(requireActivity(), resultMsg, Toast.LENGTH_LONG).show()
                    } catch (e: java.lang.Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else Toast.makeText(requireActivity(), resultString, Toast.LENGTH_LONG).show()
            })
        }
    }
}
