/*
 * Sets up the Android application object and holds process-wide state in a companion object. The
 * init block turns on vector resource compatibility, attachBaseContext and onConfigurationChanged
 * apply the locale through LocaleManagerMew, and onCreate stores the application as appContext and
 * plants a Timber debug tree. The companion's fields keep one shared Gson, storage key names,
 * session values and the user's current selections. Any code may read or write these fields, and
 * they last only as long as the process.
 */
package com.dd.thawab.appCore

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import com.dd.thawab.localization.LocaleManagerMew
import com.dd.thawab.models.CategoryModel
import com.dd.thawab.models.CountryModel
import com.dd.thawab.models.PartnerModel
import com.dd.thawab.models.PlacesResult
import com.dd.thawab.models.UserModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import timber.log.Timber

class AppConstants: Application(){

    /**
     * The init block runs when the object is built, before attachBaseContext and onCreate, so the
     * setting is on before any resource is loaded.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreate() {
        super.onCreate()
        // appContext is lateinit, so any read before this line throws
        // UninitializedPropertyAccessException.
        appContext = this
        // No build-type check surrounds this call, so debug logging is on in every build.
        Timber.plant(Timber.DebugTree())
    }

    override fun attachBaseContext(base: Context) {
        // The base context is wrapped before super takes it, so the application's resources start
        // out with the chosen locale.
        super.attachBaseContext(LocaleManagerMew.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Applies the locale again after a configuration change, and the returned context is not
        // used.
        LocaleManagerMew.setLocale(this)
    }



    companion object {
        /**
         * This application, set in onCreate, for text looked up where no screen is at hand.
         */
        lateinit var appContext: Context
        /**
         * One Gson with default settings, shared by every caller.
         */
        val jsonResponse: Gson = GsonBuilder().create()
        /**
         * These three flags start false or null in each new process until code sets them.
         */
        var isLogedIn = false
        var userData: UserModel? = null
        var isAppSet = false

        // Shared keys
        val LOGIN_SHARED_KEY = "loginObject"
        val Email_SHARED_KEY = "email"
        val Password_SHARED_KEY = "password"
        val STORE_CONTERY_SHARED_KEY = "storeCountryId"
        val STORE_CONTERY_NAME_SHARED_KEY = "storeCountryName"
        val APP_LANG_Shared_KEY = "appLang"
        val device_Shared_KEY = "deviceId"
        val device_Model_Shared_KEY = "deviceModel"
        val Mobile_SHARED_KEY = "phone"
        val CODE_SHARED_KEY = "confirmationCode"


        // Curent session keys
        var userId: String? = null
        var userEmail: String? = null
        var userPassword: String? = null
        var userCredit: String? = null
        var deviceId: String? = null
        var deviceModel: String? = null
        var userMobil: String? = null
        var countryId: String? = "2"
        var countryName: String? = null
        var appLang: String? = "2"
        var selectedArea: String? = null
        var confirmationCode: String? = null
        var PNToken: String? = null
        var googleServerKey: String? = "YOUR_GOOGLE_SERVER_KEY"
        var googleMapPageToken: String? = null
        var googleMapZoomLevel = (14).toFloat()
        var googlePlaceRadius: String? = "3000"
        var googlePlaceType: String? = "mosque"
        var minOrderQuantity: Long? = 0
        var vatPercent: String? = "0"
        var vatMessage: String? = ""
        var deliveryCost: String? = "0"
        var appYoutube: String? = "https://www.youtube.com"
        var appInstagram: String? = "https://www.instagram.com"
        var appTwitter: String? = "https://twitter.com"
        var appSnapchat: String? = "https://www.snapchat.com"
        var whatsappNumber: String? = ""
        var taxNumber: String? = ""
        var activatePickup: String? = ""
        var activateMadinahMap: String? = ""
        var activateMakkaMap: String? = ""



        var selectedPlacesLat: Double? = 0.0
        var selectedPlacesLong: Double? = 0.0
        /**
         * Typed as nullable but starts as an empty list, so it is not null until something assigns
         * null.
         */
        var selectedPlacesList: ArrayList<PlacesResult>? = ArrayList()
        var orderTypeCheck: Int? = null


        var selectedCatColor: String? = ""
        var selectedCatName: String? = ""
        var selectedCatId: String? = ""
        var selectedMainCat: CategoryModel? = null
        var selectedSubCat: CategoryModel? = null
        var partnerModel: PartnerModel? = null

        // Subscription data
        var firstOrderDueDateUnixTime: String = ""
        var subscriptionPeriodId: String = ""

        // initialize  Countries List
        var countriesList: Array<CountryModel>? = null

    }
}
