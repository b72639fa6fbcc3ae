/*
 * Pairs a city id with its name, both nullable Strings.
 */
package com.dd.thawab.models

/**
 * Not a data class, so equality is by reference.
 */
class RegCities(
        val regCityId: String? = null,
        val regCityName: String? = null
)
