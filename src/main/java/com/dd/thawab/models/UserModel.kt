/*
 * Holds a user's profile, contact, balance and region details as an immutable value type whose
 * every property is nullable and defaults to null, so any subset of fields can be supplied by
 * name.
 */
package com.dd.thawab.models

/**
 * Credit and reward points are stored as strings, so callers must parse them before doing
 * arithmetic.
 */
data class UserModel(
        val userId: String? = null,
        val userFirstName: String? = null,
        val userlastName: String? = null,
        val userMail: String? = null,
        val password: String? = null,
        val passwordConfirm: String? = null,
        val countryCode: String? = null,
        val userMobile: String? = null,
        val userCustomerGroupId: String? = null,
        val userCredit: String? = null,
        val userRewardPoints: String? = null,
        val userCountry: String? = null,
        val userCountryId: String? = null,
        val userRegion: String? = null,
        val userRegionId: String? = null,
        val userMailList: String? = null,
        val userBankAccounts: List<UserBankAccount>? = null,
        val countryInfo: CountryModel? = null
)
