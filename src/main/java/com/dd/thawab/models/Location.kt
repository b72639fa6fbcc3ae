/*
 * Holds a latitude and longitude pair; either coordinate may be null.
 */
package com.dd.thawab.models

data class Location(
    val lat: Double? = null,
    val lng: Double? = null
)
