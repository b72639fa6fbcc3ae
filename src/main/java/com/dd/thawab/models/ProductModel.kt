/*
 * Holds one product's data as an immutable value. Every property is nullable and defaults to null,
 * so a ProductModel can be built with no arguments, and any field left out stays null.
 */
package com.dd.thawab.models

/**
 * Prices, VAT figures, views and the image paths are Strings, so callers must parse them. isCart,
 * isFav and optionalFieldsExist are Long?. As a data class, equals and copy cover all nineteen
 * properties.
 */
data class ProductModel(
        val productId: String? = null,
        val categoryId: String? = null,
        val productName: String? = null,
        val productPrice: String? = null,
        val productNewPrice: String? = null,
        val vatValue: String? = null,
        val vatPercent: String? = null,
        val productImage: String? = null,
        val productDescription: String? = null,
        val producuctQuantityPerSerial: String? = null,
        val productCurrency: String? = null,
        val productOptionalFields: List<ProductOptionalField>? = null,
        val optionalFieldsExist: Long? = null,
        val thumbnail: String? = null,
        val storeName: String? = null,
        val new: String? = null,
        val views: String? = null,
        val isCart: Long? = null,
        val isFav: Long? = null)
