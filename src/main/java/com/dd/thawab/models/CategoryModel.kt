/*
 * Describes one category as Gson maps it from JSON, each property tied to its snake_case key by
 * @SerializedName; the redirect_* fields carry a second category's id, name, color and message
 * alongside this one.
 */
package com.dd.thawab.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so a key missing from the JSON stays null; subCats holds
 * further CategoryModel objects, giving a tree as deep as the JSON nests it.
 */
data class CategoryModel (

    @SerializedName("cat_id") val categoryId : String? = null,
    @SerializedName("cat_parent_id") val categoryParentId : String? = null,
    @SerializedName("cat_name") val categoryName : String? = null,
    @SerializedName("cat_image") val categoryImage : String? = null,
    @SerializedName("cat_description") val categoryDescription: String? = null,
    @SerializedName("hexa_color") val hexaColor: String? = null,
    @SerializedName("place_type_id") val placeTypeId: String? = null,
    @SerializedName("products_count") val productsCount: String? = null,
    @SerializedName("redirect_cat_id") val redirectCatId: String? = null,
    @SerializedName("redirect_cat_name") val redirectCatName: String? = null,
    @SerializedName("redirect_cat_hexa_color") val redirectCatHexaColor: String? = null,
    @SerializedName("redirect_cat_message") val redirectCatMessage: String? = null,
    @SerializedName("activate_pickup") val activatePickup: String? = null,
    @SerializedName("sub_cats") val subCats: List<CategoryModel>? = null,
    @SerializedName("thumbnail") val thumbnail: String? = null
)
