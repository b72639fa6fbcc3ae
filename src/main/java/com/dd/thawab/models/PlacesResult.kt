package com.dd.thawab.models

/**
 * A place from the store's places list (lat, lng, placeName, address, id) or in Google's style
 * (name, vicinity, geometry). The recipient fields are filled in by the app; deliver_to starts as
 * "1".
 */
data class PlacesResult(
    val id: String? = null,
    val lat: String? = null,
    val lng: String? = null,
    val placeName: String? = null,
    val address: String? = null,
    val name: String? = null,
    val vicinity: String? = null,
    val geometry: Geometry? = null,
    var product_qty: Int? = null,
    var reciever_name: String? = "",
    var giver_name: String? = "",
    var reciever_phone: String? = "",
    var shipping_notes: String? = "",
    var deliver_to: String? = "1"
)
