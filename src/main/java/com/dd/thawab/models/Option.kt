/*
 * Pairs a nullable option id with a nullable label, each defaulting to null.
 */
package com.dd.thawab.models

data class Option(
    val optionId: String? = null,
    val optionLabel: String? = null
)
