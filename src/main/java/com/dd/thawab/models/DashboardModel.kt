/*
 * Holds one product entry's price, package, image, quantity-discount and VAT details.
 */
package com.dd.thawab.models

/**
 * Every property is nullable and defaults to null, so a no-argument instance is valid; most prices
 * are strings, but packagePrice and vatValue are Long.
 */
data class DashboardModel(
    val productPackage:Long ?= null,
    val packagePrice:Long ?= null,
    val productId:String ?= null,
    val categoryId:String ?= null,
    val productName:String ?= null,
    val productPrice:String ?= null,
    val productNewPrice:String ?= null,
    val productImage:String ?= null,
    val productDescription:String ?= null,
    val productQuantityPerSerial:String ?= null,
    val productCurrency:String ?= null,
    val thumbnail:String ?= null,
    val discount_type:Long ?= null,
    val needed_qty:Long ?= null,
    val extra_qty:Long ?= null,
    val qty_discount_msg:String ?= null,
    val vatValue:Long ?= null,
    val vatPercent:String ?= null
)
