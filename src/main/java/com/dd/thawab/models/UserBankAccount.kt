/*
 * Holds bank and user account details; every field is nullable and defaults to null.
 */
package com.dd.thawab.models

data class UserBankAccount(
    val bankId:String? = null,
    val bankName:String? = null,
    val bankImage:String? = null,
    val bankAccountName:String? = null,
    val bankAccountNumber:String? = null,

    val userAccountName: String?=null,
    val userAccountNumber:String?=null
)
