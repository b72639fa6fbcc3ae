/*
 * Builds the profile screen, which shows the login state, signs in and out, switches the app
 * language and store country, opens help and settings, and shares the app. onCreateView inflates
 * the layout, wires every click listener and fetches the country list once. onStart then refreshes
 * the header from AppConstants. The country dialog reads countryNamesList and countriesList, which
 * the fetch fills in the same order, so the same index points to the same country in both. Each
 * network reply is moved onto the UI thread through activity?.runOnUiThread, so it is dropped if
 * the fragment is no longer attached.
 */
package com.dd.thawab.ui.profile

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.dd.thawab.R
import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.appCore.AppCoreController
import com.dd.thawab.appCore.ConnectionManager
import com.dd.thawab.appCore.Urls
import com.dd.thawab.appCore.loadMainView
import com.dd.thawab.appCore.showLoadingDialog
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.GeneralResultModel
import com.dd.thawab.ui.appConfig.ui.appconfig.AppConfigFragment
import com.dd.thawab.ui.main.MainActivity
import com.dd.thawab.ui.members.MembersActivity

import kotlinx.android.synthetic.main.fragment_profile.view.*

import org.jetbrains.anko.indeterminateProgressDialog

import timber.log.Timber

class ProfileFragment : Fragment() {
    lateinit var rootView: View
    /**
     * Set only when a country is picked in the dialog, and read by
     * updateUserStoreCountryThroughInternet right after that.
     */
    lateinit var countryId: String
    /**
     * Captured from AppConstants when the country row is tapped, before the dialog opens, so the
     * pick can be compared with it and it can be sent as "prevCountryId".
     */
    lateinit var prevCountryId: String
    lateinit var countryName: String
    /**
     * Holds the names in the same order as countriesList, since both come from one forEach. It
     * persists across view recreation.
     */
    var countryNamesList: ArrayList<String> = ArrayList()
    /**
     * Assigned only when the fetch returns a non-empty array. Until then countryNamesList is
     * empty, so the dialog has no rows that could index into it.
     */
    lateinit var countriesList: Array<CountryModel>
    lateinit var progressLoader: ProgressDialog

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        progressLoader =
            requireActivity().indeterminateProgressDialog(requireActivity().getString(R.string.loading))
        // Anko's indeterminateProgressDialog shows the dialog as soon as it is built, so it is
        // hidden here until a request starts.
        showLoadingDialog(false, progressLoader)
        setViewDirection(rootView)

        rootView.sign_in.setOnClickListener {
            val signInIntent = Intent(activity, MembersActivity::class.java)
            signInIntent.putExtra("isFromProfile", true)
            startActivity(signInIntent)
        }
        rootView.logout.setOnClickListener {
            fetchLogOutApi()
        }

        rootView.helpcenter.setOnClickListener {
            // Each screen is pushed onto the back stack into the main container. Coming back
            // recreates this view through onCreateView, with the fields kept.
            fragmentManager!!.beginTransaction().addToBackStack("ContactUsFragment")
                .replace(R.id.main_activity_container, ContactUsFragment()).commit()
        }
        rootView.setting.setOnClickListener {
            fragmentManager!!.beginTransaction().addToBackStack("AppConfigFragment")
                .replace(R.id.main_activity_container, AppConfigFragment()).commit()
        }

        rootView.share.setOnClickListener {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            // Opens the chooser as a separate document in the recents list.
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            sharingIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.dd.thawab"
            )
            startActivity(Intent.createChooser(sharingIntent, "share:"))
        }
        // The label names the language a tap will switch to: with appLang "2" (Arabic) it reads
        // English, otherwise Arabic.
        when (AppConstants.appLang) {
            "2" -> rootView.findViewById<TextView>(R.id.action_language).text =
                getString(R.string.english)

            else -> rootView.findViewById<TextView>(R.id.action_language).text =
                getString(R.string.arabic)
        }

        rootView.findViewById<TextView>(R.id.action_language).setOnClickListener {
            showLoadingDialog(true, progressLoader)
            switchLanguage()
        }
        rootView.findViewById<TextView>(R.id.action_country).text = AppConstants.countryName
        rootView.findViewById<TextView>(R.id.action_country).setOnClickListener {
            // Throws if AppConstants.countryId was never set.
            prevCountryId = AppConstants.countryId!!
            switchCountry()
        }
        // The list outlives the view (e.g. back from the help center) and the fetch appends to it,
        // so it is fetched once per fragment.
        if (countryNamesList.isEmpty())
            fetchCountryDataThroughApi()

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.setTitle(getString(R.string.profile))
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the header also updates after returning from MembersActivity
        // following a sign-in.
        setHeaderView()
    }

    /**
     * Hidden views use INVISIBLE rather than GONE, so the layout keeps their space. The logged-in
     * branch requires userData to be non-null.
     */
    fun setHeaderView() {
        if (!AppConstants.isLogedIn) {
            rootView.person.visibility = View.INVISIBLE
            rootView.personName.visibility = View.INVISIBLE
            rootView.logout.visibility = View.INVISIBLE
            rootView.my_profile.visibility = View.VISIBLE
            rootView.sign_in.visibility = View.VISIBLE
        } else {
            rootView.person.visibility = View.VISIBLE
            rootView.personName.visibility = View.VISIBLE
            rootView.logout.visibility = View.VISIBLE
            rootView.my_profile.visibility = View.INVISIBLE
            rootView.sign_in.visibility = View.INVISIBLE
            rootView.personName.text = AppConstants.userData!!.userFirstName
        }
    }

    /**
     * appLang "2" is the Arabic setting, so it gets right-to-left text and layout; any other value
     * gets left-to-right.
     */
    fun setViewDirection(view: View) {
        if (AppConstants.appLang.equals("2")) {
            view.profileLayout.textDirection = View.TEXT_DIRECTION_RTL
            view.profileLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            view.profileLayout.textDirection = View.TEXT_DIRECTION_LTR
            view.profileLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    /**
     * Toggles appLang between "1" and "2". The preference stores the locale code ("ar" or "en"),
     * not the numeric id.
     */
    fun switchLanguage() {
        var language = ""
        when (AppConstants.appLang) {
            "1" -> {
                language = "ar"
                AppConstants.appLang = "2"
            }
            "2" -> {
                language = "en"
                AppConstants.appLang = "1"
            }
        }
        AppCoreController(activity!!).setSharedPreference(
            AppConstants.APP_LANG_Shared_KEY,
            language
        )
        if (AppConstants.appLang == "1") {
            LocaleManagerMew.updateResources(activity!!, LocaleManagerMew.mEnglishFlag)
        } else if (AppConstants.appLang == "2") {
            LocaleManagerMew.updateResources(activity!!, LocaleManagerMew.mArabicFlag)
        }
        // Clears the global country cache, whose names were fetched with the old langId.
        AppConstants.countriesList = null
        showLoadingDialog(false, progressLoader)
        // Runs last, after the stored preference and the locale resources have been updated.
        loadMainView(activity!!)
    }

    fun switchCountry() {
        // Row i of the dialog maps to countriesList[i], because the names were appended in array
        // order.
        val list = countryNamesList.toTypedArray()
        val mBuilder = AlertDialog.Builder(activity!!)
        mBuilder.setTitle(getString(R.string.chooseCountry))
        mBuilder.setItems(list) { dialogInterface, i ->
            view!!.findViewById<TextView>(R.id.action_country).text = countryNamesList[i]
            val selectedItem = countriesList[i]
            countryId = selectedItem.countryId.toString()
            // Picking the country already active stops here, with nothing saved or sent.
            if (countryId.equals(prevCountryId)) {
                return@setItems
            }
            countryName = selectedItem.countryName.toString()
            AppCoreController(activity!!).setSharedPreference(
                AppConstants.STORE_CONTERY_SHARED_KEY,
                countryId
            )
            AppCoreController(activity!!).setSharedPreference(
                AppConstants.STORE_CONTERY_NAME_SHARED_KEY,
                countryName
            )
            // The globals and preferences change before the request is sent, and stay changed
            // whatever the server replies.
            AppConstants.countryId = countryId
            AppConstants.countryName = countryName
            updateUserStoreCountryThroughInternet()
        }


        val mDialog = mBuilder.create()
        mDialog.show()
    }

    /**
     * Clears the login state both in memory and in shared preferences. isLogedIn is cleared first,
     * so setHeaderView stops reading userData. confirmationCode and countryId are left as they
     * are.
     */
    fun removeCashing() {
        AppConstants.isLogedIn = false
        AppCoreController(activity!!).setSharedPreference(
            AppConstants.LOGIN_SHARED_KEY,
            null
        )
        AppConstants.userId = null
        AppCoreController(activity!!).setSharedPreference(
            getString(R.string.userIdParamKey),
            null
        )
        AppConstants.userMobil = null
        AppCoreController(activity!!).setSharedPreference(
            AppConstants.Mobile_SHARED_KEY,
            null
        )
        AppConstants.userEmail = null
        AppCoreController(activity!!).setSharedPreference(
            AppConstants.Email_SHARED_KEY,
            null
        )
        AppConstants.userPassword = null
        AppCoreController(activity!!).setSharedPreference(
            AppConstants.Password_SHARED_KEY,
            null
        )
        AppConstants.userData = null
    }

    /**
     * Requires userMobil and confirmationCode to be non-null, or the !! throws after the loader is
     * already showing. The logout button is visible only while logged in.
     */
    private fun fetchLogOutApi() {
        showLoadingDialog(true, progressLoader)
        val requsetParams: HashMap<String, String> = HashMap()
        requsetParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requsetParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        requsetParams[getString(R.string.countryIdParamKey)] = AppConstants.countryId.toString()
        requsetParams[getString(R.string.PhoneParamKey)] = AppConstants.userMobil!!
        requsetParams[getString(R.string.confirmationCodeKey)] = AppConstants.confirmationCode!!
        // The agent value reads "Android - <model> - 3.4". All three requests in this class build
        // it the same way.
        requsetParams["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"
        ConnectionManager().PostMethodToConnectApi(Urls.logoutUserAPI, requsetParams) { connectionResult ->
            activity?.runOnUiThread(java.lang.Runnable {
                showLoadingDialog(false, progressLoader)
                val result: String = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {

                        // Only a response containing "message" counts as a logout. Any other
                        // successful body is ignored, exceptions are only logged, and the user
                        // stays logged in.
                        if (result.contains("message")) {
                            val message: GeneralResultModel? =
                                AppConstants.jsonResponse.fromJson(
                                    result,
                                    GeneralResultModel::class.java
                                )
                            Toast.makeText(
                                requireActivity(),
                                message!!.message.toString(),
                                Toast.LENGTH_LONG
                            ).show()

                            // Session state is cleared before MainActivity restarts, so the new
                            // screen starts logged out. This activity then finishes, so Back does
                            // not return to it.
                            removeCashing()
                            val mainIntent = Intent(context, MainActivity::class.java)
                            startActivity(mainIntent)
                            activity!!.finish()

                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    Toast.makeText(
                        requireActivity(),
                        R.string.noConnectionAlert,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }

    /**
     * Uses toString() rather than !!, so a missing phone or code is sent as the text "null"
     * instead of throwing.
     */
    private fun fetchCountryDataThroughApi() {
        showLoadingDialog(true, progressLoader)
        val requsetParams: HashMap<String, String> = HashMap()
        requsetParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requsetParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        requsetParams[getString(R.string.PhoneParamKey)] = AppConstants.userMobil.toString()
        requsetParams[getString(R.string.confirmationCodeKey)] =
            AppConstants.confirmationCode.toString()
        requsetParams["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"

        ConnectionManager().PostMethodToConnectApi(
            Urls.getStoreCountriesAPI,
            requsetParams
        ) { connectionResult ->
            activity?.runOnUiThread(java.lang.Runnable {
                showLoadingDialog(false, progressLoader)
                val result: String = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {

                        // A body with a "message" key is shown as a toast and not parsed as
                        // countries. countryNamesList then stays empty, and the next view creation
                        // fetches again.
                        if (result.contains("message")) {
                            val message: GeneralResultModel? =
                                AppConstants.jsonResponse.fromJson(
                                    result,
                                    GeneralResultModel::class.java
                                )
                            Toast.makeText(
                                requireActivity(),
                                message!!.message.toString(),
                                Toast.LENGTH_LONG
                            ).show()

                        } else {

                            // A body that fails to parse as an array ends in the catch, where it
                            // is only logged.
                            val dataFromModel = AppConstants.jsonResponse.fromJson(
                                result,
                                Array<CountryModel>::class.java
                            )

                            // For an empty array, countriesList stays uninitialized and the alert
                            // is shown.
                            if (dataFromModel.isNotEmpty()) {
                                countriesList = dataFromModel
                                AppConstants.countriesList = countriesList
                                countriesList.forEach {
                                    // Appends rather than replaces, so a second fetch in the same
                                    // fragment would duplicate every name. This is why
                                    // onCreateView only fetches while the list is empty.
                                    countryNamesList.add(it.countryName.toString())
                                }


                            } else {
                                Toast.makeText(
                                    requireActivity(),
                                    R.string.noDataAlert,
                                    Toast.LENGTH_LONG
                                ).show()

                            }
                        }
                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    Toast.makeText(
                        requireActivity(),
                        R.string.noConnectionAlert,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }

    /**
     * Sends userId "0" with a blank phone and code whatever the login state, together with the old
     * and new country ids.
     */
    private fun updateUserStoreCountryThroughInternet() {
        showLoadingDialog(true, progressLoader)
        val requsetParams: HashMap<String, String> = HashMap()
        requsetParams[getString(R.string.userIdParamKey)] = "0"
        requsetParams[getString(R.string.countryIdParamKey)] = countryId
        requsetParams[getString(R.string.langIdParamKey)] = AppConstants.appLang.toString()
        requsetParams[getString(R.string.deviceIdParamKey)] = AppConstants.deviceId.toString()
        requsetParams["prevCountryId"] = prevCountryId
        requsetParams[getString(R.string.PhoneParamKey)] = ""
        requsetParams[getString(R.string.confirmationCodeKey)] = ""
        requsetParams["agent"] = "Android - " + AppConstants.deviceModel + " - 3.4"

        ConnectionManager().PostMethodToConnectApi(
            Urls.updateUserStoreCountryAPI,
            requsetParams
        ) { connectionResult ->
            activity?.runOnUiThread(java.lang.Runnable {
                showLoadingDialog(false, progressLoader)
                val result: String = connectionResult.response.toString()
                if (connectionResult.responseStatus) {
                    try {

                        // Every successful reply is read as a GeneralResultModel. A parse failure
                        // or a null message ends in the catch and is only logged, with no toast.
                        val message: GeneralResultModel? =
                            AppConstants.jsonResponse.fromJson(result, GeneralResultModel::class.java)

                        Toast.makeText(
                            requireActivity(),
                            message!!.message.toString(),
                            Toast.LENGTH_LONG
                        ).show()

                    } catch (e: Exception) {
                        Timber.i(e.localizedMessage)
                    }
                } else {
                    // Unlike the other requests, a failure here shows the raw response text
                    // instead of the fixed no-connection alert.
                    Toast.makeText(
                        requireActivity(),
                        connectionResult.response.toString(),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
        }
    }
}
