/*
 * Describes one field with its options and a mutable SelectedId; required is stored as a String.
 */
package com.dd.thawab.models

data class OptionalFeild(
    val id: String,
    val required: String,
    val label: String,
    val fieldTypeId: String,
    val defaultValue: String,
    val options: List<Option>,
    var SelectedId: String
)
