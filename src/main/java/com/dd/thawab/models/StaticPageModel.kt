/*
 * Holds a static page's title and its body text.
 */
package com.dd.thawab.models

data class StaticPageModel(
    val title: String,
    val pageText: String
)
