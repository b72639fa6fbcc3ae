/*
 * Holds one order's summary values, with totals, dates and status all kept as nullable strings.
 */
package com.dd.thawab.models

/**
 * Every field defaults to null, so an empty instance is valid.
 */
data class OrderLogModel(
    val orderNumber: String? = null,
    val orderTotal: String? = null,
    val orderFinalTotal: String? = null,
    val orderCreateDate: String? = null,
    val orderStatus: String? = null,
    val orderStatusId: String? = null,
    val orderStatusImage: String? = null,
    val mainOrderId: String? = null

)
