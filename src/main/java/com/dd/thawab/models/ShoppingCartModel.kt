package com.dd.thawab.models

/**
 * The user's cart: its stores and the totals, which are strings shown as sent.
 */
data class ShoppingCartModel(
    val stores: List<StoreModel>,
    val currency: String,
    val totalCost: String,
    val discount: String,
    val couponDiscount: String,
    val shippingCost: String,
    val totalBeforeVat: String,
    val vatValue: String,
    val finalTotalCost: String,
    val cobonStatus: Boolean
)
