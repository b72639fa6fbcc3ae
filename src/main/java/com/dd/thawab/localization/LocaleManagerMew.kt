package com.dd.thawab.localization

import android.content.Context
import android.content.res.Configuration

import com.dd.thawab.appCore.AppConstants
import com.dd.thawab.models.SharedPreferencesModel

import java.util.Locale

/**
 * Applies the language saved under AppConstants.APP_LANG_Shared_KEY ("en" or "ar"). With no saved
 * language the context is returned unchanged.
 */
object LocaleManagerMew {
    const val mEnglishFlag = "en"
    const val mArabicFlag = "ar"

    fun setLocale(context: Context): Context {
        val language = SharedPreferencesModel.defaultPrefs(context)
            .getString(AppConstants.APP_LANG_Shared_KEY, null) ?: return context
        val locale = Locale(language)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
        return context.createConfigurationContext(config)
    }

    /**
     * Saves the language and applies it to the context's resources.
     */
    fun updateResources(context: Context, language: String): Context {
        SharedPreferencesModel.set(SharedPreferencesModel.defaultPrefs(context), AppConstants.APP_LANG_Shared_KEY, language)
        return setLocale(context)
    }
}
