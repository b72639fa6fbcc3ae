/*
 * Holds optional photo dimensions, attribution strings and a reference.
 */
package com.dd.thawab.models

data class Photo(val height: Long? = null, val htmlAttributions: List<String>? = null, val photoReference: String? = null, val width: Long? = null)
