/*
 * Pairs an optional location with an optional viewport, both defaulting to null.
 */
package com.dd.thawab.models

data class Geometry(
    val location: Location? = null,
    val viewport: Viewport? = null
)
