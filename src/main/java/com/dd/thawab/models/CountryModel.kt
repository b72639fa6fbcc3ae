/*
 * Holds a country's name, image, currency and reward points together with the reg_country_* fields
 * and their RegCities list, all parsed by Gson from snake_case keys.
 */
package com.dd.thawab.models

import com.google.gson.annotations.SerializedName

/**
 * Every value, reward points included, is a nullable String defaulting to null, so callers must
 * null-check and parse any numbers themselves.
 */
data class CountryModel (
    @SerializedName("country_id") val countryId : String? = null,
    @SerializedName("country_name") val countryName : String? = null,
    @SerializedName("country_image") val countryImage : String? = null,
    @SerializedName("country_currency") val countryCurrency : String? = null,
    @SerializedName("country_currency_symbol") val countryCurrencySymbol : String? = null,
    @SerializedName("reward_points") val countryRewardPoints : String? = null,
    @SerializedName("reg_country_id") val regCountryId : String? = null,
    @SerializedName("reg_country_name") val regCountryName : String? = null,
    @SerializedName("reg_country_key") val regCountryKey : String? = null,
    @SerializedName("reg_cities") val regCities : List<RegCities>? = null
)
