/*
 * Holds one cart row as read-only values, with prices, VAT and quantity kept as strings alongside
 * option and place lists.
 */
package com.dd.thawab.models

/**
 * As a data class, its equals, hashCode and copy cover every constructor field, including both
 * lists.
 */
data class CartItemModel(
    val cartRowId: String,
    val shoppingType: String,
    val itemId: String,
    val itemName: String,
    val countryCheck: String,
    val itemPrice: String,
    val itemTotalPrice: String,
    val itemImage: String,
    val identifier: String,
    val itemDescription: String,
    val quantityOrdered: String,
    val rewardPoints: String,
    val optionalFields: List<OptionalFeild>,

    val discount_type: String,
    val vatValue: String,
    val vatPercent: String,
    val itemOldPrice: String,
    val itemOldTotalPrice: String,
    val places: List<PlaceModel>,
)
