/*
 * Maps the reg_country_* fields and a RegCities list from JSON with Gson; regCities is read from
 * the key regions, unlike CountryModel, which reads reg_cities.
 */
package com.dd.thawab.models

import com.google.gson.annotations.SerializedName

data class CountryInfo (

        @SerializedName("reg_country_id") val regCountryId : String? = null,
        @SerializedName("reg_country_name") val regCountryName : String? = null,
        @SerializedName("reg_country_key") val regCountryKey : String? = null,
        @SerializedName("regions") val regCities : List<RegCities>? = null

)
