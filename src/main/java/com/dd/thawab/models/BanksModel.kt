package com.dd.thawab.models

/**
 * itemChecked defaults to false but can be null.
 */
data class BanksModel(
    val bankId: String? = null,
    val bankName: String? = null,
    val bankImage: String? = null,
    val bankAccountName: String? = null,
    val bankAccountNumber: String? = null,
    var itemChecked: Boolean? = false
)
