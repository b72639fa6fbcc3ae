/*
 * Carries a generic result; every field is nullable, defaults to null, and orderId accepts any
 * type.
 */
package com.dd.thawab.models

data class GeneralResultModel(
    val message: String? = null,
    val response: Int? = null,
    val orderId: Any? = null,
    val cartId: String? = null,
    val paymentURL: String? = null,
    val status: Boolean? = null
)
