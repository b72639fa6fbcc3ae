package com.dd.thawab.appCore

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

import com.dd.thawab.models.SharedPreferencesModel
import com.dd.thawab.models.UserModel

import java.util.Locale

import kotlin.reflect.KClass

/**
 * Copies stored login, device, country and language values from the default shared preferences
 * into static fields on AppConstants, so setApplicationConstants must run before anything reads
 * those fields.
 */
class AppCoreController(private val context: Context) {
    /**
     * Resolved once when the controller is built; every read and write in this class goes through
     * this one preferences instance.
     */
    private val sharedPreferenceData: SharedPreferences = SharedPreferencesModel.defaultPrefs(context)

    fun setApplicationConstants() {
        // Login state depends only on whether the login key exists; its stored JSON string is
        // parsed into a UserModel, and the contact fields come from their own keys.
        if (sharedPreferenceData.contains(AppConstants.LOGIN_SHARED_KEY)) {
            AppConstants.isLogedIn = true
            val dataToConver = sharedPreferenceData.getString(AppConstants.LOGIN_SHARED_KEY, null)
            AppConstants.userData = AppConstants.jsonResponse.fromJson(dataToConver, UserModel::class.java)
            AppConstants.userId = AppConstants.userData!!.userId
            AppConstants.userMobil = AppConstants.userData!!.userMobile
            AppConstants.userEmail = sharedPreferenceData.getString(AppConstants.Email_SHARED_KEY, null)
            AppConstants.userPassword = sharedPreferenceData.getString(AppConstants.Password_SHARED_KEY, null)
            AppConstants.userMobil = sharedPreferenceData.getString(AppConstants.Mobile_SHARED_KEY, null)
            AppConstants.confirmationCode = sharedPreferenceData.getString(AppConstants.CODE_SHARED_KEY, null)
        } else
            AppConstants.isLogedIn = false

        // The device id and model use a store-once pattern: a value that has been saved is reused
        // on later runs instead of being looked up again.
        if (sharedPreferenceData.contains(AppConstants.device_Shared_KEY))
            AppConstants.deviceId = sharedPreferenceData.getString(AppConstants.device_Shared_KEY, null)
        else {
            // Only reached on the first run, or after the key is removed; the ANDROID_ID read here
            // is saved at once so later calls take the branch above.
            AppConstants.deviceId = Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ANDROID_ID)
            setSharedPreference(AppConstants.device_Shared_KEY, AppConstants.deviceId)
        }

        if (sharedPreferenceData.contains(AppConstants.device_Model_Shared_KEY))
            AppConstants.deviceModel = sharedPreferenceData.getString(AppConstants.device_Model_Shared_KEY, null)
        else {
            // Same store-once pattern as the device id, using the name built by getDeviceName.
            AppConstants.deviceModel = getDeviceName()
            setSharedPreference(AppConstants.device_Model_Shared_KEY, AppConstants.deviceModel)
        }

        // Only the country id key decides isAppSet; the stored country name may still be null.
        if (sharedPreferenceData.contains(AppConstants.STORE_CONTERY_SHARED_KEY)) {
            AppConstants.isAppSet = true
            AppConstants.countryId = sharedPreferenceData.getString(AppConstants.STORE_CONTERY_SHARED_KEY, null)
            AppConstants.countryName = sharedPreferenceData.getString(AppConstants.STORE_CONTERY_NAME_SHARED_KEY, null)
        } else
            AppConstants.isAppSet = false

        // A saved language code takes priority over the system locale. "en" maps to "1", "ar" maps
        // to "2", and any other code also maps to "1"; for example, a device with locale "fr" and
        // no saved key gets "1".
        when (if (sharedPreferenceData.contains(AppConstants.APP_LANG_Shared_KEY))
            sharedPreferenceData.getString(AppConstants.APP_LANG_Shared_KEY, null)
        else
            Locale.getDefault().language) {
            "en" -> AppConstants.appLang = "1"
            "ar" -> AppConstants.appLang = "2"
            else -> AppConstants.appLang = "1"
        }
    }

    fun getSharedPreference(sharedPreferenceKey: String): Unit {
        // Only String, Int, Boolean, Float and Long values can be read; Unit is none of them
        val type: KClass<*> = Unit::class
        return when (type) {
            String::class -> sharedPreferenceData.getString(sharedPreferenceKey, null) as Unit
            Int::class -> sharedPreferenceData.getInt(sharedPreferenceKey, -1) as Unit
            Boolean::class -> sharedPreferenceData.getBoolean(sharedPreferenceKey, false) as Unit
            Float::class -> sharedPreferenceData.getFloat(sharedPreferenceKey, -1f) as Unit
            Long::class -> sharedPreferenceData.getLong(sharedPreferenceKey, -1L) as Unit
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Hands the write, including any handling of the value's type, to SharedPreferencesModel.set.
     */
    fun setSharedPreference(sharedPreferenceKey: String, sharedPreferenceValue: Any?) {
        SharedPreferencesModel.set(sharedPreferenceData, sharedPreferenceKey, sharedPreferenceValue)

    }

    /**
     * Leaves out the manufacturer when the model already starts with it, comparing both in lower
     * case. For example, manufacturer "abc" with model "X1" gives "Abc X1", while model "abc X1"
     * gives "Abc X1" with no repeat.
     */
    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.toLowerCase(Locale.getDefault()).startsWith(manufacturer.toLowerCase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as it is, so "abc x1" becomes "Abc
     * x1". A null or empty input gives "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.length == 0) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }
}
