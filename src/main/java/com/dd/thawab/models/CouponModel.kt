/*
 * Pairs optional coupon terms with an order's price breakdown, all held as strings.
 */
package com.dd.thawab.models

/**
 * The eight mutable amounts must be passed; the four coupon terms default to null.
 */
data class CouponModel(
    val discountType:String ?= null,
    val minAmount:String ?= null,
    val startTime:String ?= null,
    val endTime:String ?= null,

    var totalCost: String,
    var discount: String,
    var couponDiscount: String,
    var totalBeforeVat: String,
    var shippingCost: String,
    var vatValue: String,
    var vatPercent: String,
    var finalTotalCost: String
)
