/*
 * Describes one payment method, with its extra fees and percent stored as strings.
 */
package com.dd.thawab.models

/**
 * Only methodChecked can change, and it starts false.
 */
data class PaymentMethodsModel(
    val methodId: String? = null,
    val methodName: String? = null,
    val methodImage: String? = null,
    val methodExtraFees: String? = null,
    val methodExtraPercent: String? = null,
    var methodChecked: Boolean? = false,
)
