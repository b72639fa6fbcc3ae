/*
 * Carries a cart's price breakdown, with all amounts and percentages held as strings.
 */
package com.dd.thawab.models

/**
 * No field has a default, so every value must be given at construction.
 */
data class TotalCartPriceModel(
    val currency:String,
    val totalCost:String,
    val itemsDiscount:String,
    val couponDiscount:String,
    val paymentTaxCost:String,

    val totalBeforeVat:String,
    val finalTotalCost:String,

    val shippingCosts:String,
    val wrappingCost:String,

    val vatValue:String,
    val vatPercent:String
)
