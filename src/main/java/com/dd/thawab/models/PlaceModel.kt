/*
 * Immutable value record for one place entry: identifiers, name, quantity, and delivery contacts.
 */
package com.dd.thawab.models

/**
 * Every field, quantity and phone included, is a non-null String.
 */
data class PlaceModel(
    val placeId: String,
    val placeTypeId: String,
    val placeName: String,
    val qty: String,
    val shipping_notes: String,
    val reciever_name: String,
    val giver_name: String,
    val reciever_phone: String,
    val deliver_to: String
)
