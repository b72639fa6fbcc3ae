/*
 * One order status entry with its date, status and note, all required non-null strings.
 */
package com.dd.thawab.models

data class history (
    val orderStatusDate: String,
    val orderStatus: String,
    val orderStatusNote: String
)
