/*
 * Holds one store's optional id and name with its required list of cart items.
 */
package com.dd.thawab.models

data class StoreModel(
    val storeId: String? = null,
    val storeName: String? = null,
    val cartItems: List<CartItemModel>
)
