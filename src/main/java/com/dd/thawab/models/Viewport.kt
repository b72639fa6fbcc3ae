/*
 * Bounds an area by two optional corner locations, northeast and southwest.
 */
package com.dd.thawab.models

data class Viewport (
    val northeast: Location?= null,
    val southwest: Location?= null
)
