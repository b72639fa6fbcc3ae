/*
 * Describes one optional product field; its choices sit in a nullable list of Option.
 */
package com.dd.thawab.models

/**
 * required is a String, not a Boolean.
 */
data class ProductOptionalField(
        val id: String? = null,
        val required: String? = null,
        val label: String? = null,
        val fieldTypeId: String? = null,
        val defaultValue: String? = null,
        val options: List<Option>? = null
)
