/*
 * Carries the details of a single order as one value, with amounts, dates and statuses held as
 * strings next to lists of products, history entries, images and bank statements.
 */
package com.dd.thawab.models

import java.util.ArrayList

/**
 * bankStatementList is the only var, so it alone can be reassigned after construction, while the
 * generated equals, hashCode and copy still cover every property.
 */
data class OrderDetails(
    val orderNumber: String,
    val orderTotal: String,
    val orderFinalTotal: String,
    val orderCreateDate: String,
    val orderPaymentMethod: String,
    val orderShippingCost: String,
    val orderWrappingCost: String,
    val orderDiscount: String,
    val orderCouponDiscount: String,
    val bankStatement: String,
    var bankStatementList: ArrayList<String>,
    val orderNote: String,
    val orderCurrentStatus: String,
    val orderCurrentStatusId: String,
    val shippingType: String,
    val orderRating: String,
    val ratingText: String,
    val orderProducts: List<products>,
    val orderHistory: List<history>,
    val branchName: String,
    val vatValue: String,
    val vatPercent: String,
    val currency: String,
    val orderPaymentMethodId: String,
    val isSubscribedFirstOrder:Int,
    val mainOrderId:String,
    val repeateTimes:String,
    val dueDate: String,
    val orderImages: List<String>,
    val invoiceQrCode: String,
    val orderGiftCard: String
)
