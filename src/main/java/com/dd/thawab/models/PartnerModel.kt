/*
 * Holds a selectable partner entry whose fixed fields are set once, while checked, quantity and
 * delivery fields stay mutable.
 */
package com.dd.thawab.models

/**
 * Only id, image, name, checked and description are required; deliver_to defaults to "1".
 */
data class PartnerModel(
    val id: String,
    val image: String,
    val name: String,
    var checked: Boolean,
    val description: String, var product_qty: Int? = null, var reciever_name: String? = "",
    var giver_name: String? = "",
    var reciever_phone: String? = "",
    var reciever_country_code: String? = "",
    var shipping_notes: String? = "",
    var deliver_to: String? = "1",

)
