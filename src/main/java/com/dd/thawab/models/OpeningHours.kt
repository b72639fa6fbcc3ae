/*
 * Wraps one nullable flag telling whether a place is open now.
 */
package com.dd.thawab.models

data class OpeningHours(
    val open_now: Boolean? = null
)
