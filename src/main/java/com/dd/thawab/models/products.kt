/*
 * Holds one product's display, price, VAT, stock and delivery values in read-only properties, most
 * of them as Strings, so any caller that needs numbers for prices, quantities or coordinates must
 * parse them itself.
 */
package com.dd.thawab.models

/**
 * Only productPackage and packagePrice may be null. The optionalFieldsExist Int is stored apart
 * from productOptionalFields, and nothing here links the two.
 */
data class products(val imageBitMap: String, val productName: String, val productImage: String, val productNewPrice: String,
                    val productPrice: String,val before_qty : String, val productCurrency: String, val productId: String
                    , val vatValue: String, val vatPercent: String, val optionalFieldsExist : Int,
                    val productOptionalFields : List<OptionalFeild>, val storeName :String, val quantity : String,
                    val productDescription : String, val isPoints: String
                    , val qty: String, val place_name: String, val deliver_to: String, val reciever_name: String,
                    val reciever_phone: String, val shipping_lat: String, val shipping_lng: String
                    , val productPackage: String?, val packagePrice: String?, val identifier: String, val acceptSettingMinimumStock : String, val productidentifier : String)
