/*
 * Holds one titled, described item whose checked flag can change in place.
 */
package com.dd.thawab.models

data class ExpiationModel (
    val id : String,
    val title : String,
    var checked : Boolean,
    val description : String
)
