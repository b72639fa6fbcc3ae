/*
 * Holds a list of place results plus status, error message and next-page token, all nullable.
 */
package com.dd.thawab.models

import java.util.ArrayList

data class GooglePlacesModel(
    val htmlAttributions: List<Any>? = null,
    val results: ArrayList<PlacesResult>? = null,
    val status: String? = null,
    val error_message: String? = null,
    val next_page_token: String? = null

)
