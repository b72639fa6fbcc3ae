/*
 * Groups a flat set of optional settings values in one data class, which supplies value-based
 * equals, hashCode, copy and toString.
 */
package com.dd.thawab.models

/**
 * Every property is a nullable String defaulting to null, so omitted values stay null; even
 * percent, cost, zoom or activation fields are text that users must null-check and parse
 * themselves.
 */
data class SettingModel(
    val site_name: String? = null,
    val address: String? = null,
    val mobile: String? = null,
    val telephone: String? = null,
    val emails: String? = null,
    val facebook: String? = null,
    val twitter: String? = null,
    val youtube: String? = null,
    val instagram: String? = null,
    val snapchat: String? = null,
    val googleapi_key: String? = null,
    val min_mousque_bottles: String? = null,
    val vatPercent: String? = null,
    val vatMessage: String? = null,
    val splashVideo: String? = null,
    val activateMakkaMap: String? = null,
    val activateMadinahMap: String? = null,
    val deliveryCost: String? = null,
    val taxNumber: String? = null,
    val googleMapZoomLevel: String? = null,
    val activatePickup: String? = null,
    val whatsApp : String?= null,
    val locatorMaxDistance : String? = null
)
